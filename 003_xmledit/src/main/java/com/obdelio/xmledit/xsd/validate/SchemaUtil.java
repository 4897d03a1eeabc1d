/*
 * Reads the schema locations an instance element names through its xsi attributes, resolving each
 * against the element's location.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class SchemaUtil
{
    /**
     * Returns the schemas named by the xsi:schemaLocation and xsi:noNamespaceSchemaLocation
     * attributes of element, resolved against its location.
     */
    public static NamespaceURLPair[] getSchemaLocations(Element element)
        throws MalformedURLException
    {
        ArrayList list = new ArrayList();
        URL base = element.getLocation();
        String s = element.getAttribute(Name.XSI_SCHEMA_LOCATION);
        // The list alternates namespace and location; a trailing namespace without a location is
        // dropped, so "n1 a.xsd n2" yields one pair.
        String[] pairs = (s == null) ? new String[0] : XMLUtil.splitList(s);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            list.add(new NamespaceURLPair(Namespace.get(pairs[i]), new URL(base, pairs[i + 1])));
        }
        s = element.getAttribute(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
        if (s != null) {
            // Trimmed, since this attribute holds a single location rather than a list.
            list.add(new NamespaceURLPair(Namespace.NONE, new URL(base, s.trim())));
        }
        return (NamespaceURLPair[]) list.toArray(new NamespaceURLPair[0]);
    }

    public static Namespace[] getTargetNamespaces(Schema schema)
    {
        return schema.getTargetNamespaces();
    }
}
