package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTypeDeclaration;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.StandardInclusionMark;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.net.URL;
import java.util.Enumeration;

/**
 * Resource (element, document, ...) included into an XML
 * document with XInclude.
 */

public final class XInclude
    extends StandardInclusionMark
    implements XIncludeConstants
{
    /**
     * Returns the value of the href attribute of the "xi:include"
     * element.
     */
    public String getHRefAttribute()
    {
        return hrefAttribute;
    }

    /**
     * Returns the value of the xpointer attribute of the "xi:include"
     * element.
     */
    public String getXPointerAttribute()
    {
        return xpointerAttribute;
    }

    /**
     * Returns the "xi:include" element.
     */
    public Element getXIncludeElement()
    {
        return xinclude;
    }

    /**
     * An empty href or path is stored as null, so callers test only for null.
     */
    public XInclude(String href, String xpointer,
                    Element xincludeElement, String path)
    {
        if (href != null && href.length() == 0) {
            href = null;
        }
        hrefAttribute = href;
        xpointerAttribute = xpointer;
        xinclude = xincludeElement;

        if (path != null && path.length() == 0) {
            path = null;
        }
        includedElementPath = path;
    }

    /**
     * Returns "XInclude".
     */
    public String getType()
    {
        return "XInclude";
    }

    /**
     * Returns a label built from the href and xpointer attributes of the
     * "xi:include" element.
     */
    public String getLabel()
    {
        return toLabel(hrefAttribute, xpointerAttribute,
                       null, null);
    }

    // href, xpointer, parse and encoding are raw/unescaped attribute values.
    public static String toLabel(String href, String xpointer,
                                 String parse, String encoding)
    {
        StringBuffer buf = new StringBuffer();

        buf.append("<xi:include");

        if (href != null) {
            buf.append(" href=\"");
            buf.append(href);
            buf.append('"');
        }

        if (xpointer != null) {
            buf.append(" xpointer=\"");
            buf.append(xpointer);
            buf.append('"');
        }

        if (parse != null) {
            buf.append(" parse=\"");
            buf.append(parse);
            buf.append('"');
        }

        if (encoding != null) {
            buf.append(" encoding=\"");
            buf.append(encoding);
            buf.append('"');
        }

        buf.append("/>");

        return buf.toString();
    }

    /**
     * Returns a single Element object (the "xi:include" element).
     */
    public Node[] getSavedNodes(Element ancestor, Element element)
    {
        // Both arguments are ignored: the saved form is always the xi:include element itself.
        return new Node[] {xinclude};
    }

    public boolean isResource()
    {
	return true;
    }

    public String getReferencedDocumentPath()
    {
        return hrefAttribute;
    }

    public void setReferencedDocumentPath(String path)
    {
        // An empty path is treated as null, and null removes href from the element, keeping the
        // field and the attribute in step.
        if (path != null && path.length() == 0) {
            path = null;
        }
        hrefAttribute = path;

        if (path == null) {
            xinclude.removeAttribute(HREF_NAME);
        } else {
            xinclude.putAttribute(HREF_NAME, path);
        }
    }

    public String getIncludedElementPath()
    {
        return includedElementPath;
    }

    public boolean isXMLBaseAware()
    {
        return true;
    }

    /**
     * Without xpointer, every document child except the doctype declaration is returned, in order.
     * The count drops by one when a declaration exists. With xpointer, null is returned when it
     * cannot be parsed or matches no element.
     */
    public Node[] findOriginalNodes(Document document)
    {
        if (xpointerAttribute == null) {
            int nmatches = document.getChildCount();

            if (document.getDocumentTypeDeclaration() != null) {
                --nmatches;
            }

            Node[] matches = new Node[nmatches];

            int pos = 0;

            for (Node child = document.getFirstChild(); child != null;
                 child = child.getNextSibling())
            {
                if (child instanceof DocumentTypeDeclaration) {
                    continue;
                }

                matches[pos] = child;
                ++pos;
            }

            return matches;

        } else {
            ElementXPointer elementXPointer = ElementXPointer.parse(xpointerAttribute);
            if (elementXPointer == null) {
                return null;
            }

            Element element = DocumentTypeUtil.findElement(
                document, elementXPointer);
            if (element == null) {
                return null;
            }

            return new Node[] {element};
        }
    }

    public Element[] copyOriginalElements(Element[] originalElements,
					  Element[] elements)
    {
        // Only the first original element is copied, and a single element is returned.
        Element element = (Element) originalElements[0].copy();

        if (xpointerAttribute == null) {
            element.putProperty("INCLUSION_MARK", this);

            LocationInfo locationInfo = (LocationInfo) elements[0].getProperty(
                "LOCATION_INFO");
            if (locationInfo != null) {
                element.putProperty("LOCATION_INFO", locationInfo);
            }

        } else {
            // When the element was itself included from another file, path is its location
            // relative to the top document. It stays empty when both locations are the same.
            URL originalElementLocation = originalElements[0].getLocation();
            URL rootElementLocation = originalElements[0].getDocument().
		getLocation();

            String path = "";

            if (!originalElementLocation.equals(rootElementLocation)) {
                path = URLUtil.toRelativeForm(originalElementLocation,
                                              rootElementLocation);
            }

            // A null href becomes "" for the path computation. The new mark's constructor turns ""
            // back into null.
            String href = (hrefAttribute == null ? "" : hrefAttribute);

            element.putLocationInfo(URLUtil.toRelativeForm(path, href, 
                                    elements[0].getParent().getBase()), true);

            element.putProperty("INCLUSION_MARK", new XInclude(
                href, xpointerAttribute, xinclude, path));
        }

        return new Element[] {element};
    }

    /**
     * After deserialization the xi:include element is rebuilt to match the document.
     * Namespace-aware documents get Name.XI_INCLUDE. Other documents get the literal xi:include
     * name plus an xmlns:xi declaration.
     */
    public boolean propertyDeserialized(Object owner, Element element)
    {
        if (!super.propertyDeserialized(owner, element)) {
            return false;
        }

        Document document = element.getDocument();
        if (document == null) {
            return false;
        }

        boolean namespaceAware = DocumentTypeUtil.isNamespaceAware(document);

        if (xinclude.getName() == Name.XI_INCLUDE) {
            if (!namespaceAware) {
                Element newXInclude = new Element(XI_INCLUDE_NAME);
                copyAllAttributes(xinclude, newXInclude);
                newXInclude.putAttribute(XMLNS_XI_NAME, Namespace.XI.getURI());

                xinclude = newXInclude;
            }

        } else {
            if (namespaceAware) {
                Element newXInclude = new Element(Name.XI_INCLUDE);
                copyAllAttributes(xinclude, newXInclude);

                xinclude = newXInclude;
            }
        }

        return true;
    }

    private String hrefAttribute;
    private String xpointerAttribute;
    private Element xinclude;
    private String includedElementPath;

    // Copies only the href, xpointer, parse and encoding attributes.
    private static final void copyAllAttributes(Element from, Element to)
    {
        // Nothing to copy when the source has no attributes.
        if (from.getAttributeCount() <= 0) {
            return;
        }

        for (Enumeration e = from.getAttributes(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();

            if (a.name == HREF_NAME ||
                a.name == XPOINTER_NAME ||
                a.name == PARSE_NAME ||
                a.name == ENCODING_NAME)
            {
                to.putAttribute(a.name, a.value);
            }
        }
    }
}
