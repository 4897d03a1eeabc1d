/*
 * Base for element editors: it holds a document type, with a ClipboardSupport and a Trimmer
 * derived from it, and creates new elements to be inserted under a parent. An element comes either
 * straight from its element type or from the ElementTemplates in the parent document's
 * ELEMENT_TEMPLATES property. A fitting override template is copied in place of the instance; for
 * a plain instance, each descendant is checked the same way, and the result is trimmed if anything
 * was replaced. Parent XPaths are matched by walking steps up the parent chain, continuing at the
 * insertion parent once a detached new subtree runs out of parents.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Path;
import com.obdelio.xmledit.doc.Step;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Element editor: Base class for editors supporting the edit of elements.
 *
 * @see ClipboardSupport
 */
public abstract class Editor {
    /**
     * Prohibited.
     */
    public static final int NO = 0;

    /**
     * Allowed.
     */
    public static final int YES = 1;

    /**
     * Allowed, including text.
     */
    public static final int YES_INCLUDING_TEXT = 2;

    /**
     * Never null after construction. setDocumentType replaces it together with clipboardSupport
     * and trimmer, so all three agree on one type.
     */
    protected DocumentType documentType;
    protected ClipboardSupport clipboardSupport;
    protected Trimmer trimmer;
    /**
     * Passed to every ElementType.createInstance call this editor makes.
     */
    protected int createInstanceOptions =
        DocumentUtil.DEFAULT_CREATE_INSTANCE_OPTIONS;

    protected Editor(DocumentType docType) {
        setDocumentType(docType);
    }

