package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.NotationModel;

/**
 * Holds a notation's name, identifiers and URL. All are set by the constructor and nothing here
 * changes them.
 */
public class Notation
    implements NotationModel
{
    private String name;
    private String publicId;
    private String systemId;
    private String url;

    public Notation(String name, String publicId, 
			  String systemId, String url)
    {
	this.name = name;
	this.publicId = publicId;
	this.systemId = systemId;
	this.url = url;
    }

    public String getNotationName()
    {
	return name;
    }

    public String getNotationPublicId()
    {
	return publicId;
    }

    public String getNotationSystemId()
    {
	return systemId;
    }

    public String getNotationURL()
    {
	return url;
    }
}
