package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * Gives <code>xml:space</code> the default value "preserve" for the elements
 * matched by the PRESERVE_SPACE_ELEMENTS property (an ElementMatcher) of their
 * document.
 */
public final class PreserveSpaceDefaultValue implements AttributeDefaultValue
{
    public static final PreserveSpaceDefaultValue INSTANCE =
        new PreserveSpaceDefaultValue();

    private PreserveSpaceDefaultValue() {}

    public String getAttributeDefaultValue(Element element, Name name)
    {
        Document doc = element.getDocument();
        ElementMatcher matcher = (name != Name.XML_SPACE || doc == null) ? null :
            (ElementMatcher) doc.getProperty("PRESERVE_SPACE_ELEMENTS");
        return (matcher != null && matcher.match(element)) ? "preserve" : null;
    }
}
