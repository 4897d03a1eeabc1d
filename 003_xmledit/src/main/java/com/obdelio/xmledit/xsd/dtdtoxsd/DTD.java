package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.validate.Schema;

import java.net.URL;
import java.util.Hashtable;

/**
 * A DTD, converted to a schema whose names have no namespace: an element type declaration
 * becomes a global element declaration with an anonymous complex type.
 */
public class DTD extends Schema
{
    private String publicId;

    public DTD(Hashtable elementDeclarations, URL[] sourceURLs, String publicId)
    {
        super(elementDeclarations, new Hashtable(), sourceURLs, null,
              new Namespace[] { Namespace.NONE });
        this.publicId = publicId;
    }

    /**
     * The public ID of the external subset, or null.
     */
    public String getPublicId()
    {
        return publicId;
    }

    public boolean isDTD()
    {
        return true;
    }
}
