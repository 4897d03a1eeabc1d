/*
 * Describes one declared element type by its name, content type code and attribute definitions
 * keyed by attribute name. The content field holds the mixed element types when the code is 2, or
 * an element content model when it is 3. Each setter stores its value and switches the code, and
 * each getter returns null unless the code matches.
 */
package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementTypeModel;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Enumeration;

public class ElementType
    implements ElementTypeModel
{
    private String name;
    // Content type 2 is mixed content, 3 is element content.
    private int contentType;
    private Object content;

    private LinearHashtable attributeDefinitions = new LinearHashtable();
    
    public ElementType(String name, int contentType)
    {
	this.name = name;
	this.contentType = contentType;
	// Content stays null until a setter runs, so a matching code passed to the constructor still
	// makes the getters return null.
	this.content = null;
    }
    
    public String getElementTypeName()
    {
	return name;
    }

    public int getElementContentType()
    {
	return contentType;
    }

    public void setMixedElementTypes(ElementTypeModel[] mix)
    {
	contentType = 2;
	content = mix;
    }
    
    public ElementTypeModel[] getMixedElementTypes()
    {
	return contentType == 2 ? 
	    (ElementTypeModel[])content : null;
    }
    
    public void setElementContent(ElementContentModel content)
    {
	contentType = 3;
	this.content = content;
    }
    
    public ElementContentModel getElementContent()
    {
	return contentType == 3 ? 
	    (ElementContentModel)content : null;
    }

    /**
     * Keyed by the definition's own name, so a null definition throws NullPointerException. The
     * cast of the former entry holds because only this method writes to attributeDefinitions.
     */
    public AttributeDefinitionModel putAttributeDefinition(AttributeDefinitionModel attrDef)
    {
	return (AttributeDefinitionModel) attributeDefinitions.put(attrDef.getAttributeName(),
					                           attrDef);
    }

    public AttributeDefinitionModel getAttributeDefinition(String attrName)
    {
	return (AttributeDefinitionModel) attributeDefinitions.get(attrName);
    }

    public int getAttributeDefinitionCount()
    {
	return attributeDefinitions.size();
    }

    public Enumeration getAttributeDefinitions()
    {
	return attributeDefinitions.elements();
    }
}
