package com.obdelio.xmledit.model;

import java.util.Enumeration;

/**
 * <p>A <code>DocumentTypeModel</code> describes the structure of an XML
 * document according to a document type descriptor (usually an XML
 * DTD (Document Type Descriptor)).</p>
 */

public interface DocumentTypeModel
{
    /**
     * 
     * <p>Returns the public identifier of this document type (same as a
     * <code>&lt;!DOCTYPE ... PUBLIC "..."</code> declaration).</p>
     * @return the PUBLIC identifier, or <code>null</code> if none.
     */
    public String getDocumentTypePublicId();

    /**
     * 
     * <p>Returns the system identifier of this document type (same as a
     * <code>&lt;!DOCTYPE ... SYSTEM "..."</code> declaration).</p>
     * @return the SYSTEM identifier.
     */
    public String getDocumentTypeSystemId();

    /**
     * 
     * <p>Returns the internal subset of this document type (same as
     * a <code>&lt;!DOCTYPE ... [ ... ]&gt;</code> declaration).</p>
     * 
     * @return the internal subset.
     */
    public String getDocumentTypeInternalSubset();

    /**
     * 
     * <p>Returns the URL of this document type.</p>
     * 
     * @return the URL of this document type.
     */
    public String getDocumentTypeURL();

    /**
     * <p>Returns the element type corresponding to an element name.</p>
     * 
     * @param elementName the name of an element type.
     * @return The element type corresponding to <code>elementName</code>
     * or <code>null</code>.
     */
    public ElementTypeModel getElementType(String elementName);

    /**
     * <p>Returns the number of element types declared in this document type.</p>
     * 
     * @return the number of element types declared in this document type.
     */
    public int getElementTypeCount();

    /**
     * <p>Returns an enumeration of the element types declared/defined 
     * in this document type.</p>
     * 
     * @return an enumeration of the element types declared/defined 
     * in this document type.
     */
    public Enumeration getElementTypes();

    /**
     * 
     * <p>Returns the notation corresponding to some notation name.</p>
     * 
     * @param notationName a notation name.
     * @return the notation corresponding to <code>notationName</code> or
     * <code>null</code>.
     */
    public NotationModel getNotation(String notationName);

    /**
     * <p>Returns the number of notations defined in this document type.</p>
     * 
     * @return the number of notations defined in this document type.
     */
    public int getNotationCount();

    /**
     * <p>Returns an enumeration of the notations defined in this document type.</p>
     * 
     * @return an enumeration of the notations defined in this document type.
     */
    public Enumeration getNotations();

    /**
     * <p>Returns the unparsed entity corresponding to an
     * unparsed entity name.</p>
     * 
     * @param unparsedEntityName an unparsed entity name.
     * @return the unparsed entity corresponding to
     * <code>unparsedEntityName</code> or <code>null</code>.
     */
    public UnparsedEntityModel getUnparsedEntity(String unparsedEntityName);

    /**
     * <p>Returns the number of unparsed entities defined in this document type.</p>
     * 
     * @return the number of unparsed entities defined in this document type.
     */
    public int getUnparsedEntityCount();

    /**
     * <p>Returns an enumeration of the unparsed entities defined in this document type.</p>
     * 
     * @return an enumeration of the unparsed entities defined in this document type.
     */
    public Enumeration getUnparsedEntities();
}
