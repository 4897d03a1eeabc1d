package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.util.PlatformUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A location as written in a configuration: a URL relative to the configuration, or a path in
 * the user's configuration directory written <code><i>scheme</i>-config:<i>path</i></code>.
 */
public class Location
{
    private final String spec;
    private final URL url;

    public Location(String spec, URL base) throws MalformedURLException
    {
        this.spec = spec;
        int colon = spec.indexOf(':');
        if (colon > 0 && spec.substring(0, colon).endsWith("-config")) {
            url = new File(getConfigDirectory(), spec.substring(colon + 1)).toURI().toURL();
        } else {
            url = new URL(base, spec);
        }
    }

    /**
     * Returns the user's configuration directory.
     */
    public static File getConfigDirectory()
    {
        return new File(PlatformUtil.userPreferencesDir(), "config");
    }

    public URL getURL()
    {
        return url;
    }

    public String toString()
    {
        return spec;
    }
}
