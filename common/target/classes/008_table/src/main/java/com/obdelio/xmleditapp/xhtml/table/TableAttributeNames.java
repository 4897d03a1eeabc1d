package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * Table attribute names as constants; a class implementing this interface can use them without
 * qualification.
 */
public interface TableAttributeNames
{
    /**
     * Each name is in no namespace, so it matches only unprefixed attributes.
     */
    public static final Name ALIGN = Name.get(Namespace.NONE, "align");
    public static final Name BORDER = Name.get(Namespace.NONE, "border");
    public static final Name CHAR = Name.get(Namespace.NONE, "char");
    public static final Name CHAROFF = Name.get(Namespace.NONE, "charoff");
    public static final Name COLSPAN = Name.get(Namespace.NONE, "colspan");
    public static final Name FRAME = Name.get(Namespace.NONE, "frame");
    public static final Name ROWSPAN = Name.get(Namespace.NONE, "rowspan");
    public static final Name RULES = Name.get(Namespace.NONE, "rules");
    public static final Name SPAN = Name.get(Namespace.NONE, "span");
    public static final Name VALIGN = Name.get(Namespace.NONE, "valign");
    public static final Name WIDTH = Name.get(Namespace.NONE, "width");
}
