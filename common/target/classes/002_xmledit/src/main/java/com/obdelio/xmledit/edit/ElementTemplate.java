package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * An XML fragment that provides a way to quickly create a new element having
 * some characteristics.
 *
 * @see ElementTemplates
 */

public final class ElementTemplate {
    /**
     * Value of <code>selectable</code> when an element template cannot be
     * selected.
     */
    public static final int NOT_SELECTABLE = 0;

    /**
     * Value that means: element template can be selected by the user.
     */
    public static final int SELECTABLE = 1;

    /**
     * Value that means: this element template overrides the creation of
     * elements having the same name.
     */
    public static final int OVERRIDE_ELEMENT = 2;

    String title;
    Element template;
    XPath parentXPath;
    byte selectable;
    Element expandedTemplate;

    /**
     * Creates an element template.
     * @param title title of this elementTemplate.
     * @param template defines this elementTemplate's name, namespace,
     * attributes, descendants. Must not be null.
     * @param parentXPath if not null, indicates where this element
     * template could be inserted.
     */
    public ElementTemplate(String title, Element template, XPath parentXPath,
                           int selectable) {
        this.title = title;
        this.template = template;
        this.parentXPath = parentXPath;
        // Stored as a byte, which holds the constants 0 to 2.
        this.selectable = (byte) selectable;
        this.expandedTemplate = null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Template node.
     */
    public Element getElement() {
        return template;
    }

    /**
     * Template node's element name.
     */
    public Name getElementName() {
        return template.getName();
    }

    /**
     * Returns a copy of template node with some of its properties removed.
     */
    public Element copyElement() {
        // Copies the unexpanded template, so template attributes inside it stay as they are.
        Element copy = (Element) template.copy();
        copy.removeProperties(7);
        return copy;
    }

    public Element getElement(ElementTemplates templates) {
        // The expansion is computed once and cached. Later changes to templates are not seen until
        // ElementTemplates.clearExpandedTemplates resets it.
        if (expandedTemplate == null) {
            expandedTemplate = templates.expandElement(template);
        }
        return expandedTemplate;
    }

    public Element copyElement(ElementTemplates templates) {
        // Callers always get a copy, never the cached expansion itself. The same properties are
        // stripped as in copyElement().
        Element copy = (Element) getElement(templates).copy();
        copy.removeProperties(7);
        return copy;
    }

    public XPath getParentXPath() {
        return parentXPath;
    }

    public int getSelectable() {
        return selectable;
    }
}
