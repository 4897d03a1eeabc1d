/*
 * Loads a configuration XML file into a namespace-aware DOM and returns its command and property
 * parts as CommandInfo and PropertyInfo arrays. It can also replace the property parts and write
 * the DOM back as indented XML. The constructor either parses the file, dropping blank text
 * directly under the root, or builds an empty root when the file is missing and a name was given.
 * get, remove and replace all go through children, so only direct children of the root in the
 * configuration namespace count as parts. Changes stay in the in-memory document until save is
 * called.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration file: a <code>configuration</code> element, named by its <code>name</code>
 * attribute, whose child elements in the configuration namespace are its parts, for example
 * <code>&lt;command name="..."&gt;&lt;process/&gt;&lt;/command&gt;</code> and
 * <code>&lt;property name="..." url="true"&gt;location&lt;/property&gt;</code>.
 */
public class Configuration
{
    /**
     * Namespace that every part element must have; children compares it with each node's namespace
     * URI, so elements in any other namespace, or in none, are ignored.
     */
    private static final String NS = Namespace.CONFIGURATION.getURI();

    private final URL url;
    private final Document document;

    /**
     * Reads the configuration file at url. If name is not null, a missing file gives an empty
     * configuration of that name.
     */
    public Configuration(URL url, String name) throws IOException
    {
        this.url = url;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed because children matches parts by getLocalName and getNamespaceURI, which
            // depend on a namespace-aware parse.
            factory.setNamespaceAware(true);
            InputStream in = null;
            try {
                in = url.openStream();
            } catch (FileNotFoundException e) {
                // With a null name a missing file is an error. Otherwise the exception is
                // swallowed and in stays null, which the branch below turns into an empty
                // configuration.
                if (name == null) {
                    throw e;
                }
            }
            if (in == null) {
                document = factory.newDocumentBuilder().newDocument();
                Element root = document.createElementNS(NS, "configuration");
                // Setting the name here lets getName answer for an empty configuration too, such
                // as the custom one that CustomizeConfigAction creates under the original's name.
                root.setAttribute("name", name);
                document.appendChild(root);
            } else {
                try {
                    // Passing the external form as the system id lets the parser resolve relative
                    // references in the file against url.
                    document = factory.newDocumentBuilder().parse(in, url.toExternalForm());
                } finally {
                    in.close();
                }
                // Indentation is written anew by save.
                for (Node n : children(null)) {
                    // Only blank text nodes directly under the root are dropped, and comments
                    // stay. Removing nodes during the loop works because children returns a
                    // separate list, not the live sibling chain.
                    if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) {
                        root().removeChild(n);
                    }
                }
            }
        } catch (IOException e) {
            // Rethrown as it is so the generic catch below does not wrap it; parser and other
            // exceptions become an IOException with MiscUtil.reason as the message.
            throw e;
        } catch (Exception e) {
            throw new IOException(MiscUtil.reason(e), e);
        }
    }

    public String getName()
    {
        return root().getAttribute("name");
    }

    public URL getURL()
    {
        return url;
    }

    /**
     * Returns the part made of the child elements named elementName: a {@link CommandInfo} for
     * "command", a {@link PropertyInfo} for "property"; null if there are none.
     */
    public Object get(String elementName)
    {
        // Entries keep document order; for example, two command elements give a CommandInfo with
        // two entries.
        ArrayList<Node> list = children(elementName);
        if (list.isEmpty()) {
            return null;
        }
        if ("command".equals(elementName)) {
            CommandInfo.Entry[] entries = new CommandInfo.Entry[list.size()];
            for (int i = 0; i < entries.length; ++i) {
                Element e = (Element) list.get(i);
                entries[i] = new CommandInfo.Entry();
                entries[i].commandName = e.getAttribute("name");
                // getElementsByTagNameNS searches all descendants, so this is the first process
                // element at any depth under the command, or null when there is none.
                entries[i].processCommand = e.getElementsByTagNameNS(NS, "process").item(0);
            }
            return new CommandInfo(entries);
        }
        if ("property".equals(elementName)) {
            PropertyInfo.Entry[] entries = new PropertyInfo.Entry[list.size()];
            for (int i = 0; i < entries.length; ++i) {
                Element e = (Element) list.get(i);
                Object value = e.getTextContent();
                // Only the exact value "true" makes a Location. If the spec is malformed, the
                // catch keeps the raw String, so replace would later write that property back
                // without url="true".
                if ("true".equals(e.getAttribute("url"))) {
                    try {
                        // A plain spec is resolved against this file's url; for example,
                        // "xsl/a.xsl" against file:/c/docbook.xml gives file:/c/xsl/a.xsl.
                        value = new Location((String) value, url);
                    } catch (MalformedURLException ignored) {}
                }
                entries[i] = new PropertyInfo.Entry(e.getAttribute("name"), value);
            }
            return new PropertyInfo(entries);
        }
        // Matching elements whose name is neither command nor property give null, the same as
        // none.
        return null;
    }

    public void remove(String elementName)
    {
        for (Node n : children(elementName)) {
            root().removeChild(n);
        }
    }

    /**
     * Replaces the properties by those of info.
     */
    public void replace(PropertyInfo info)
    {
        // New property elements are appended at the end of the root, so properties move after the
        // other parts. A Location gets url="true" and its spec text, so get rebuilds it on the
        // next load.
        remove("property");
        PropertyInfo.Entry[] entries = info.getEntries();
        for (int i = 0; i < entries.length; ++i) {
            Element e = document.createElementNS(NS, "property");
            e.setAttribute("name", entries[i].getName());
            if (entries[i].getValue() instanceof Location) {
                e.setAttribute("url", "true");
            }
            e.setTextContent(entries[i].getValue().toString());
            root().appendChild(e);
        }
    }

    /**
     * Writes this configuration to its file.
     */
    public void save() throws IOException
    {
        try {
            // url.toURI throws URISyntaxException, and new File(URI) throws
            // IllegalArgumentException for a non-file URI; both are reported as "not a file".
            File file = new File(url.toURI());
            // Creates the missing folders, for example the custom folder, before writing; if that
            // fails, the error comes from transform.
            file.getParentFile().mkdirs();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The indentation is generated here because the constructor removed the blank text
            // from the root.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(document), new StreamResult(file));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException(url + ": not a file", e);
        } catch (Exception e) {
            throw new IOException(MiscUtil.reason(e), e);
        }
    }

    private Element root()
    {
        return document.getDocumentElement();
    }

    /**
     * Children of the root: the elements named elementName in the configuration namespace, or
     * all if elementName is null.
     */
    private ArrayList<Node> children(String elementName)
    {
        ArrayList<Node> list = new ArrayList<Node>();
        for (Node n = root().getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null elementName matches every node, including text and comments, which the
            // constructor relies on to strip whitespace.
            if (elementName == null || (n.getNodeType() == Node.ELEMENT_NODE &&
                elementName.equals(n.getLocalName()) && NS.equals(n.getNamespaceURI()))) {
                list.add(n);
            }
        }
        return list;
    }
}
