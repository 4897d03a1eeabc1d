package com.obdelio.xmledit.xmlutil;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URIUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
* Support for XML catalogs. In particular, you can add your own rewriteURI
* catalog entries.
*/
public final class XMLCatalogs {
    /**
     * Shared empty array. It also gives toArray the element type URL[].
     */
    private static final URL[] NO_URLS = new URL[0];

    /**
     * Never null, because set replaces null with NO_URLS. The array passed to set is stored as is
     * and returned by get.
     */
    private static URL[] urls = NO_URLS;

    private static CatalogResolver catalogResolver = null;
    private static EntityResolver entityResolver = null;
    private static URIResolver uriResolver = null;

    static {
        // Installs a default SAX parser only when none is configured. It must run before
        // URIResolverImpl calls SAXParserFactory.newInstance.
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
            System.setProperty("javax.xml.parsers.SAXParserFactory", 
                "com.jclark.xml.jaxp.SAXParserFactoryImpl");
        }
    
        // xml.catalog.files is read once, when the class loads, and written back normalized as a
        // ';'-separated URL list. If parsing throws, the property keeps its original value.
        String catalogs = System.getProperty("xml.catalog.files");
        if (catalogs != null && catalogs.length() > 0) {
            try {
                setList(catalogs);
                catalogs = getList();
                if (catalogs != null && catalogs.length() > 0)
                    System.setProperty("xml.catalog.files", catalogs);
            } catch (MalformedURLException mue) {
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Dropping the cached resolver makes the next lookup parse the new catalogs. Entries added by
     * addRewriteURIEntry are lost at that point.
     */
    public static void set(URL[] urls) {
        if (urls == null)
            urls = NO_URLS;
        XMLCatalogs.urls = urls;

        catalogResolver = null;
    }

    public static URL[] get() {
        return XMLCatalogs.urls;
    }

    public static void setList(String list)
        throws MalformedURLException, IOException {
        // Null or blank means no catalogs. For " a.xml ; ;b.xml" the blank part is skipped; parts
        // for which urlOrFile returns null are dropped.
        if (list == null || (list = list.trim()).length() == 0)
            set(NO_URLS);
        else {
            String parts[] = StringUtil.split(list, ';');

            ArrayList urls = new ArrayList();
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.length() == 0)
                    continue;

                URL url = FileUtil.urlOrFile(part);
                if (url != null)
                    urls.add(url);
            }

            set((URL[]) urls.toArray(NO_URLS));
        }
    }

