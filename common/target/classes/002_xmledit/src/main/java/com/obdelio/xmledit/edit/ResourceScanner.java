package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionLog;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans for external resources.
 * May be used to find the dependent files of a top-level <b>XML</b>
 * document.
 */
public final class ResourceScanner
{        
    private Loader loader;
    private XNodeSelector[] resourceSelectors;
    
    /**
     * External resource.
     */
    public static final class Resource
    {
        private boolean isAppResource;
        private String path;
        private URL scannedURL;

        public Resource(boolean isAppResource, String path, URL scannedURL)
        {
            this.isAppResource = isAppResource;
            this.path = path;
            this.scannedURL = scannedURL;
        }

        /**
         * Returns <code>true</code> if this external resource is an <em>application
         * resource</em>, that is, a resource found using the resource selectors.
         * <code>false</code> if this external resource was used in an
         * <em>inclusion</em>.
         */
        public boolean isAppResource()
        {
            return isAppResource;
        }

        /**
         * Returns the external resource's path.
         * This path is either a file pathname or an URL. It may be relative.
         *
         * @see #getURL()
         */
        public String getPath()
        {
            return path;
        }

        /**
         * Returns the URL of the document which was scanned.
         *
         * @see #getPath()
         * @see #getURL(URL)
         */
        public URL getScannedURL()
        {
            return scannedURL;
        }

        /**
         * Equivalent to <code>getURL(getScannedURL())</code>.
         *
         * @see #getScannedURL()
         * @see #getURL(URL)
         */
        public URL getURL()
        {
            return getURL(scannedURL);
        }

        /**
         * Equivalent to <code>new URL(base, getPath())</code>.
         * <p>
         * Returns <code>null</code> in case of error.
         *
         * @see #getPath()
         */
        public URL getURL(URL base)
        {
            URL result = null;

            try {
                result = new URL(base, path);
            } catch (MalformedURLException ignored) {
                // Ignored.
            }

            return result;
        }
    }

    public ResourceScanner()
    {
        this(createLoader());
    }

    private static Loader createLoader()
    {
        Loader ld =  new Loader();
        ld.setAddedProperties(8);
        return ld;
    }
    
    public ResourceScanner(Loader ld)
    {
        loader = ld;
    }
    
    public Loader getLoader()
    {
        return loader;
    }

    public void setResourceSelectors(XNodeSelector[] resourceSelectors)
    {
        // An empty array is stored as null, so scan skips the application-resource pass entirely.
        if (resourceSelectors != null && resourceSelectors.length == 0) {
            resourceSelectors = null;		
	}

	this.resourceSelectors = resourceSelectors;
    }
    
    public XNodeSelector[] getResourceSelectors()
    {
        return resourceSelectors;
    }

    public Resource[] scan(File file)
        throws IOException
    {
        URL url = FileUtil.fileToURL(file);
        return scan(url);
    }
    
    public Resource[] scan(URL url)
        throws IOException
    {
        Document doc = loadDocument(url);
        return scan(doc, url);
    }

    /**
     * Returns inclusion resources first; when selectors are set, it also returns the application
     * resources of doc and of every included document. The array order follows the HashMap, so it
     * is unspecified.
     */
    public Resource[] scan(Document doc, URL url)
        throws IOException
    {
        // Keyed by the resource's absolute URL, so a resource reached twice is listed once. A
        // later put replaces the earlier Resource, so an application resource wins over an
        // inclusion with the same URL.
        HashMap map = new HashMap();
        addInclusionResources(doc, url, map);

        if (resourceSelectors != null) {
            // Snapshot taken before app resources are added, so only included documents are loaded
            // and scanned below, never the application resources themselves.
            URL[] urls = new URL[map.size()];
            map.keySet().toArray(urls);
            
            addAppResources(doc, url, map);
	    
            for (int i = 0; i < urls.length; ++i) {
                Document d = null;
                try {
                    // Included documents that are not well-formed are skipped. Any other
                    // IOException aborts the whole scan.
                    d = loadDocument(urls[i]);
                } catch (NotWellFormedException ignored) {
                    // Ignored.
                }
                
                if (d != null) {
                    // Paths found in an included document are still made relative to the top-level
                    // url, not to that included document.
                    addAppResources(d, url, map);
                }
            }
        }
        
        Resource[] res = new Resource[map.size()];
        map.values().toArray(res);
        return res;
    }

