/*
 * Moves foreign-format objects such as SVG drawings between files and an embedding document,
 * rewriting the resource URLs they contain. An object is read into a document with loadObject, and
 * processObjectResources rewrites its selected resource references. Those references are made
 * absolute, or pointed at a "<base>_resources" directory next to the embedding document. Each
 * rewrite is recorded as a pair of URLs (source, then destination) in a caller-supplied list.
 * prepareObjectCopy writes the rewritten object to a temporary file, and prepareObjectEmbedding
 * returns the object's root for insertion. copyTree and copyTree2 convert between namespaced names
 * and the literal "prefix:local" names a DTD declares, using prefixes read from the DTD's xmlns
 * attribute defaults.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.StringType;
import com.obdelio.xmledit.xsd.datatype.Value;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ForeignObjectUtil
{
    /**
     * Shared loader, created on the first call to getObjectLoader and reused for every later load.
     */
    private static ForeignObjectLoader objectLoader;
    /**
     * Cached selector, built on the first call to svgResourcesSpec and returned as the same
     * instance after that.
     */
    private static XPath svgResourcesSpec;

    // .........................................................

    /**
     * Returns the resources selector for an SVG object URL, null otherwise.
     */
    public static XNodeSelector guessResourcesSpec(URL url)
    {
        // The extension may be null, for example when the URL has none; only "svg" or "svgz", in
        // any letter case, yields the selector.
        String ext = URLUtil.getRawExtension(url);
        if (ext != null &&
            (ext.equalsIgnoreCase("svg") || ext.equalsIgnoreCase("svgz")))
        {
            return svgResourcesSpec();
        }
        
        return null;
    }

    /**
     * Returns the resources selector for an SVG element, null otherwise.
     */
    public static XNodeSelector guessResourcesSpec(Element object)
    {
        // Only the local name is tested, so any element whose local name ends in "svg" qualifies,
        // whatever its namespace.
        if (object.getLocalName().endsWith("svg"))
        {
            return svgResourcesSpec();
        }
        
        return null;
    }

    private static XPath svgResourcesSpec()
    {
        if (svgResourcesSpec == null)
        {
            // Selects every xlink:href attribute below the root; the resolver only knows the xlink
            // and xml prefixes, and any other prefix maps to null.
            svgResourcesSpec = XPath.fromString(
                "//@xlink:href", new PrefixToNamespace() {
                    public Namespace prefixToNamespace(String prefix) {
                        if ("xlink".equals(prefix))
                        {
                            return Namespace.XLINK;
                        }
                        else if ("xml".equals(prefix))
                        {
                            return Namespace.XML;
                        }
                        else
                        {
                            return null;
                        }
                    }
                });
        }

        return svgResourcesSpec;
    }

    // .........................................................

    public static File prepareObjectCopy(URL objectURL,
                                         URL embeddingDocumentURL,
                                         XNodeSelector resourcesSpec,
                                         ArrayList resourceURLs)
        throws IOException
    {
        // Without a selector the object's resources cannot be found, so no copy is made and
        // nothing is added to resourceURLs.
        if (resourcesSpec == null)
        {
            return null;
        }

        //
        // Load object as DOM.
        //

        String objectBaseName = URLUtil.getRawBaseName(objectURL);
        if (objectBaseName == null)
        {
            objectBaseName = "";
        }

        // For "drawing.svg.gz" this first gives suffix "gz" and prefix "drawing.svg"; the gz
        // branch then turns them into "svg.gz" and "drawing".
        String suffix = URLPathUtil.extension(objectBaseName);
        String prefix = URLPathUtil.trimExtension(objectBaseName);
        
        if (suffix.toLowerCase().equals("gz"))
        {
            String suffix2 = URLPathUtil.extension(prefix);
            if (suffix2.length() > 0)
            {
                suffix = new StringBuffer(suffix2.length() + 1 + suffix.length())
                    .append(suffix2).append('.').append(suffix).toString();
                prefix = URLPathUtil.trimExtension(prefix);
            }
        }

        // The compression flag comes from the combined suffix, so both "svgz" and "svg.gz" mark
        // the object as gzipped, for reading and for writing the copy.
        boolean gzipped = suffix.toLowerCase().endsWith("gz");

        Document objectDoc = loadObject(objectURL, gzipped);

        //
        // Update resource URLs embedded in the object. Return null if
        // "no change".
        //

        if (! processObjectResources(
                objectDoc,
                objectURL, embeddingDocumentURL,
                resourcesSpec, resourceURLs))
        {
            // A false result means no resource reference needs rewriting, so the object is used as
            // it is and no temporary file is created.
            return null;
        }

        //
        // Create a temporary (empty) file with appropriate suffix &
        // prefix.
        //

        suffix = URIUtil.unescape(suffix);
        prefix = URIUtil.unescape(prefix);
        // File.createTempFile rejects prefixes shorter than three characters; for example "a"
        // becomes "a__".
        while (prefix.length() < 3)
        {
            prefix += '_';
        }

        // An object without an extension gets ".tmp", so the copy never ends in a bare dot.
        File objectFile = File.createTempFile(prefix,
                                              (suffix.length() > 0 ?
                                               '.' + suffix : ".tmp"));
        objectFile = objectFile.getCanonicalFile();

        try
        {
            saveObject(objectDoc, objectFile, gzipped);
        }
        catch (IOException exception)
        {
            // Removes the partially written copy so a failed save leaves no stray temporary file,
            // then passes the error on.
            objectFile.delete();
            throw exception;
        }

        //
        // Record the modified object file and where it is to be copied.
        //
        
        resourceURLs.add(FileUtil.fileToURL(objectFile));
        // The pair records the rewritten copy as the source and the embedding document's URL as
        // its destination, in the same source/destination layout that addURLs uses.
        resourceURLs.add(embeddingDocumentURL);

        return objectFile;
    }

    // .........................................................

    /**
     * Load a foreign format object and return its document.
     *
     * @param url URL to foreign object.
     * @return document of foreign object.
     */    
    public static Document loadObject(URL url)
        throws IOException
    {
        // The check is on the whole external form, case-insensitive, so both ".svgz" and ".gz"
        // URLs are read as gzipped.
        boolean gzip = url.toExternalForm().toLowerCase().endsWith("gz");
        return loadObject(url, gzip);
    }

    /**
     * Load a foreign format object and return its document.
     *
     * @param url URL to foreign object.
     * @param gzipped true means object is gzipped.
     * @return a document.
     */    
    public static Document loadObject(URL url, boolean gzipped)
        throws IOException
    {
        InputStream in = URLUtil.openStream(url);
        try
        {
            // The decompressing stream wraps the raw one, so closing `in` in the finally block
            // also closes the underlying connection.
            if (gzipped)
            {
                in = new GZIPInputStream(in);
            }

            // Passing the URL as the entity's base lets the loader resolve relative references
            // inside the object against the object's own location.
            OpenEntity xml = new OpenEntity(in, url.toExternalForm(), url);
            return getObjectLoader().load(xml);
        }
        finally
        {
            // If the GZIPInputStream constructor throws, `in` still refers to the raw stream,
            // which is still closed here.
            in.close();
        }
    }

    private static ForeignObjectLoader getObjectLoader()
    {
        if (objectLoader == null)
        {
            objectLoader = new ForeignObjectLoader();
        }
        
        return objectLoader;
    }

    // .........................................................

    public static boolean processObjectResources(Document objectDoc,
                                                 URL objectURL,
                                                 XNodeSelector resourcesSpec)
    {
        // With no embedding document, every resolvable file: or relative reference is made
        // absolute, and no pairs are recorded, so the null list is never touched.
        return processObjectResources(objectDoc, objectURL,
                                      null, resourcesSpec, null);
    }

    public static boolean processObjectResources(Document objectDoc,
                                                 URL objectURL,
                                                 URL embeddingDocumentURL,
                                                 XNodeSelector resourcesSpec,
                                                 ArrayList resourceURLs)
    {
        // Returns true only when at least one reference in objectDoc was rewritten in a way that
        // counts as a change.
        if (resourcesSpec == null)
        {
            return false;
        }

        //
        // If the object is *at* the same location as the embedding document,
        // its resources will *not* be moved anywhere and thus will not need
        // any change.
        //

        if (embeddingDocumentURL != null)
        {
            // Only the directories are compared; an object in the same directory keeps its
            // relative references valid after embedding.
            URL embeddingDocumentDir =
                URLUtil.getDirectory(embeddingDocumentURL, true);
            URL objectDir = URLUtil.getDirectory(objectURL, true);

            if (embeddingDocumentDir != null &&
                embeddingDocumentDir.equals(objectDir))
            {
                return false;
            }
        }
        
        //
        // Select resources in the object's DOM.
        //

        XNode[] resources = resourcesSpec.select(objectDoc.getRootElement());
        // Nothing selected means there is nothing to rewrite.
        if (resources == null || resources.length == 0)
        {
            return false;
        }

        //
        // Name of the directory receiving the resources.
        //

        String resourcesDirName = null;
        // For an embedding document "report.xml" this gives "report_resources"; the name is only
        // needed, and only set, when an embedding document is given.
        if (embeddingDocumentURL != null)
        {
            String baseName = URLUtil.getRawBaseName(embeddingDocumentURL);
            if (baseName == null)
            {
                baseName = "";
            }

            baseName = URLPathUtil.trimExtension(baseName);
            
            resourcesDirName = new StringBuffer(baseName.length() + 10)
                .append(baseName).append("_resources").toString();
        }

        //
        // Update resources' URLs in the object's DOM as follows.
        //

        boolean changed = false;
        
        for (int i = 0; i < resources.length; ++i)
        {
            XNode resource = resources[i];

            Attribute attr = null;
            Element elem = null;
            URL baseURL = null;
            String url = null;

            // A selected attribute supplies its value, and a selected element supplies its text;
            // the node's own location takes precedence over objectURL as the base. Any other node
            // kind leaves url null and is skipped.
            if (resource instanceof Attribute)
            {
                attr = (Attribute) resource;
                url = attr.value;
                baseURL = attr.element.getLocation();
                if (baseURL == null)
                {
                    baseURL = objectURL;
                }
            }
            else if (resource instanceof Element)
            {
                elem = (Element) resource;
                url = elem.getText();
                baseURL = elem.getLocation();
                if (baseURL == null)
                {
                    baseURL = objectURL;
                }
            }

            if (url != null)
            {
                url = url.trim();
                // Blank values and "???" are treated as having no URL, so they are left unchanged.
                if (url.length() == 0 || url.equals("???"))
                {
                    // Heuristics prevents from converting non-URL's into
                    // file: ...
                    url = null;
                }
            }
            
            if (url != null)
            {
                URL absoluteURL = null;
                boolean isAbsolute = false;

                try
                {
                    absoluteURL = new URL(url);
                    isAbsolute = true;
                }
                catch (MalformedURLException ignored)
                {
                }

                // A URL that parses on its own with a protocol other than file, such as http, is
                // kept verbatim and is not copied.
                if (isAbsolute && ! "file".equals(absoluteURL.getProtocol()))
                {
                    // Leave the URL untouched.
                    continue;
                }

                if (absoluteURL == null)
                {
                    try
                    {
                        // Only strings that are not absolute URLs reach this point, and they are
                        // resolved against the node's base, for example "img/a.png" against
                        // "file:/d/x.svg" gives "file:/d/img/a.png".
                        absoluteURL = new URL(baseURL, url);
                    }
                    catch (MalformedURLException ignored)
                    {
                    }
                }

                // Unresolvable URL.
                if (absoluteURL == null)
                {
                    continue;
                }

                // Suppress fragment ID.
                absoluteURL = URLUtil.trimFragment(absoluteURL);

                // False alarm ?
                if (absoluteURL.equals(objectURL))
                {
                    // After the fragment is dropped, a reference such as "#defs" resolves to the
                    // object itself and must not be moved.
                    continue;
                }

                // In this mode the DOM gets the absolute form and no copy pair is recorded.
                if (embeddingDocumentURL == null)
                {
                    // No embedding document: make the URL absolute.
                    if (attr != null)
                    {
                        attr.element.putAttribute(
                            attr.name, absoluteURL.toExternalForm());
                    }
                    else
                    {
                        elem.setText(absoluteURL.toExternalForm());
                    }

                    changed = true;
                }
                else
                {
                    // Put all the resources of a foreign object in a single
                    // directory.
                    String fileName = URLUtil.getRawBaseName(absoluteURL);
                    // Only the last path segment is kept, so "file:/d/img/a.png" becomes
                    // "report_resources/a.png"; resources with the same file name from different
                    // directories end up with the same target name.
                    if (fileName == null)
                    {
                        fileName = "";
                    }

                    // This relative form is what the object will contain once it sits next to the
                    // embedding document.
                    String objectResourcesURL =
                        new StringBuffer(
                            resourcesDirName.length() + 1 + fileName.length())
                        .append(resourcesDirName).append('/')
                        .append(fileName).toString();

                    if (attr != null)
                    {
                        attr.element.putAttribute(
                            attr.name, objectResourcesURL);
                    }
                    else
                    {
                        elem.setText(objectResourcesURL);
                    }

                    URL absoluteObjectResourcesURL = null;
                    try
                    {
                        absoluteObjectResourcesURL =
                            new URL(embeddingDocumentURL, objectResourcesURL);
                    }
                    catch (MalformedURLException ignored)
                    {
                    }
                    
                    // False alarm ?
                    if (absoluteObjectResourcesURL == null ||
                        absoluteURL.equals(absoluteObjectResourcesURL))
                    {
                        // The DOM already holds the relative form at this point; only the copy
                        // pair and the change flag are skipped when the target cannot be built or
                        // equals the source.
                        continue;
                    }

                    // Records source then destination, unless that source was already recorded by
                    // an earlier reference.
                    addURLs(resourceURLs, absoluteURL,
                            absoluteObjectResourcesURL);
                        
                    changed = true;
                }
            }
        }
        
        // False also covers the case where every reference was skipped as non-file, unresolvable
        // or self-referencing.
        return changed;
    }

    private static void addURLs(ArrayList resourceURLs, URL a, URL b)
    {
        // The list holds (source, destination) pairs, so only even indices are sources; a source
        // already present keeps its first destination and the new pair is dropped.
        boolean add = true;
        
        for (int i = 0, n = resourceURLs.size(); i < n; i += 2)
        {
            URL x = (URL) resourceURLs.get(i);
            if (x.equals(a))
            {
                add = false;
                break;
            }
        }

        if (add)
        {
            resourceURLs.add(a);
            resourceURLs.add(b);
        }
    }

    // .........................................................

    /**
     * Save a foreign format object document to a local file.
     */
    public static void saveObject(Document objectDoc, File objectFile)
        throws IOException
    {
        // Compression follows the file name, so both "x.svgz" and "x.svg.gz" are written gzipped.
        boolean gzipped = objectFile.getPath().toLowerCase().endsWith("gz");
        saveObject(objectDoc, objectFile, gzipped);
    }
    
    /**
     * Save a foreign format object document to a local file.
     */
    public static void saveObject(Document objectDoc,
                                  File objectFile, boolean gzipped)
        throws IOException
    {
        OutputStream out = new FileOutputStream(objectFile);
        if (gzipped)
        {
            // The gzip stream must be closed, not just flushed, for its trailer to be written; the
            // finally block below does that.
            out = new GZIPOutputStream(out);
        }

        DocumentWriter writer = new DocumentWriter();

        // The writer uses the document's own preferred prefixes, so namespace prefixes read from
        // the object are reused when it is written out.
        writer.setPreferredPrefixes(objectDoc.getPreferredPrefixes(true));
        
        try
        {
            writer.writeDocument(objectDoc, out);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    // .........................................................

    /**
     * @exception IOException If an error occurs while loading the object's
     * file.
     * @exception RuntimeException If the DTD has no prefix corresponding to
     * a namespace of the object.
     */
    public static Element prepareObjectEmbedding(
        URL objectURL,
        Document embeddingDocument,
        URL embeddingDocumentURL,
        XNodeSelector resourcesSpec,
        ArrayList resourceURLs)
        throws IOException, RuntimeException
    {
        // Compression is inferred from the object URL, unlike prepareObjectCopy, which works it
        // out from the file name.
        Document objectDoc = loadObject(objectURL);

        //
        // URL the object would have next to the embedding document.
        //

        URL embeddingObjectURL = null;
        try
        {
            String objectBaseName = URLUtil.getRawBaseName(objectURL);
            if (objectBaseName == null)
            {
                objectBaseName = "";
            }

            // This is the URL a file with the object's name would have in the embedding document's
            // directory; resources are rewritten relative to it, giving a directory named after
            // the object.
            embeddingObjectURL = new URL(embeddingDocumentURL, objectBaseName);
        }
        catch (MalformedURLException ignored)
        {
        }
        
        //
        // Update resource URLs embedded in the object so that they point to
        // a directory named after the object, next to the embedding document.
        //

        if (embeddingObjectURL != null)
        {
            // The boolean result is not needed here, because the object is returned either way;
            // rewrites are still recorded in resourceURLs.
            processObjectResources(objectDoc,
                                   objectURL, embeddingObjectURL,
                                   resourcesSpec, resourceURLs);
        }

        //
        // With a DTD, make a deep copy using the DTD's namespace prefixes.
        //

        DocumentType dt = (DocumentType)
            embeddingDocument.getProperty("DOCUMENT_TYPE");

        // A DTD knows nothing of namespaces, so the tree is rebuilt with names of the form
        // "prefix:local" taken from the DTD's xmlns defaults.
        if (dt != null && dt instanceof DTD)
        {
            PreferredPrefix map = createNamespacePrefixMap((DTD) dt);
            return copyTree(objectDoc.getRootElement(), map);
        }
        else
        {
            // Prepare for a *shallow* copy...
            objectDoc.removeProperties(1);
            Element root = objectDoc.getRootElement();
            // The root is detached from its document so it can be inserted into the embedding
            // document as is.
            objectDoc.removeChild(root);
            return root;
        }
    }

    private static PreferredPrefix createNamespacePrefixMap(DTD dt)
    {
        // Collects namespace/prefix pairs from the default values of every xmlns-like attribute
        // declared on any complex-typed element in the DTD.
        PreferredPrefix map = new PreferredPrefix();
        
        for (Enumeration decls = dt.getElementDeclarations();
             decls.hasMoreElements(); )
        {
            ElementDeclaration decl = (ElementDeclaration) decls.nextElement();
            Type type = decl.getType();
            if (! (type instanceof ComplexType))
            {
                continue;
            }

            for (Enumeration adecls =
                     ((ComplexType) type).getAttributeDeclarations();
                 adecls.hasMoreElements(); )
            {
                AttributeDeclaration adecl = (AttributeDeclaration)
                    adecls.nextElement();

                String name = adecl.getName().getLocalPart();
                // Inside a DTD, "xmlns:svg" is a plain attribute name, so its whole text, colon
                // included, is the local part checked here.
                if (name.startsWith("xmlns"))
                {
                    Value defaultValue = adecl.getDefaultValue();
                    DataType dt2 = adecl.getDataType();
                    
                    // Only declarations with a default value and a string data type supply a
                    // namespace; others are ignored.
                    if (defaultValue != null && dt2 instanceof StringType)
                    {
                        // defaultValue is one and only one URI.
                        Namespace ns = Namespace.get(defaultValue.toString());
                        
                        if (name.startsWith("xmlns:"))
                        {
                            // "xmlns:svg" gives prefix "svg"; a bare "xmlns:" gives an empty
                            // prefix and is ignored.
                            String prefix = name.substring(6);
                            if (prefix.length() > 0)
                            {
                                map.add(ns, prefix);
                            }
                        }
                        else // "xmlns"
                        {
                            // Oops, obtain a fake prefix.
                            map.add(ns, "ns");
                            // Every default-namespace declaration maps its namespace to "ns", but
                            // only the first one met becomes the map's default namespace.
                            if (map.getDefaultNamespace() == null)
                            {
                                map.setDefaultNamespace(ns);
                            }
                        }
                    }
                }
            }
        }
        
        return map;
    }

    private static Element copyTree(Element root, PreferredPrefix map)
        throws RuntimeException
    {
        //
        // Make a *deep* copy of elements (so that appropriate namespace
        // prefixes can be used) and a *shallow* copy of other nodes.
        //

        Element root2 = new Element(prefixedName(root.getName(), false, map));

        //
        // Copy attributes, prefixing their names.
        //

        for (Enumeration atts = root.getAttributes(); atts.hasMoreElements(); )
        {
            Attribute att = (Attribute) atts.nextElement();
            // Attribute names go through the same conversion, but with the rule that they never
            // take the default namespace.
            root2.putAttribute(prefixedName(att.name, true, map), att.value);
        }
        
        for (Node node = root.getFirstChild();
             node != null; node = node.getNextSibling())
        {
            // Node types 0, 1 and 2 are copied as is, 4 is an element; other
            // node types are skipped.
            switch (node.getNodeType())
            {
                case Node.TEXT:
                case Node.COMMENT:
                case Node.PROCESSING_INSTRUCTION:
                    root2.appendChild(node.copy());
                    break;
                case Node.ELEMENT:
                    // Child elements are rebuilt recursively so every level gets converted names;
                    // text, comments and processing instructions are copied directly.
                    root2.appendChild(copyTree((Element) node, map));
                    break;
                default:
                    break;
            }
        }

        return root2;
    }

    private static Name prefixedName(Name name, boolean attribute,
                                     PreferredPrefix map)
        throws RuntimeException
    {
        String prefix;
        Namespace ns = name.getNamespace();

        // Names in no namespace or in the xml namespace are already valid in a DTD document and
        // are returned unchanged.
        if (ns == Namespace.NONE || ns == Namespace.XML)
        {
            return name;
        }
        else
        {
            if (attribute)
            {
                // Attributes never use the default namespace.
                prefix = map.get(ns);
            }
            else
            {
                // An element in the map's default namespace gets an empty prefix, so it is written
                // without a prefix and relies on the DTD's xmlns default.
                if (ns == map.getDefaultNamespace())
                {
                    prefix = "";
                }
                else
                {
                    prefix = map.get(ns);
                }
            }

            if (prefix == null)
            {
                // Raised when no xmlns attribute in the DTD declares this namespace; the exception
                // stops the whole copy.
                throw new RuntimeException(
                    "don't find in the DTD a prefix corresponding to namespace '" +
                    ns + "'");
            }

            String localName;

            // For the rect element in a namespace mapped to "svg" this builds "svg:rect"; with an
            // empty prefix it stays "rect". In both cases the result has no namespace.
            if (prefix.length() > 0)
            {
                StringBuffer buf = new StringBuffer();

                buf.append(prefix);
                buf.append(':');
                buf.append(name.getLocalPart());
                
                localName = buf.toString();
            }
            else
            {
                localName = name.getLocalPart();
            }
            
            // The prefixed name lives in no namespace.
            return Name.get(Namespace.NONE, localName);
        }
    }

    // .........................................................

    /**
     * Copy an element *of this document* into a new document.
     *
     * @param object element to be copied.
     * @return a new document with element as root element.
     * @exception RuntimeException If the DTD has no namespace corresponding
     * to a prefix used in the element.
     */
    public static Document copyObjectAsDocument(Element object)
        throws RuntimeException
    {
        // The reverse of copyTree: with a DTD, names of the form "prefix:local" become real
        // namespaced names, otherwise the element is copied as it is.
        Document objectDoc = object.getDocument();
        Element root = null;

        DocumentType dt = (DocumentType)
            objectDoc.getProperty("DOCUMENT_TYPE");

        NamespacePrefixMap map = null;

        // The map built from the DTD is also stored on the new document, so the same prefixes are
        // preferred when it is written out.
        if (dt != null && dt instanceof DTD)
        {
            map = createNamespacePrefixMap((DTD) dt);
            root = copyTree2(object, (PreferredPrefix) map);
        }
        else
        {
            // Without a DTD the source document's own prefix map, if any, is carried over and may
            // be null.
            map = (NamespacePrefixMap)
                objectDoc.getProperty("NAMESPACE_PREFIX_MAP");

            root = (Element) object.copy();
        }

        Document newDoc = new Document();

        if (map != null)
        {
            newDoc.putProperty("NAMESPACE_PREFIX_MAP", map);
        }

        URL objectURL = object.getLocation();
        if (objectURL != null)
        {
            // Gives the new document the element's location so that relative references in it keep
            // the same base.
            newDoc.putLocationInfo(objectURL.toExternalForm(), false);
        }

        // The converted or copied element becomes the root of the new document.
        newDoc.appendChild(root);
        return newDoc;
    }

    private static Element copyTree2(Element root, PreferredPrefix map)
        throws RuntimeException
    {
        //
        // Make a *deep* copy of elements (to change namespace prefixes) and a
        // *shallow* copy of other nodes.
        //

        Element root2 = new Element(unprefixedName(root.getName(), false, map));

        //
        // Copy attributes, skipping namespace declarations.
        //
        
        for (Enumeration atts = root.getAttributes(); atts.hasMoreElements(); )
        {
            Attribute att = (Attribute) atts.nextElement();
            // Attributes such as "xmlns" or "xmlns:svg" are dropped, because the namespaces they
            // declare become part of the converted names.
            if (! att.name.getLocalPart().startsWith("xmlns"))
            {
                root2.putAttribute(unprefixedName(att.name, true, map), att.value);
            }
        }

        for (Node node = root.getFirstChild();
             node != null; node = node.getNextSibling())
        {
            // Node types 0, 1 and 2 are copied as is, 4 is an element; other
            // node types are skipped.
            switch (node.getNodeType())
            {
                case Node.TEXT:
                case Node.COMMENT:
                case Node.PROCESSING_INSTRUCTION:
                    root2.appendChild(node.copy());
                    break;
                case Node.ELEMENT:
                    // Recursion converts every nested element; other child node kinds are copied
                    // without change.
                    root2.appendChild(copyTree2((Element) node, map));
                    break;
                default:
                    break;
            }
        }

        return root2;
    }

    private static Name unprefixedName(Name name, boolean att,
                                       PreferredPrefix map)
        throws RuntimeException
    {
        Namespace ns = name.getNamespace();

        // Names in the xml namespace, such as xml:lang, keep their namespace and are not split.
        if (ns == Namespace.XML)
        {
            return name;
        }
        else
        {
            String localName = name.getLocalPart();
            String prefix;

            // Splits at the first colon: "svg:rect" gives prefix "svg" and local name "rect",
            // while "rect" has no prefix.
            int k = localName.indexOf((int) ':');
            if (k < 0)
            {
                prefix = null;
            }
            else
            {
                prefix = localName.substring(0, k);
                localName = localName.substring(k + 1);
            }

            // An unprefixed attribute is placed in no namespace, while an unprefixed element takes
            // the map's default namespace, or no namespace if the DTD declared none.
            if (prefix == null)
            {
                if (att)
                {
                    ns = Namespace.NONE;
                }
                else
                {
                    ns = map.getDefaultNamespace();
                    if (ns == null)
                    {
                        ns = Namespace.NONE;
                    }
                }
            }
            else
            {
                // A prefixed name takes the namespace the DTD declared for that prefix; an unknown
                // prefix yields null and the exception below.
                ns = map.get(prefix);
            }

            if (ns == null)
            {
                // The message names the prefix, so a DTD missing a declaration such as
                // "xmlns:xlink" can be identified.
                throw new RuntimeException(
                    "don't find in the DTD a namespace corresponding to prefix '" +
                    (prefix != null ? prefix : "") + "'");
            }

            return Name.get(ns, localName);
        }
    }
}
