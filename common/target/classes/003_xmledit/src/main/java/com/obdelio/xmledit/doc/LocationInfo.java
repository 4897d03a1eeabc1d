package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Information about the location (URL) of a binary resource or an external
 * parsed entity dynamically included by some element.
 */
public final class LocationInfo implements SerializableProperty
{
    /**
     * The location of a binary resource or an external parsed entity.
     *
     * This can be an absolute URL or a relative URL like
     * <pre>
     * img/logo.png
     * </pre>
     *
     * @see #isXMLBaseAware
     */
    String location;

    /**
     * True is this location is a relative URL made relative to the
     * effective "xml:base" instead of the location of the containing
     * document.
     */
    boolean xmlBaseAware;

    /**
     * Creates a LocationInfo object.
     *
     * @param location a location
     * @param xmlBaseAware true is <code>location</code> is a relative URL
     *  made relative to the "xml:base" attribute (instead of being made
     *  relative to the location of the containing document)
     */
    public LocationInfo(String location, boolean xmlBaseAware)
    {
        this.location = location;
        this.xmlBaseAware = xmlBaseAware;
    }

    // ~ Getting LocationInfo's attributes.

    /**
     * Returns the location of a binary resource or an external parsed
     * entity.
     *
     * This can be an absolute URL or a relative URL like
     * <pre>
     * img/logo.png
     * </pre>
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Returns true if <code>location</code> is a relative URL made relative
     * to the "xml:base" attribute (instead of being made relative to the
     * URL of the containing document).
     *
     * @see #getLocation
     */
    public boolean isXMLBaseAware()
    {
        return xmlBaseAware;
    }

    // ~ Overriding Object's methods.

    /**
     * Returns a string representation of this LocationInfo object.
     *
     * @return a string representation of this LocationInfo object
     */
    public String toString()
    {
        if (!xmlBaseAware) {
            return location;
        } else {
            return location + " (xml:base aware)";
        }
    }

    // ~ Converting LocationInfo objects to and from serialized properties.

    /**
     * Implements SerializableProperty.serializingProperty
     *
     */
    public Object serializingProperty(Element element)
    {
        return serializingProperty(element, xmlBaseAware);
    }

    /**
     * Helper method that makes the implementation of
     * {@link #serializingProperty(Element)} for other classes easier.
     *
     */
    public static Object serializingProperty(Element element,
        boolean xmlBaseAware)
    {
        // The base is the parent's xml:base when xmlBaseAware, else the parent's location. The
        // result is null for a detached element or a parent without one, and a message goes to
        // stderr.
        URL base = null;

        Tree parent = element.getParent();
        if (parent != null) {
            base = (xmlBaseAware) ? parent.getBase() : parent.getLocation();
        }

        if (base == null) {
            System.err.println("serializingProperty>>> " + element +
                " has no base URL");
        }

        return base;
    }

    /**
     * Implements SerializableProperty.propertyDeserialized
     *
     */
    public boolean propertyDeserialized(Object base, Element element)
    {
        // An empty form means the location designates the base itself. Like null, it counts as
        // failure and leaves location unchanged.
        String form = propertyDeserialized(base, element, location, xmlBaseAware);
        if (form == null || form.length() == 0) {
            return false;
        }

        location = form;
        return true;
    }

    /**
     * Helper method that makes the implementation of
     * {@link #propertyDeserialized(Object, Element)} for other classes easier.
     *
     */
    public static String propertyDeserialized(Object base, Element element,
        String location, boolean xmlBaseAware)
    {
        // Rebases location from the old base to the element's current base. An absolute URL is
        // returned as is. A relative one, e.g. img/x.png with old base file:/a/doc.xml, is first
        // resolved to file:/a/img/x.png and then expressed relative to the new base. Returns null
        // when the location cannot be resolved or the element has no base.
        boolean wasRelative = false;

        URL url = null;
        try {
            // Succeeds only for an absolute URL. A relative location throws here and is retried
            // against the old base below.
            url = new URL(location);
        } catch (MalformedURLException e) {}

        if (url == null) {
            // A null old base makes a relative location fail here, so it is reported as invalid.
            try {
                // Relative URL. Resolve it against the *original*
                // base URL...
                url = new URL((URL) base, location);

                // and re-synthesize a relative URL below.
                wasRelative = true;
            } catch (MalformedURLException e) {}
        }

        if (url == null) {
            System.err.println("propertyDeserialized>>> '" +
                location +
                "', invalid location" +
                " (with old base URL='" + ((URL) base) + "')");
            return null;
        }

        // The new base is chosen the same way as in serializingProperty, so both sides agree on
        // xml:base versus document location.
        URL nuBase = null;

        Tree parent = element.getParent();
        if (parent != null) {
            nuBase = (xmlBaseAware) ? (parent.getBase()) :
                (parent.getLocation());
        }

        if (nuBase == null) {
            System.err.println("propertyDeserialized>>> " + element +
                " has no base URL");
            return null;
        }

        // This check comes before the relative rewrite, so a location equal to the new base yields
        // "" whether it was absolute or relative.
        if (url.equals(nuBase)) {
            // The location designates the new base URL itself.
            return "";
        } else if (wasRelative) {
            location = URLUtil.toRelativeForm(url, nuBase);
        }

        return location;
    }
}
