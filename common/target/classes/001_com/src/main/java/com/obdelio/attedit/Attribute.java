package com.obdelio.attedit;

import com.obdelio.xmledit.model.AttributeDefinitionModel;

public class Attribute
{
    public String name = null;
    public String value = null;
    public AttributeDefinitionModel definition = null;
    
    public Attribute()
    {
    }

    /**
     * Prints name="value", the bare name when there is no value, and an empty string when there is
     * no name.
     */
    public String toString()
    {
        return name == null ? "" :
            (value == null ? name : new StringBuffer().
            append(name).append("=\"").append(value).append('"').toString());
    }
}
