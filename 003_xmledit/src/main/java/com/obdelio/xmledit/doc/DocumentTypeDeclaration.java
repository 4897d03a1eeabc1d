package com.obdelio.xmledit.doc;

/**
 * The document type declaration (node type 3), a child of the document.
 */
public final class DocumentTypeDeclaration extends Node
{
    private String publicId;
    private String systemId;
    private String internalSubset;

    /**
     * @param publicId may be null
     * @param systemId may be null
     * @param internalSubset the declarations between the brackets, or null
     */
    public DocumentTypeDeclaration(String publicId, String systemId,
                                   String internalSubset)
    {
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    public String getPublicId()
    {
        return publicId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getInternalSubset()
    {
        return internalSubset;
    }

    public Node copy()
    {
        return new DocumentTypeDeclaration(publicId, systemId, internalSubset);
    }

    public int getNodeType()
    {
        return DOCUMENT_TYPE_DECLARATION;
    }
}
