package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Element templates attached to a document. Also provides operations - {@link
 * #put(ElementTemplate) insert}, {@link #remove} - on
 * templates.
 *
 * @see ElementTemplate
 */
public final class ElementTemplates {
    private HashMap templates;
    // (elementName + title) -> ElementTemplate

    private ElementTemplateKey probe;

    private ElementTemplate[] templateList;
    private ElementTemplate[] selectableList;
    private IdentityHashMap override;
    // Name -> ElementTemplate[]

    public ElementTemplates() {
        templates = new HashMap();
        // probe is a reusable key for lookups and removals. It is never stored in the map.
        probe = new ElementTemplateKey(null, null);
    }

    /*
     * Inserts a template. A template resulting from an older {@link #put}
     * operation but having the same elementName and title will be replaced by
     * <code>template</code>.
     */
    public void put(ElementTemplate template) {
        // A new key is stored because probe changes on every lookup, and a key held by the map
        // must not change.
        ElementTemplateKey key = new ElementTemplateKey(template.template.getName(),
                                                        template.title);

        templates.put(key, template);
        uncompile();
    }

    /**
     * Removes a template. Does nothing if there is no such template.
     */
    public ElementTemplate remove(Name elementName, String title) {
        probe.name = elementName;
        probe.title = title;

        ElementTemplate template = (ElementTemplate) templates.remove(probe);
        if (template != null) {
            uncompile();
        }
        return template;
    }

    /**
     * Removes all templates whose title is <code>title</code>.
     *
     * @return true if templates are removed.
     */
    public boolean removeAll(String title) {
        boolean changed = false;

        Iterator iter = templates.values().iterator();
        while (iter.hasNext()) {
            ElementTemplate template = (ElementTemplate) iter.next();
            if (template.title.equals(title)) {
                changed = true;

                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iter.remove();
            }
        }

        if (changed) {
            uncompile();
        }
        return changed;
    }

    /**
     * Removes all templates.
     */
    public void removeAll() {
        templates.clear();
        uncompile();
    }

    /**
     * Drops the derived arrays. The next getAll, getAllSelectable or getOverride call rebuilds all
     * three in one compile. Cached expansions inside the templates are not reset here.
     */
    private void uncompile() {
        templateList = null;
        selectableList = null;
        override = null;
    }

    /**
     * Returns the ElementTemplate having the specified name and title or null
     * if there is no such template.
     */
    public ElementTemplate get(Name elementName, String title) {
        probe.name = elementName;
        probe.title = title;

        return (ElementTemplate) templates.get(probe);
    }

    /**
     * Number of element templates.
     */
    public int size() {
        return templates.size();
    }

    /**
     * Array of all elementTemplates in arbitrary order. Does not contain null
     * values.
     */
    public ElementTemplate[] getAll() {
        if (templateList == null) {
            compile();
        }

        return templateList;
    }

    /**
     * Array of all elementTemplates that can be selected in arbitrary order.
     * Does not contain null values.
     */
    public ElementTemplate[] getAllSelectable() {
        if (selectableList == null) {
            compile();
        }

        return selectableList;
    }

    public ElementTemplate[] getOverride(Name elementName) {
        if (override == null) {
            compile();
        }

        // Returns null when the name has no override. The returned array is the cached one and is
        // shared between callers.
        return (ElementTemplate[]) override.get(elementName);
    }

    /**
     * Order follows HashMap iteration, and that order decides which override getOverride tries
     * first. NOT_SELECTABLE templates appear only in templateList.
     */
    private void compile() {
        templateList = new ElementTemplate[templates.size()];

        int i = 0;

        ArrayList selectables = new ArrayList();
        // Keyed by Name identity, in line with ElementTemplateKey, which compares names with ==.
        override = new IdentityHashMap();

        Iterator iter = templates.values().iterator();
        while (iter.hasNext()) {
            ElementTemplate template = (ElementTemplate) iter.next();

            templateList[i++] = template;

            switch (template.selectable) {
            case ElementTemplate.SELECTABLE:
                selectables.add(template);
                break;

            case ElementTemplate.OVERRIDE_ELEMENT:
                Name elementName = template.template.getName();

                ElementTemplate[] list = (ElementTemplate[]) override.get(elementName);
                if (list == null) {
                    list = new ElementTemplate[] {template};
                } else {
                    // Each further override for the same name reallocates the array one slot
                    // longer. For example, the third override for a name produces a length-3
                    // array.
                    ElementTemplate[] array = new ElementTemplate[list.length + 1];
                    System.arraycopy(list, 0, array, 0, list.length);
                    array[list.length] = template;
                    list = array;
                }

                override.put(elementName, list);
                break;
            }
        }

        selectableList = new ElementTemplate[selectables.size()];
        selectables.toArray(selectableList);
    }

    /**
     * Returns a copy of <code>element</code> all descendant elements of which
     * having a template attribute have been replaced by a copy of the
     * referenced element template.
     * Template attributes not referencing a known element template are
     * removed.
     */
    public Element expandElement(Element element) {
        // Works on a copy. Only descendants are expanded, and the root's own template attribute is
        // left untouched.
        element = (Element) element.copy();

        Node child = element.getFirstChild();
        while (child != null) {
            // next is read before the recursive call because that call may replace child.
            Node next = child.getNextSibling();

            if (child instanceof Element) {
                doExpandElement((Element) child);
            }

            child = next;
        }

        return element;
    }

    private final void doExpandElement(Element elem) {
        String attr = elem.getAttribute(TEMPLATE_ATTRIBUTE);

        if (attr != null) {
            // The title is whitespace-collapsed before lookup, so "  Para   one " finds the
            // template titled "Para one". Only a template with the element's own name is
            // considered.
            String title = XMLUtil.collapseWhiteSpace(attr);

            ElementTemplate template = get(elem.getName(), title);

            if (template == null) {
                elem.removeAttribute(TEMPLATE_ATTRIBUTE);
            } else {
                // The unexpanded copy is put in place and its children are walked below, so
                // references nested in the referenced template are expanded too. The replacement's
                // own template attribute is not examined again.
                Element elem2 = template.copyElement();
                elem.getParent().replaceChild(elem, elem2);
                elem = elem2;
            }
        }

        Node child = elem.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();

            if (child instanceof Element) {
                doExpandElement((Element) child);
            }

            child = next;
        }
    }

    /**
     * Makes each template re-expand on its next getElement(templates) call, so changes to this set
     * become visible.
     */
    public void clearExpandedTemplates() {
        Iterator iter = templates.values().iterator();
        while (iter.hasNext()) {
            ElementTemplate elementTemplate = (ElementTemplate) iter.next();
            elementTemplate.expandedTemplate = null;
        }
    }

    /*
     * @see #put(ElementTemplate)
     * @see #remove(Name,String)
     * @see #get(Name,String)
     */
    private static final class ElementTemplateKey {
        public Name name;
        public String title;

        public ElementTemplateKey(Name name, String title) {
            this.name = name;
            this.title = title;
        }

        /**
         * Uses the identity hash of name so that it agrees with equals, which compares names with
         * ==.
         */
        public int hashCode() {
            return (System.identityHashCode(name) ^ title.hashCode());
        }

        public boolean equals(Object object) {
            if (object == null || !(object instanceof ElementTemplateKey)) {
                return false;

            } else {
                ElementTemplateKey key = (ElementTemplateKey) object;
                return (name == key.name && title.equals(key.title));
            }
        }
    }

    private static final Name TEMPLATE_ATTRIBUTE =
        Name.get(Namespace.CONFIGURATION, "template");
}
