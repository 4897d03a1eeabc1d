/*
 * Turns a run of sibling nodes into one clipboard string, and turns a clipboard string back into
 * detached nodes. toString makes two passes over the siblings: the first decides whether all of
 * them are Text, and the second writes elements, comments, processing instructions and text.
 * toNodes parses markup inside a wrapping element and falls back to a single text node.
 */
package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Converts nodes to and from the string put on the clipboard: plain text when only text is
 * copied, otherwise XML, each element declaring the namespaces it uses.
 */
public class ClipboardSupport
{
    /**
     * Used only to choose the namespace mode in toNodes: 0 for a DTD type, 1 otherwise, including
     * when it is null.
     */
    private DocumentType docType;

    public ClipboardSupport(DocumentType docType)
    {
        this.docType = docType;
    }

    /**
     * Returns the clipboard string of the sibling nodes <code>first</code> to
     * <code>last</code>.
     */
    public String toString(Node first, Node last)
    {
        // A single node other than Text, anywhere from first to last, makes every text node be
        // escaped as XML.
        boolean textOnly = true;
        for (Node n = first; n != null; n = n.getNextSibling()) {
            if (!(n instanceof Text))
                textOnly = false;
            if (n == last)
                break;
        }

        StringWriter out = new StringWriter();
        DocumentWriter writer = new DocumentWriter();
        for (Node n = first; n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                try {
                    writer.writeDocumentElement((Element) n, out);
                } catch (IOException cannotHappen) {
                    throw new RuntimeException(cannotHappen);
                }
            } else if (n instanceof Comment) {
                out.write("<!--" + ((Comment) n).getText() + "-->");
            } else if (n instanceof ProcessingInstruction) {
                ProcessingInstruction pi = (ProcessingInstruction) n;
                out.write("<?" + pi.getTarget() + " " + pi.getText() + "?>");
            } else if (textOnly) {
                out.write(((TextNode) n).getText());
            } else {
                // When text is mixed with markup, it is escaped so that the parse in toNodes reads
                // it back as text.
                out.write(XMLUtil.escapeXML(((TextNode) n).getText()));
            }
            if (n == last)
                break;
        }
        return out.toString();
    }

    /**
     * Returns the detached nodes of a clipboard string: the nodes of an XML string (which may
     * have several top-level elements), else a single text node.
     */
    public Node[] toNodes(String s)
    {
        String xml = s.trim();
        if (xml.startsWith("<?xml")) {
            int end = xml.indexOf("?>");
            // Drops the XML declaration; without its "?>" nothing remains, so the string is taken
            // as text.
            xml = (end < 0) ? "" : xml.substring(end+2);
        }

        if (xml.startsWith("<")) {
            DocumentLoader loader = new DocumentLoader();
            loader.setNamespaceMode((docType != null && docType.isDTD()) ? 0 : 1);
            try {
                // The wrapper root lets several top-level nodes parse as one document: "<a/>x<b/>"
                // gives the children a, x and b.
                byte[] bytes = ("<clipboard>" + xml + "</clipboard>").getBytes("UTF-8");
                Document doc = loader.load(new OpenEntity(new ByteArrayInputStream(bytes),
                                                          "clipboard", null));
                Node[] children = doc.getRootElement().getChildren();
                // The copies detach the children from the temporary document.
                for (int i = 0; i < children.length; ++i)
                    children[i] = children[i].copy();
                return children;
            } catch (IOException notXML) {
                // Taken as text.
            }
        }

        // Uses the untrimmed string, so surrounding white space is kept before filtering.
        return new Node[] { new Text(XMLUtil.filterText(s)) };
    }
}
