/*
 * Writes HTML documentation for a RELAX NG document type: an index page, a namespaces page and one
 * page per element field. initDocumentType must run first; it collects the reachable element
 * fields, sets preferred prefixes, and fills three identity maps keyed by field (labels, page file
 * names, parent lists) that every page generator reads. generateAll then reuses a single PageInfo,
 * filling it with one page at a time and saving it before the next page overwrites it.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentationGeneratorBase;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Generates the HTML documentation of a RELAX NG schema: an index page listing the elements, a
 * namespaces page and one page per element field (its attributes, content model, parents and
 * children).
 */
public final class DocumentationGenerator extends DocumentationGeneratorBase
{
    /**
     * Indexed by ElementField.contentType; two entries read mixed, so distinct content type codes
     * can share a label.
     */
    private static final String[] CONTENT_TYPES = {
        "empty", "data", "element only", "mixed", "mixed", "complex"
    };

    private DocumentTypeImpl documentType;
    private boolean annotated;

    /**
     * The element fields, sorted by label; their page names, labels and parents.
     */
    private ElementField[] fields;
    /**
     * Filled only for fields collected by initDocumentType, so a missing entry marks a field
     * without a page.
     */
    private IdentityHashMap pageNames = new IdentityHashMap();
    private IdentityHashMap labels = new IdentityHashMap();
    /**
     * Maps each collected field to the fields containing it, without the start field; an empty
     * list marks a root element.
     */
    private IdentityHashMap parents = new IdentityHashMap();

    /**
     * Whether to add annotations useful when the schema is used by the editor: the content type
     * of each element.
     */
    public void setAnnotated(boolean annotated)
    {
        this.annotated = annotated;
    }

    /**
     * dt must be a DocumentTypeImpl.
     */
    public void initDocumentType(DocumentType dt)
    {
        // The cast throws ClassCastException for any other DocumentType implementation.
        documentType = (DocumentTypeImpl) dt;

        // Every field reachable from the start field, breadth first.
        ElementField start = documentType.getStartField();
        ArrayList list = new ArrayList();
        list.add(start);
        // list grows while it is walked, so the loop ends once no new child appears; a field is
        // enqueued only the first time it gets a parent list, which stops cycles.
        for (int i = 0; i < list.size(); ++i) {
            ElementField field = (ElementField) list.get(i);
            for (int j = 0; j < field.childElementFields.length; ++j) {
                ElementField child = field.childElementFields[j];
                ArrayList p = (ArrayList) parents.get(child);
                if (p == null) {
                    parents.put(child, p = new ArrayList());
                    list.add(child);
                }
                // Containment by the start field is not recorded, so a field reached only from it
                // keeps an empty list and later shows as (root).
                if (field != start) {
                    p.add(field);
                }
            }
        }
        // Drops the leading start entry from the page list.
        list.remove(0);
        fields = (ElementField[]) list.toArray(new ElementField[list.size()]);

        // The prefixes of the schema, xsd for the datatypes, and the first target namespace
        // which has no prefix as the default namespace.
        PrefixEntry[] prefixes = documentType.getPreferredPrefixes();
        for (int i = 0; i < prefixes.length; ++i) {
            preferredPrefix.add(prefixes[i].namespace, prefixes[i].prefix);
        }
        preferredPrefix.add(Namespace.XSD, "xsd");
        // Runs before the sort, so first means first in breadth first order from the start field.
        Namespace[] namespaces = getTargetNamespaces();
        for (int i = 0; i < namespaces.length; ++i) {
            if (namespaces[i] != Namespace.NONE &&
                preferredPrefix.get(namespaces[i]) == null) {
                preferredPrefix.setDefaultNamespace(namespaces[i]);
                break;
            }
        }

        // Labels are computed only after the prefixes are set, because this generator is the
        // NamespaceToPrefixes used to format them; the sort then relies on these cached labels.
        for (int i = 0; i < fields.length; ++i) {
            labels.put(fields[i], fields[i].getFieldLabel(false, this));
        }
        Arrays.sort(fields, (a, b) -> label(a).compareTo(label(b)));

        HashMap counts = new HashMap();
        for (int i = 0; i < fields.length; ++i) {
            // Fields matching a name class have no single name and use the base element.
            Name name = fields[i].nameClass.getInstance();
            String base = (name == null) ? "element" : name.getLocalPart();
            // Counted without case, for file systems which ignore it.
            Integer count = (Integer) counts.get(base.toLowerCase());
            counts.put(base.toLowerCase(),
                       count = Integer.valueOf(count == null ? 1 : count.intValue()+1));
            // Counts follow label order; e.g. labels Title and title give Title.html then
            // title_2.html.
            pageNames.put(fields[i], (count.intValue() == 1 ? base : base + "_" + count) +
                          ".html");
        }
    }

