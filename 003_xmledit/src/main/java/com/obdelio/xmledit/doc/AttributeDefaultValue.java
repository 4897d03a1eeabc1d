package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * Supplies the value of an attribute which is not set on an element.
 */
public interface AttributeDefaultValue
{
    /**
     * Returns the default value of attribute <code>name</code> of
     * <code>element</code>, or null.
     */
    String getAttributeDefaultValue(Element element, Name name);
}
