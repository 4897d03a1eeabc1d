package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.xmlutil.Name;

import java.io.Serializable;

/**
 * A unique, key or keyref identity constraint.
 */
public class IdentityConstraint implements Serializable
{
    public static final int UNIQUE = 0;
    public static final int KEY = 1;
    public static final int KEYREF = 2;

    int kind;
    Name name;
    XPath selector;
    XPath[] fields;
    /** The key or unique constraint referred to by a keyref. */
    Name refer;

    public IdentityConstraint(int kind, Name name, XPath selector, XPath[] fields, Name refer)
    {
        this.kind = kind;
        this.name = name;
        this.selector = selector;
        this.fields = fields;
        this.refer = refer;
    }

    public int getKind()
    {
        return kind;
    }

    public Name getName()
    {
        return name;
    }
}