    /**
     * Returns an empty string when there are no catalogs.
     */
    public static String getList() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < urls.length; i++) {
            if (i > 0)
                buffer.append(';');

            buffer.append(urls[i]);
        }

        return buffer.toString();
    }

    public static URL resolveEntity(String publicId, String systemId,
        URL base) throws MalformedURLException {
        // The catalogResolver field is used directly below, so it must exist first.
        getCatalogResolver(); // force catalogResolver creation

        String ret = catalogResolver.getResolvedEntity(publicId, systemId);
        URL url;
        if (ret != null)
            url = new URL(ret);
        else
            url = new URL(base, systemId);
        return url;
    }

    public static URL resolveURI(String uri, URL base) 
        throws MalformedURLException {
        // Only the part before the last '#' is looked up. For "doc.xml#s", "doc.xml" is resolved
        // and "#s" is appended to the result. When nothing matches, the full uri is resolved
        // against base.
        int i = uri.lastIndexOf('#');
        String hrefWithoutFragment;
        String fragment;
        if (i >= 0) {
            hrefWithoutFragment = uri.substring(0, i);
            fragment = uri.substring(i);
        } else {
            hrefWithoutFragment = uri;
            fragment = null;
        }
        
        hrefWithoutFragment = resolveURI(hrefWithoutFragment);
        
        URL url;
        if (hrefWithoutFragment != null) {
            if (fragment != null) {
                url = new URL(new StringBuffer()
                    .append(hrefWithoutFragment).append(fragment).toString());
            } else {
                url = new URL(hrefWithoutFragment);
            }
        } else {
            url = new URL(base, uri);
        }
        return url;
    }

    /**
     * Returns null when no entry matches or a catalog cannot be read.
     */
    public static String resolveURI(String uri) {
        String ret = null;

        getCatalogResolver(); // force catalogResolver creation
        try {
            ret = catalogResolver.getCatalog().resolveURI(uri);
        } catch (MalformedURLException mue) {
        } catch (IOException ioe) {
        }

        return ret;
    }

    public static EntityResolver getEntityResolver() {
        if (entityResolver == null)
            entityResolver = new EntityResolverImpl();
        return entityResolver;
    }

    static final class EntityResolverImpl implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId) {
            // Falls back to the system id itself. If no URL can be built or opened, the
            // InputSource carries only the system id and the parser opens it.
            String uri = getCatalogResolver()
                .getResolvedEntity(publicId, systemId);
            if (uri == null)
                uri = systemId;
            uri = URIUtil.encodeToUTF8(uri);

            InputSource src = new InputSource(uri);
            src.setPublicId(publicId);

            URL url = null;
            try {
                url = new URL(uri);
            } catch (MalformedURLException mue) {
            }

            InputStream in = null;
            if (url != null) {
                try {
                    in = url.openStream();
                } catch (IOException ioe) {
                }
            }

            if (in != null)
                src.setByteStream(in);

            return src;
        }
    }

    public static URIResolver getURIResolver() {
        if (uriResolver == null)
            uriResolver = new URIResolverImpl();
        return uriResolver;
    }

    static final class URIResolverImpl implements URIResolver {
        public Source resolve(String href, String base)
            throws TransformerException {
            int i = href.lastIndexOf('#');
            String hrefWithoutFragment;
            String fragment;
            if (i >= 0) {
                hrefWithoutFragment = href.substring(0, i);
                fragment = href.substring(i);
            } else {
                hrefWithoutFragment = href;
                fragment = null;
            }

            // The catalog is tried before base. Base is used only when href is not already an
            // absolute URL, so "b.xsl" against base "file:/x/a.xsl" gives "file:/x/b.xsl", and an
            // empty href gives base itself.
            String result = XMLCatalogs.resolveURI(hrefWithoutFragment);
            if (result != null) {
                result = URIUtil.encodeToUTF8(result);
                if (fragment != null)
                    result = new StringBuffer()
                        .append(result).append(fragment).toString();
            } else {
                href = URIUtil.encodeToUTF8(href);

                URL url = null;
                try {
                    url = new URL(href);
                } catch (MalformedURLException mue) {
                }

                if (url == null && base != null) {
                    base = URIUtil.encodeToUTF8(base);
    
                    URL baseURL = null;
                    try {
                        baseURL = new URL(base);
                    } catch (MalformedURLException mue) {
                        throw new TransformerException(
                            "'" + base + "' malformed URL");
                    }

                    if (href.length() == 0)
                        url = baseURL;
                    else {
                        try {
                            url = new URL(baseURL, href);
                        } catch (MalformedURLException mue) {
                        }
                    }
                }
                
                if (url == null) {
                    String msg = "'" + href + "' malformed URL";
                    if (base != null)
                        msg += " (even with base '" + base + "')";

                    throw new TransformerException(msg);
                }

                result = url.toExternalForm();
            }

            SAXSource src = new SAXSource();
            src.setInputSource(new InputSource(result));

            // The reader gets the catalog entity resolver, so entities inside the loaded document
            // also go through the catalogs. If no reader can be created, the SAXSource carries
            // none and the transformer uses its own.
            XMLReader reader = null; 
            try {
                reader = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();
                reader.setEntityResolver(XMLCatalogs.getEntityResolver());
            } catch (Throwable x) { // !! (ClassNotFound and so on)
            }

            if (reader != null)
                src.setXMLReader(reader);

            return src;
        }
    }
    
    private static CatalogResolver getCatalogResolver() {
        if (catalogResolver == null) {
            // Missing manager properties are ignored. With no static catalog, each resolver owns
            // its catalog, so set() really discards old entries.
            CatalogManager manager = new CatalogManager();
            manager.setIgnoreMissingProperties(true);
            manager.setUseStaticCatalog(false);
            catalogResolver = new CatalogResolver(manager);

            Catalog catalog = catalogResolver.getCatalog();
            for (int i = 0; i < urls.length; i++) {
                URL url = urls[i];
                // Each catalog is parsed on its own. A catalog that fails does not stop the
                // remaining ones from loading.
                try {
                    catalog.parseCatalog(url);
                } catch (IOException ioe) {
                } catch (Exception e) {
                    System.err.println("Cannot parse XML catalog '"
                        + url + "':\n" + MiscUtil.detailedReason(e));
                }
            }
        }

        return catalogResolver;
    }

    /**
    * Adds a rewriteURI entry to the current set of XML catalogs.
    */
    public static void addRewriteURIEntry(String uriStartString, 
                                          String rewritePrefix) {
        // Builds a catalog document holding one rewriteURI entry and merges it into the current
        // catalog. Both values are XML-escaped because they go into quoted attributes.
        Catalog catalog = getCatalogResolver().getCatalog();

        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version='1.0' ?>\n");
        buffer.append("<catalog");
        buffer.append(" xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'");
        buffer.append(" prefer='public'>\n");

        buffer.append("<rewriteURI uriStartString='");
        XMLUtil.escapeXML(uriStartString, buffer);
        buffer.append("'");
        buffer.append(" rewritePrefix='");
        XMLUtil.escapeXML(rewritePrefix, buffer);
        buffer.append("' />\n");

        buffer.append("</catalog>\n");

        try {
            // UTF-8 matches the declaration, which names no encoding and therefore implies UTF-8.
            byte[] bytes = buffer.toString().getBytes("UTF-8");
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            catalog.parseCatalog("application/xml", in);
            in.close();
        } catch (Exception e) {
            System.err.println("Internal error: " +
                "cannot add rewriteURI entry");
            System.err.println("uriStartString='" + uriStartString + 
                "' rewritePrefix='" + rewritePrefix + "':");
            System.err.println("--------------------------------------------");
            e.printStackTrace();
            System.err.println("--------------------------------------------");
        }
    }
}