    private Document loadDocument(URL url)
        throws IOException
    {
        // Enabled only for this load. The finally block resets it to false even when loading
        // throws.
        loader.keepLocationInfo = true;
        try {
            return loader.load(url);
        } finally{
            loader.keepLocationInfo = false;
        }
    }

    private void addInclusionResources(Document doc, URL url, HashMap map)
    {
        InclusionLog il = (InclusionLog) doc.getProperty("INCLUSION_LOG");
        if (il == null) {
            return;
        }

        HashMap map2 = il.getResources();
        if (map2 == null || map2.size() == 0) {
            return;
        }

        Iterator iter = map2.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // The key is the document holding the inclusion and serves as the base for its paths.
            URL location = (URL) entry.getKey();
            String[] paths = (String[]) entry.getValue();

            for (int i = 0; i < paths.length; ++i) {
                Resource resource = createResource(false, paths[i], location, url);
                if (resource != null) {
                    addResource(resource, url, map);
                }
            }
        }
    }

    private void addAppResources(Document doc, URL url, HashMap map)
    {
        Element root = doc.getRootElement();

        for (int i = 0; i < resourceSelectors.length; ++i) {
            XNode[] nodes = resourceSelectors[i].select(root);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];

                String path = null;
                URL base = null;
                
                if (node instanceof Attribute) {
                    Attribute att = (Attribute) node;
                    // Nodes inside included content are skipped here. They are found when the
                    // included document itself is scanned.
                    if (isInsideInclusion(att.element)) {
                        continue;
                    }
                        
                    path = att.value;
                    base = att.element.getLocation();
                } else if (node instanceof Element) {
                    Element elem = (Element) node;
                    if (isInsideInclusion(elem)) {
                        continue;
                    }
                        
                    path = elem.getText();
                    base = elem.getLocation();
                }

                // Blank or whitespace-only values are ignored, as are nodes that are neither
                // attributes nor elements.
                if (path != null) {
                    path = path.trim();
                    if (path.length() == 0) {
                        path = null;
                    }
                }
                    
                if (path != null) {
                    Resource resource = createResource(true, path, base, url);
                    if (resource != null) {
                        addResource(resource, url, map);
                    }
                }
            }
        }
    }

    private static boolean isInsideInclusion(Element elem)
    {
        while (elem != null) {
            if (elem.hasProperty("INCLUSION_MARK")) {
                return true;
            }

            elem = elem.getParentElement();
        }

        return false;
    }

    private static Resource createResource(boolean isAppResource,
                                           String path, URL base, URL scannedURL)
    {
        URL absoluteURL = null;

        try {
            // A relative path throws here and falls through to resolution against base.
            absoluteURL = new URL(path);
        } catch (MalformedURLException ignored) {
            // Ignored.
        }
        
        if (absoluteURL != null) {
            // When both URLs are file: URLs, the bare file path is stored. Otherwise the full URL
            // string is stored.
            if (absoluteURL.getProtocol().equals("file")
                && scannedURL.getProtocol().equals("file")) {
                return new Resource(isAppResource, absoluteURL.getPath(), scannedURL);
            } else {
                return new Resource(isAppResource, absoluteURL.toExternalForm(), scannedURL);
            }
	}

        try {
            absoluteURL = new URL(base, path);
        } catch (MalformedURLException ignored) {
            // Ignored.
        }
        
        if (absoluteURL != null) {
            // Both base and scannedURL are absolute.
            URL root = URLUtil.getRoot(absoluteURL, true);
            // A different root cannot be expressed relative to scannedURL, so the absolute form is
            // kept.
            if (! root.equals(URLUtil.getRoot(scannedURL, true))) {
                return new Resource(isAppResource, absoluteURL.toExternalForm(), scannedURL);
            }
            
            // The path is relative to scannedURL, so Resource.getURL() resolves it back to
            // absoluteURL.
            String relativePath = URLUtil.getRelativeRawPath(absoluteURL, scannedURL, false);
            return new Resource(isAppResource, relativePath, scannedURL);
        }

        // The path could not be turned into a URL, and callers drop it.
        return null;
    }

    private static void addResource(Resource resource, URL url, HashMap map)
    {
        URL resURL = resource.getURL(url);
        if (resURL.equals(url)) {
            // Ignore self-referencing paths.
            return;
        }

        map.put(resURL, resource);
    }
}
