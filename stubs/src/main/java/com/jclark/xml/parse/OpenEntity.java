// Stand-in for OpenEntity of the XP parser (com.jclark.xml.parse): an entity opened for parsing.
package com.jclark.xml.parse;

import java.io.InputStream;
import java.net.URL;

public class OpenEntity
{
    private final InputStream in;
    private final String location;
    private final URL base;

    public OpenEntity(InputStream in, String location, URL base)
    {
        this.in = in;
        this.location = location;
        this.base = base;
    }

    public InputStream getInputStream() { return in; }

    public String getLocation() { return location; }

    public URL getBase() { return base; }
}