    public void setDocumentType(DocumentType docType) {
        if (docType == null) {
            docType = UnconstrainedDocumentType.INSTANCE;
        }
        this.documentType = docType;

        clipboardSupport = new ClipboardSupport(docType);
        trimmer = new Trimmer(docType);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public ClipboardSupport getClipboardSupport() {
        return clipboardSupport;
    }

    /**
     * Updates the options used when creating an instance of an element type. By
     * default:
     * <br><code>createInstanceOptions</code>=<code>DEFAULT_CREATE_INSTANCE_OPTIONS</code>.
     */
    public void setCreateInstanceOptions(int createInstanceOptions) {
        this.createInstanceOptions = createInstanceOptions;
    }

    public int getCreateInstanceOptions() {
        return createInstanceOptions;
    }

    /**
     * Applies XMLUtil.filterText, then compresses white space only when the text contains a
     * newline, a target is given, and the receiving element does not preserve space. The receiving
     * element is a text node's parent or the element itself; other node types are never
     * compressed. Example: "a\nb" going into a text node of a non-preserving element is
     * compressed.
     */
    protected static final String filterText(String text, Node targetNode) {
        String filteredText = XMLUtil.filterText(text);

        if (filteredText.indexOf('\n') >= 0 && targetNode != null) {
            // If does not preserve space, all \n must be replaced by \s.

            Element space = null;

            switch (targetNode.getNodeType()) {
            case Node.TEXT:
                space = targetNode.getParentElement();
                break;

            case Node.ELEMENT:
                space = (Element) targetNode;
                break;

            default:
                break;
            }

            if (space != null && !DocumentTypeUtil.hasPreserveSpace(space)) {
                filteredText = XMLUtil.compressWhiteSpace(filteredText);
            }
        }

        return filteredText;
    }

    /**
     * Creates a copy of the expanded element template, to be inserted in
     * <code>parent</code>. Does not search for a template override. The
     * resulting element is trimmed.
     *
     * @param parent not null.
     */
    protected Element createInstance(Element parent, ElementType parentType,
                                     Field field, ElementTemplate elementTemplate) {

        // An unknown child type falls back to the unconstrained type, so the trimmer always has a
        // type to work with.
        ElementType elementType =
            parentType.getChildElementType(field, elementTemplate.getElementName());
        if (elementType == null) {
            elementType = UnconstrainedElementType.INSTANCE;
        }

        // parent must belong to a document, because the templates are read from that document's
        // properties.
        return copyTemplate(elementTemplate, elementType, parent,
                            getElementTemplates(parent));
    }

    /**
     * Copies the expanded template, which is built once and cached on the template, then trims the
     * copy for elementType within parent.
     */
    private Element copyTemplate(ElementTemplate elementTemplate,
                                 ElementType elementType,
                                 Element parent, ElementTemplates templates) {

        Element element = elementTemplate.copyElement(templates);

        trimmer.trim(element, elementType, parent);
        return element;
    }

    /**
     * Returns null when the document has no ELEMENT_TEMPLATES property.
     */
    private static final ElementTemplates getElementTemplates(Element element) {
        return (ElementTemplates)
            element.getDocument().getProperty("ELEMENT_TEMPLATES");
    }

    /**
     * Creates an element instance having the specified name, to be inserted
     * in <code>parent</code> at the position described by <code>field</code>.
     *
     * @param parent not null.
     */
    protected Element createInstance(Element parent, ElementType parentType,
                                     Field field, Name elementName) {
        ElementType elementType =
            parentType.getChildElementType(field, elementName);
        if (elementType == null) {
            elementType = UnconstrainedElementType.INSTANCE;
        }

        return createInstance(parent, elementType, elementName);
    }

    /**
     * Creates an element instance having the specified name. When the
     * document has {@link ElementTemplates}, a matching template override
     * is used instead, and descendants of the created instance may be
     * replaced by template overrides.
     *
     * @param parent not null.
     *
     * @param elementType type of result.
     */
    protected Element createInstance(Element parent,
                                     ElementType elementType,
                                     Name elementName) {
        // Three outcomes: with no templates, a plain instance is returned. With a matching
        // override, a trimmed copy of it is returned. Otherwise a plain instance is returned, with
        // parent acting as top for XPath matching as its descendants are checked for overrides.
        ElementTemplates templates = getElementTemplates(parent);
        if (templates == null) {
            return elementType.createInstance(elementName, createInstanceOptions);
        }

        ElementTemplate override =
            getOverride(elementType, elementName, parent, parent, templates);
        if (override != null) {
            return copyTemplate(override, elementType, parent, templates);
        }

        Element instance =
            elementType.createInstance(elementName, createInstanceOptions);

        processInstance(instance, elementType, parent, templates);

        return instance;
    }

    /**
     * Scratch structure for getStructure calls where only the boolean result is used; its contents
     * are never read, and all calls share it.
     */
    private static Structure notUsed = new Structure();
    
    /**
     * Returns null when the name has no override list or the type is null or unconstrained. The
     * first pass returns the first template whose parent XPath is absent or matches and whose
     * expanded element fits elementType's structure. If none fits but some XPath-matching
     * candidate carries xsi:type, the second pass returns the first such candidate, whether or not
     * it fits.
     */
    private static final ElementTemplate getOverride(ElementType elementType,
                                                     Name elementName,
                                                     Element parent, Element top,
                                                     ElementTemplates templates) {
        ElementTemplate[] list = templates.getOverride(elementName);
        if (list == null) {
            return null;
        }

        if (elementType == null || elementType instanceof UnconstrainedElementType) {
            return null;
        }

        boolean hasXsiType = false;

        for (int i = 0; i < list.length; ++i) {
            ElementTemplate template = list[i];

            XPath xpath = template.getParentXPath();
            if (xpath != null && !match(xpath, parent, top)) {
                continue;
            }

            Element element = template.getElement(templates);

            if (elementType.getStructure(element, true, notUsed)) {
                // Element compatible with elementType.
                return template;
            }

            if (!hasXsiType) {
                hasXsiType = element.hasAttribute(Name.XSI_TYPE);
            }
        }

        if (hasXsiType) {
            for (int i = 0; i < list.length; ++i) {
                ElementTemplate template = list[i];

                XPath xpath = template.getParentXPath();
                if (xpath != null && !match(xpath, parent, top)) {
                    continue;
                }

                Element element = template.getElement(templates);

                if (element.hasAttribute(Name.XSI_TYPE)) {
                    return template;
                }
            }
        }

        return null;
    }

    private void processInstance(Element element,
                                 ElementType elementType,
                                 Element top, ElementTemplates templates) {
        // The trimmer runs only when a descendant was replaced; otherwise the instance is kept as
        // created.
        if (processInstance1(element, elementType, top, templates)) {
            // Some descendants have been replaced by template overrides.
            trimmer.trim(element, elementType, top);
        }
    }

    /**
     * If element does not fit elementType's structure, its children are not examined and false is
     * returned.
     */
    private static final boolean processInstance1(
        Element element, ElementType elementType, Element top,
        ElementTemplates templates) {

        Structure structure = new Structure();
        boolean result = elementType.getStructure(element, true, structure);
        if (!result) {
            return false;
        }

        boolean trim = false;

        // i counts every child node, text included, because structure.childNodeItems is read by
        // child position.
        int i = 0;
        Node child = element.getFirstChild();
        while (child != null) {
            // The next sibling is taken first because processInstance2 may replace child in
            // element.
            Node next = child.getNextSibling();

            if (child instanceof Element) {
                Element childElem = (Element) child;

                ElementType childType = elementType.getChildElementType(
                    (Field) structure.childNodeItems[i], childElem.getName());
                if (childType == null) {
                    childType = UnconstrainedElementType.INSTANCE;
                }

                if (processInstance2(childElem, childType, element,
                                     top, templates)) {
                    trim = true;
                }
            }

            child = next;
            ++i;
        }

        return trim;
    }

    /**
     * An override replaces the whole element and its copy is not searched further; without an
     * override, the search continues into the element's children.
     */
    private static final boolean processInstance2(
        Element element, ElementType elementType,
        Element parent, Element top, ElementTemplates templates) {
        
        ElementTemplate override =
            getOverride(elementType, element.getName(), parent, top, templates);
        if (override != null) {
            Element override2 = override.copyElement(templates);
            parent.replaceChild(element, override2);
            return true;
        }

        return processInstance1(element, elementType, top, templates);
    }

    /**
     * When parent is top, it sits in the document and the XPath's own match is used. Deeper inside
     * a new instance, the parent chain ends in the detached subtree, so each path is matched step
     * by step, jumping to top when the chain runs out. Any one matching path is enough.
     */
    private static final boolean match(XPath xpath, Element parent, Element top) {

        if (parent == top) {
            return xpath.match(parent);
        }

        Path[] paths = xpath.getPaths();
        for (int i = 0; i < paths.length; ++i) {
            if (match(paths[i], parent, top)) {
                return true;
            }
        }

        return false;
    }

    private static final boolean match(Path path, Element parent, Element top) {
        Step[] steps = path.getSteps();
        return match(steps, steps.length, path.isAbsolute(), parent, top);
    }

    /**
     * Steps are checked from last to first, starting at node. Example: name-test steps B then C,
     * both with axis 2; node is a parentless element C and top is B. C matches node, its parent is
     * null so node becomes top, and B matches top, so a relative path matches.
     */
    private static final boolean match(Step[] steps, int numSteps,
                                       boolean isAbsolute, Node node, Element top) {

        for (int i = numSteps-1; i >= 0; --i) {
            Step step = steps[i];

            switch (step.getAxis()) {
            // Tests node and keeps it for the next step.
            case 0:
                if (node == null || !match(step, node)) {
                    return false;
                }
                // node is preserved.
                continue;

            // Tests node, then moves to its parent. top can be used only once, because it is set
            // to null after the jump.
            case 2:
                if (node == null || !match(step, node)) {
                    return false;
                }

                node = node.getParent();
                if (node == null && top != null) {
                    // Continue from top once the detached nodes are exhausted.
                    node = top;
                    top = null;
                }
                continue;

            // Tests node, then tries the earlier steps from node itself and from each ancestor in
            // turn; that search ends the whole match.
            case 1:
                if (node == null || !match(step, node)) {
                    return false;
                }
                // Try the remaining steps from each ancestor in turn.
                while (node != null && !match(steps, i, isAbsolute, node, top)) {
                    node = node.getParent();
                    if (node == null && top != null) {
                        node = top;
                        top = null;
                    }
                }
                return (node != null);
                
            case 3:
                return false;
                
            default:
                throw new RuntimeException("unknown Step axis " + step.getAxis());
            }
        }

        // A relative path succeeds once all steps pass; an absolute path must also end on the
        // Document node.
        if (!isAbsolute) {
            return true;
        }

        if (node == null || !(node instanceof Document)) {
            // Not satisfied.
            return false;
            
        } else {
            return true;
        }
    }

    /**
     * Tests 0 and 1 accept any node. Tests 2 and 3 accept only elements whose Name or Namespace is
     * the same object as the tested one, since both compare by reference.
     */
    private static final boolean match(Step step, Node node) {
        switch (step.getTest()) {
        case 0:
        case 1:
            return true;

        case 2:
            if (!(node instanceof Element)) {
                return false;
            } else {
                Name name1 = ((Element) node).getName();
                Name name2 = step.getTestedName();
                return (name1 == name2);
            }
            
        case 3:
            if (!(node instanceof Element)) {
                return false;
            } else {
                Namespace ns1 = ((Element) node).getNamespace();
                Namespace ns2 = step.getTestedNamespace();
                return (ns1 == ns2);
            }
            
        default:
            throw new RuntimeException("unknown Step test " + step.getTest());
        }
    }
}
