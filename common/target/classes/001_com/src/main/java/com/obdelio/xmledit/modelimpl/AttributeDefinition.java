package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.AttributeDefinitionModel;

/**
 * Definition of one attribute of an element type. Fields are set once in the constructor and
 * nothing here changes them afterwards.
 */
public class AttributeDefinition
    implements AttributeDefinitionModel
{
    private String name;
    private int type;
    private String[] enumValues;
    private int presence;
    private String defaultValue;

    public AttributeDefinition(String name, int type, String[] enumValues,
			       int presence, String defaultValue)
    {
	this.name = name;
	this.type = type;
	this.enumValues = enumValues;
	this.presence = presence;
	this.defaultValue = defaultValue;
    }

    public String getAttributeName()
    {
	return name;
    }

    public int getAttributeType()
    {
	return type;
    }
    
    public String[] getAttributeEnumeratedValues()
    {
	return enumValues;
    }

    public int getAttributePresence()
    {
	return presence;
    }

    public String getAttributeDefaultValue()
    {
	return defaultValue;
    }
    
    /**
     * Equal when type, presence, name, default value and enumerated values all match. Two null
     * defaults, or two null value arrays, count as equal. Arrays are compared element by element,
     * in order.
     */
    public boolean equals(Object other)
    {
	if (other != null && (other instanceof AttributeDefinition)) {
	    AttributeDefinition def = (AttributeDefinition) other;
	    
	    if (type == def.type &&
		presence == def.presence &&
		name.equals(def.name)) {
	    
		if ((defaultValue == null && def.defaultValue != null) ||
		    (defaultValue != null &&
		     !defaultValue.equals(def.defaultValue))) {
		    return false;
		}
	    
		if ((enumValues == null && def.enumValues != null) ||
		    (enumValues != null &&
		     (def.enumValues == null ||
		      def.enumValues.length != enumValues.length))) {
		    return false;
		}
	    
		if (enumValues != null) {
		    for (int i = 0; i < enumValues.length; ++i) {
			if (!enumValues[i].equals(def.enumValues[i])) {
			    return false;
			}
		    }
		} 

		return true;
	    }
	}

	return false;
    }
    
    /**
     * Uses only the name, which equal definitions always share, so it agrees with equals.
     */
    public int hashCode()
    {
	return name.hashCode();
    }
}
