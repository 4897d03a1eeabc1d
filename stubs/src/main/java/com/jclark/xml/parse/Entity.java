// Stand-in for Entity of the XP parser (com.jclark.xml.parse): an entity or notation declaration.
package com.jclark.xml.parse;

import java.net.URL;

public class Entity
{
    private final String publicId;
    private final String systemId;
    private final URL base;
    private final String replacementText;
    private final String notationName;

    /** base: the URL of the entity holding the declaration, against which systemId resolves. */
    public Entity(String publicId, String systemId, URL base, String replacementText,
                  String notationName)
    {
        this.publicId = publicId;
        this.systemId = systemId;
        this.base = base;
        this.replacementText = replacementText;
        this.notationName = notationName;
    }

    public String getPublicId() { return publicId; }

    public String getSystemId() { return systemId; }

    public URL getBase() { return base; }

    /** Null for an external entity. */
    public String getReplacementText() { return replacementText; }

    /** Non-null only for an unparsed entity. */
    public String getNotationName() { return notationName; }
}
