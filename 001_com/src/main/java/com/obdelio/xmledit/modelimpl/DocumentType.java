/*
 * Holds a document type declaration's public and system identifiers, internal subset text and URL
 * as given at construction. It also keeps three separate name-keyed tables for element types,
 * notations and unparsed entities. Each put method keys the value by the name the value itself
 * reports and returns what the table held for that key. Each enumeration yields the stored values
 * rather than their names.
 */
package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.NotationModel;
import com.obdelio.xmledit.model.UnparsedEntityModel;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Enumeration;

public class DocumentType
    implements DocumentTypeModel
{
    private String publicID;
    private String systemID;
    private String internalSubset;
    private String url;

    /**
     * Because the tables are separate, a notation, an unparsed entity and an element type may
     * share a name without clashing.
     */
    private LinearHashtable notations = new LinearHashtable();
    private LinearHashtable unparsedEntities = new LinearHashtable();
    private LinearHashtable elementTypes = new LinearHashtable();

    public DocumentType(String publicID, String systemID, 
			String internalSubset, String url)
    {
	this.publicID = publicID;
	this.systemID = systemID;
	this.internalSubset = internalSubset;
	this.url = url;
    }

    public String getDocumentTypePublicId()
    {
	return publicID;
    }

    public String getDocumentTypeSystemId()
    {
	return systemID;
    }

    public String getDocumentTypeInternalSubset()
    {
	return internalSubset;
    }

    public String getDocumentTypeURL()
    {
	return url;
    }

    /**
     * The key is read from the element type itself, so a null argument throws NullPointerException
     * before anything is stored. Casting the former entry is sound because only this method writes
     * to elementTypes.
     */
    public ElementTypeModel putElementType(ElementTypeModel elementType)
    {
	return (ElementTypeModel) elementTypes.put(elementType.getElementTypeName(),
						   elementType);
    }

    public ElementTypeModel getElementType(String elementTypeName)
    {
	return (ElementTypeModel) elementTypes.get(elementTypeName);
    }

    public int getElementTypeCount()
    {
	return elementTypes.size();
    }
    
    /**
     * Enumerates the stored ElementTypeModel objects, not their names.
     */
    public Enumeration getElementTypes()
    {
	return elementTypes.elements();
    }

    /**
     * Keyed by the notation's own name; the cast holds because only this method writes to
     * notations.
     */
    public NotationModel putNotation(NotationModel notation)
    {
	return (NotationModel) notations.put(notation.getNotationName(),
					     notation);
    }

    public NotationModel getNotation(String notationName)
    {
	return (NotationModel) notations.get(notationName);
    }


    public int getNotationCount()
    {
	return notations.size();
    }
    
    public Enumeration getNotations()
    {
	return notations.elements();
    }

    /**
     * Keyed by the entity's own name; the cast holds because only this method writes to
     * unparsedEntities.
     */
    public UnparsedEntityModel putUnparsedEntity(UnparsedEntityModel unparsedEntity)
    {
	return (UnparsedEntityModel) unparsedEntities.put(
				    unparsedEntity.getUnparsedEntityName(),
				    unparsedEntity);
    }

    public UnparsedEntityModel getUnparsedEntity(String unparsedEntityName)
    {
	return (UnparsedEntityModel) unparsedEntities.get(unparsedEntityName);
    }

    public int getUnparsedEntityCount()
    {
	return unparsedEntities.size();
    }
    
    public Enumeration getUnparsedEntities()
    {
	return unparsedEntities.elements();
    }
}
