/*
 * A notation declaration, recording its name, its public and system identifiers, and the URL of
 * the schema that declares it. All four fields are final.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Name;

import java.io.Serializable;
import java.net.URL;

/**
 * A notation declaration.
 */
public class Notation implements Serializable
{
    public final Name name;
    public final String publicId;
    public final String systemId;
    /** The schema which declares it. */
    public final URL location;

    public Notation(Name name, String publicId, String systemId, URL location)
    {
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
        this.location = location;
    }
}