    public DocumentType getDocumentType()
    {
        return documentType;
    }

    private String label(ElementField field)
    {
        return (String) labels.get(field);
    }

    public ElementType getElementType(String elementName)
    {
        // Linear search comparing elementName with the prefixed labels, so the caller must use the
        // same prefixes.
        for (int i = 0; i < fields.length; ++i) {
            if (label(fields[i]).equals(elementName)) {
                return fields[i];
            }
        }
        return null;
    }

    protected Namespace[] getTargetNamespaces()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < fields.length; ++i) {
            Name name = fields[i].nameClass.getInstance();
            // Only single-name fields contribute; each namespace is listed once, in order of first
            // appearance.
            if (name != null && !list.contains(name.getNamespace())) {
                list.add(name.getNamespace());
            }
        }
        return (Namespace[]) list.toArray(new Namespace[list.size()]);
    }

    // -----------------------------------------------------------------------

    public void generateAll(File directory) throws IOException
    {
        PageInfo info = new PageInfo();

        // Each generate call overwrites info, so it must be saved before the next one.
        generateIndexPage(info);
        savePage(info, directory);

        generateNamespacesPage(info);
        savePage(info, directory);

        for (int i = 0; i < fields.length; ++i) {
            generateElementPage(fields[i], info);
            savePage(info, directory);
        }
    }

    private void savePage(PageInfo info, File directory) throws IOException
    {
        // An existing file of the same name is overwritten; without a charset, the encoding from
        // FileUtil.defaultEncoding is used.
        Writer out = new OutputStreamWriter(
            new FileOutputStream(new File(directory, info.name)),
            (charset == null) ? FileUtil.defaultEncoding() : charset);
        try {
            out.write(info.html);
        } finally {
            // Closing in finally releases the file even when write fails.
            out.close();
        }
    }

    public void generateNamespacesPage(PageInfo info)
    {
        generateNamespacesPage(documentType.getPreferredPrefixes(), info);
    }

    public void generateIndexPage(PageInfo info)
    {
        StringBuffer buffer = new StringBuffer();
        startPage(indexPageTitle, false, buffer);

        buffer.append("<ul>\n");
        for (int i = 0; i < fields.length; ++i) {
            buffer.append("<li>");
            appendLink(fields[i], buffer);
            // Every collected field has a parent list, so the lookup is never null here; empty
            // means only the start field contains it.
            if (((ArrayList) parents.get(fields[i])).size() == 0) {
                buffer.append(" (root)");
            }
            buffer.append("</li>\n");
        }
        buffer.append("</ul>\n");

        appendPageEnd(false, true, buffer);

        info.html = buffer.toString();
        info.name = INDEX_PAGE_NAME;
        info.title = indexPageTitle;
    }

    public boolean generateElementPage(ElementType elementType, PageInfo info)
    {
        ElementField field = (ElementField) elementType;
        // Returns false for a field with no page, such as one this generator did not collect.
        if (pageNames.get(field) == null) {
            return false;
        }

        String title = "Element " + label(field);
        StringBuffer buffer = new StringBuffer();
        startPage(title, true, buffer);

        if (annotated) {
            buffer.append("<p>Content type: ");
            buffer.append(CONTENT_TYPES[field.contentType]);
            buffer.append("</p>\n");
        }

        // attributeIsRequired is read at the same index as attributeFields.
        if (field.attributeFields.length > 0) {
            buffer.append("<h2>Attributes</h2>\n<table border='1'>\n");
            buffer.append("<tr><th>Name</th><th>Type</th><th>Use</th>");
            buffer.append("<th>Default</th><th>Fixed</th></tr>\n");
            for (int i = 0; i < field.attributeFields.length; ++i) {
                AttributeField a = field.attributeFields[i];
                appendCells(new String[] {
                    a.getFieldLabel(true, this), a.dataType.getDataTypeLabel(this),
                    field.attributeIsRequired[i] ? "required" : "optional",
                    format(a.defaultValue), format(a.fixedValue)
                }, buffer);
            }
            buffer.append("</table>\n");
        }

        buffer.append("<h2>Content</h2>\n<p><code>");
        // Attributes are removed from the model since the table above already lists them.
        appendModel(ComplexDataType.withoutAttributeFields(field.pattern, field.builder),
                    null, buffer);
        buffer.append("</code></p>\n");

        // appendLinks sorts this stored parent list in place, so it stays sorted afterwards.
        appendLinks("Parents", (ArrayList) parents.get(field), buffer);
        // The children are copied because sorting an Arrays.asList view would reorder
        // childElementFields itself.
        appendLinks("Children",
                    new ArrayList(Arrays.asList(field.childElementFields)), buffer);

        appendPageEnd(true, true, buffer);

        info.html = buffer.toString();
        info.name = (String) pageNames.get(field);
        info.title = title;
        return true;
    }

    private void startPage(String title, boolean includesIndex,
                           StringBuffer buffer)
    {
        appendPageStart(buffer);
        buffer.append("<title>");
        // The title is escaped both in the title element and in the heading.
        XMLUtil.escapeXML(title, buffer);
        buffer.append("</title>\n");
        appendPageMiddle(includesIndex, true, buffer);
        buffer.append("<h1>");
        XMLUtil.escapeXML(title, buffer);
        buffer.append("</h1>\n");
    }

    private String format(Data data)
    {
        return (data == null) ? "" : data.formatData(this);
    }

    private static void appendCells(String[] cells, StringBuffer buffer)
    {
        buffer.append("<tr>");
        for (int i = 0; i < cells.length; ++i) {
            buffer.append("<td>");
            XMLUtil.escapeXML(cells[i], buffer);
            // The trailing no-break space keeps every cell non-empty, even for a missing default
            // or fixed value.
            buffer.append("&#160;</td>");
        }
        buffer.append("</tr>\n");
    }

    private void appendLink(ElementField field, StringBuffer buffer)
    {
        buffer.append("<a href='");
        buffer.append(pageNames.get(field));
        buffer.append("'>");
        XMLUtil.escapeXML(label(field), buffer);
        buffer.append("</a>");
    }

    private void appendLinks(String title, ArrayList list, StringBuffer buffer)
    {
        if (list.size() > 0) {
            buffer.append("<h2>").append(title).append("</h2>\n<p>");
            list.sort((a, b) -> label((ElementField) a).compareTo(label((ElementField) b)));
            for (int i = 0; i < list.size(); ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }
                appendLink((ElementField) list.get(i), buffer);
            }
            buffer.append("</p>\n");
        }
    }

    /**
     * Appends a content model in compact syntax, with links to the pages of the elements. The
     * operands of an operator are not parenthesized when they use the same operator.
     */
    private void appendModel(Pattern pattern, Class operator, StringBuffer buffer)
    {
        Occurrence occurrence = Occurrence.which(pattern);
        Pattern p = occurrence.pattern;

        if (p instanceof ElementField) {
            appendLink((ElementField) p, buffer);
        } else if (p instanceof BinaryPattern) {
            // An operand is bracketed when it has an occurrence suffix or uses a different
            // operator than its parent; the top call passes null, so a top-level binary pattern is
            // bracketed. E.g. group(a, group(b, choice(c, d))) gives (a, b, (c | d)).
            boolean parenthesized =
                (occurrence.occurrence != 0 || p.getClass() != operator);
            if (parenthesized) {
                buffer.append('(');
            }
            appendModel(((BinaryPattern) p).pattern1, p.getClass(), buffer);
            // The interleave operator is written pre-escaped as &amp; because this text is not
            // passed through escapeXML.
            buffer.append(p instanceof ChoicePattern ? " | " :
                          p instanceof GroupPattern ? ", " : " &amp; ");
            appendModel(((BinaryPattern) p).pattern2, p.getClass(), buffer);
            if (parenthesized) {
                buffer.append(')');
            }
        } else {
            StringBuffer text = new StringBuffer();
            // Other leaves are rendered in compact syntax by the pattern itself, with this as
            // prefix source, then escaped.
            p.toString(-1, this, text);
            XMLUtil.escapeXML(text.toString(), buffer);
        }

        if (occurrence.occurrence != 0) {
            // Codes 1, 2 and 3 pick ?, * and +; index 0 is never read because of the test above.
            buffer.append(" ?*+".charAt(occurrence.occurrence));
        }
    }
}
