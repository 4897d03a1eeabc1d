package com.obdelio.xmledit.imagetoolkit;

import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.TypedDocumentLoader;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Used in this package to load documents. Basically, acts as a namespace
 * aware DocumentLoader. Knows how to load an SVG document.
 */
class ForeignObjectLoader implements TypedDocumentLoader
{
    /**
     * Declares the svg and xlink namespaces as #FIXED attributes of svg, so the parser supplies
     * them even when the document omits xmlns.
     */
    private static final String SVG_PSEUDO_DTD =
        "<!ELEMENT svg ANY>\n" +
        "<!ATTLIST svg xmlns CDATA #FIXED " +
        "\"http://www.w3.org/2000/svg\"\n" +
        "          xmlns:xlink CDATA #FIXED " +
        "\"http://www.w3.org/1999/xlink\">";

    private DocumentLoader loader = new DocumentLoader();
    
    public ForeignObjectLoader()
    {
        loader = new DocumentLoader();
        loader.setTypedDocumentLoader(this);
        loader.setNamespaceMode(1);

        // Properties added to every loaded document.
        loader.setAddedProperties(21);
    }

    public Document load(String systemId) throws IOException
    {
        return load(new File(systemId));
    }

    public Document load(File file) throws IOException
    {
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url) throws IOException
    {
        return load(new OpenEntity(
            URLUtil.openStream(url), url.toExternalForm(), url));
    }

    public Document load(OpenEntity entity) throws IOException
    {
        return loader.load(entity);
    }

    // TypedDocumentLoader.

    public String getDocumentElementEntityName()
    {
        return null;
    }

    public OpenEntity openExternalDTDSubset(
        String rootName, URL defaultLocation, String publicId)
        throws IOException
    {
        if(publicId  != null) {
            // Any public id starting with this prefix gets the small in-memory DTD instead of the
            // one it names; every other public id returns null.
            if(publicId.startsWith("-//W3C//DTD SVG")) {
                ByteArrayInputStream input = 
                    new ByteArrayInputStream(SVG_PSEUDO_DTD.getBytes("UTF8"));

                // "bytes" only gives the entity a system id; the content comes from the in-memory
                // stream.
                URL url = FileUtil.fileToURL("bytes");

                return new OpenEntity(input, url.toExternalForm(), url);                    
            }
        }

        return null;
    }

    public void startRootElement(
        Document doc, boolean isExternalDTDSubsetStandalone, 
        StartElementEvent event)
        throws IOException
    {
    }
}
