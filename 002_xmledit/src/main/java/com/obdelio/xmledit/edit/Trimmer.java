/*
 * Trims whitespace in an element subtree as the document type directs. Attribute values are
 * normalized by their declared data types, and text children are removed, compressed, normalized
 * or edge-trimmed depending on the element's content type and on xml:space. The trim methods seed
 * a stack with a pseudo-entry that holds the root's type and its inherited preserve flag.
 * Traversal.traverse then calls enterElement and leaveElement for each element, and these push and
 * pop one ElementInfo each. The stack, the Structure buffer and the guessed array are shared
 * across all elements and calls of one Trimmer.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.Enumeration;
import java.util.Stack;

public class Trimmer
    extends Traversal.HandlerBase
{
    /**
     * Never null: setDocumentType replaces null with UnconstrainedDocumentType.INSTANCE, so
     * lookups need no null checks.
     */
    private DocumentType documentType;

    public Trimmer(DocumentType documentType)
    {
        setDocumentType(documentType);
    }

    public void setDocumentType(DocumentType documentType)
    {
        if (documentType == null) {
            documentType = UnconstrainedDocumentType.INSTANCE;
        }

        this.documentType = documentType;
    }

    public DocumentType getDocumentType()
    {
        return documentType;
    }

    public void trim(Document document)
    {
        trim(document.getRootElement());
    }

    /**
     * An unknown root type falls back to UnconstrainedElementType, and the root's real parent, if
     * any, supplies the inherited xml:space value.
     */
    public void trim(Element rootElement)
    {
        ElementType elementType = documentType.getElementType(rootElement);
	if (elementType == null) {
	    elementType = UnconstrainedElementType.INSTANCE;
	}

        trim(rootElement, elementType, rootElement.getParentElement());
    }

    public void trim(Element rootElement,
                     ElementType rootElementType, Element rootElementParent)
    {
        // The pseudo-entry has a null element, and pushElementInfo uses that to take the root's
        // type from childElementTypes[0]. Its null elementType also makes the root count as a
        // child whose edge spaces are trimmed in enterElement.
        ElementInfo rootElementInfo = new ElementInfo(null);
        rootElementInfo.elementType = null;
        rootElementInfo.nameToAttributeType = null;
        rootElementInfo.childElementTypes = new ElementType[] {rootElementType};

        if (rootElementParent == null) {
            rootElementInfo.hasPreserveSpace = false;
        } else {
            // The lookup is made on the parent, so an xml:space set on an ancestor reaches the
            // root. Surrounding whitespace is ignored, and a null value means no preserve.
            String xmlSpace = documentType.lookupElementAttribute(
                rootElementParent, Name.XML_SPACE,
                PreserveSpaceDefaultValue.INSTANCE);
            rootElementInfo.hasPreserveSpace =
                (xmlSpace == null ? false : xmlSpace.trim().equals("preserve"));
        }

        stack.push(rootElementInfo);

        // On any failure the stack is emptied before rethrowing, so a later trim call starts with
        // only its own pseudo-entry at the bottom.
        try {
            Traversal.traverse(rootElement, this);
        } catch (Throwable th) {
            while (!stack.empty()) {
                stack.pop();
            }

            throw th;
        }

        // After a normal run only the pseudo-entry should remain, because enterElement and
        // leaveElement are paired. It is popped here.
        while (!stack.empty()) {
            stack.pop();
        }
    }

    /**
     * Called once per element before its children, so the parent entry is already on the stack and
     * each child sees its parent's preserve flag and child types. Attributes are done first, then
     * text by content type, then an empty placeholder Text may be added.
     */
    public Object enterElement(Element element)
    {
        ElementInfo elementInfo = pushElementInfo(element);

        // Normalize attribute values.

        for (Enumeration e = elementInfo.nameToAttributeType.keys();
             e.hasMoreElements();)
        {
            // Only attributes that appear in the element's structure are in the map, and each maps
            // to a non-null type because init substitutes UnconstrainedAttributeType.
            Name attrName = (Name) e.nextElement();

            String attrValue = element.getAttribute(attrName);
            String normalized = ((AttributeType) elementInfo.nameToAttributeType.
                                 get(attrName)).getAttributeDataType().
                                 normalizeWhiteSpace(attrValue);

            // The identity test skips equals when the normalizer returned the same string, and the
            // attribute is written only when its value changed.
            if (normalized != attrValue && !normalized.equals(attrValue)) {
                element.putAttribute(attrName, normalized);
            }
        }

        // The map is used only for the attribute pass, so it is dropped to free it while the entry
        // stays on the stack for the children.
        elementInfo.nameToAttributeType = null;

        // The shared one-slot array is an out-parameter: it comes back true when the content type
        // was guessed from the children, not declared.
        boolean guessedContentType[] = guessed;
	int contentType = elementInfo.getElementContentType(guessedContentType);

        switch (contentType) {
        case 0:
        case 2: {
            // With a declared type, whitespace is handled even under xml:space="preserve". Only a
            // guessed type together with preserve leaves the text alone.
            if (!guessedContentType[0] || !elementInfo.hasPreserveSpace) {
                // The element counts as empty if every character of every Text child is CR, LF,
                // tab or space, or if it has no text. For example, children "\n  " and "\t" give
                // empty, and all of them are removed below.
                boolean elementIsEmpty = true;

                for (Node child = element.getFirstChild(); child != null;
                     child = child.getNextSibling())
                {
                    if (child.getNodeType() == Node.TEXT) {
                        Text text = (Text) child;

                        int len = text.getTextLength();
                        if (len > 0) {
                            char[] str = text.getTextChars();
                            for (int i = 0; i < len; ++i) {
                                switch (str[i]) {
                                case '\r':
                                case '\n':
                                case '\t':
                                case ' ':
                                    break;
                                default:
                                    elementIsEmpty = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (elementIsEmpty) {
                    Node nextChild;

                    for (Node child = element.getFirstChild(); child != null;
                         child = nextChild)
                    {
                        // The next sibling is read before removeChild, so the walk does not rely
                        // on the links of the node just removed.
                        nextChild = child.getNextSibling();

                        if (child.getNodeType() == Node.TEXT) {
                            element.removeChild(child);
                        }
                    }
                } else {
                    // Compress whitespace.

                    for (Node child = element.getFirstChild(); child != null;
                         child = child.getNextSibling())
                    {
                        if (child.getNodeType() == Node.TEXT) {
                            Text text = (Text) child;
                            String data = text.getText();
                            String compressed = XMLUtil.compressWhiteSpace(data);
                            if (!compressed.equals(data)) {
                                text.setText(compressed);
                            }
                        }
                    }
                }
            }
            break;
        }

        // Text is normalized only when exactly one Text child exists. Zero Text children leave
        // nothing to do, and a second one resets text to null and stops the scan.
        case 1: {
            if (!elementInfo.hasPreserveSpace) {
                // Normalize only when there is a single Text node.

                Text text = null;
                Node child = element.getFirstChild();

                while (child != null) {
                    if (child.getNodeType() == Node.TEXT) {
                        if (text != null) {
                            text = null;
                            break;
                        }

                        text = (Text) child;
                    }

                    child = child.getNextSibling();
                }

                if (text != null) {
                    String data = text.getText();
                    // The element's own data type does the normalizing, so the result follows that
                    // type's whitespace rule.
                    String normalized = elementInfo.elementType.
                        getElementDataType().normalizeWhiteSpace(data);

                    if (normalized != data && !normalized.equals(data)) {
                        text.setText(normalized);
                    }
                }
            }
            break;
        }

        case 3:
        case 4:
        case 5: {
            // Every Text child is compressed first, so a run of whitespace at either end becomes
            // at most one space before the edge trim below.
            if (!elementInfo.hasPreserveSpace) {
                for (Node child = element.getFirstChild(); child != null;
                     child = child.getNextSibling())
                {
                    if (child.getNodeType() == Node.TEXT) {
                        Text text = (Text) child;
                        String data = text.getText();
                        String compressed = XMLUtil.compressWhiteSpace(data);
                        if (!compressed.equals(data)) {
                            text.setText(compressed);
                        }
                    }
                }

                // The current entry is at the top, so size - 2 is the parent. It always exists
                // because the pseudo-entry lies beneath every element.
                ElementInfo parentElementInfo =
                    (ElementInfo) stack.elementAt(stack.size() - 2);

                // The edge trim runs only for the root (its parent is the pseudo-entry with a null
                // type) or when the parent's content type is 2.
                if (parentElementInfo.elementType == null ||
                    parentElementInfo.getElementContentType() == 2)
                {
                    Node firstContentChild = element.getFirstContentChild();

                    if (firstContentChild != null &&
                        firstContentChild.getNodeType() == Node.TEXT)
                    {
                        Text text = (Text) firstContentChild;
                        if (text.getTextLength() > 0 &&
                            text.getTextChar(0) == ' ')
                        {
                            // One leading space is deleted. For example, " a b " becomes "a b "
                            // here and "a b" after the trailing step.
                            text.deleteText(0, 1);

                            // A Text left empty is removed only when other content remains, so a
                            // sole empty Text child stays in place.
                            if (text.getTextLength() == 0 &&
                                element.getContentChildCount() > 1)
                            {
                                element.removeChild(text);
                            }
                        }
                    }

                    Node lastContentChild = element.getLastContentChild();

                    if (lastContentChild != null &&
                        lastContentChild.getNodeType() == Node.TEXT)
                    {
                        Text text = (Text) lastContentChild;
                        // pos is -1 for an empty Text, and the pos >= 0 test keeps getTextChar
                        // from reading outside the text.
                        int pos = text.getTextLength() - 1;
                        if (pos >= 0 && text.getTextChar(pos) == ' ') {
                            text.deleteText(pos, 1);

                            if (text.getTextLength() == 0 &&
                                element.getContentChildCount() > 1)
                            {
                                element.removeChild(text);
                            }
                        }
                    }
                }
            }
        }
        }

        // Once trimmed, an empty element with a declared, non-unconstrained type gets an empty
        // Text child for content types 4, 1 and 3. For type 5 it gets one only when
        // mayAddTextPlaceholder allows it.
        if (element.hasNoContent() &&
            !(elementInfo.elementType instanceof UnconstrainedElementType))
        {
            switch (contentType) {
            case 4:
            case 1:
            case 3:
                element.appendChild(new Text());
                break;

            case 5:
                if (elementInfo.mayAddTextPlaceholder) {
                    element.appendChild(new Text());
                }
                break;
            }
        }

        return null;
    }

    /**
     * Stack entry for one element being visited: its resolved type, its attribute types, the types
     * of its child elements and its whitespace flags.
     */
    private static final class ElementInfo
    {
        public Element element;

        public ElementType elementType;

        /**
         * Maps each attribute Name in the element's structure to its AttributeType. It is built by
         * init and set to null after the attribute pass in enterElement.
         */
        public LinearHashtable nameToAttributeType;
        /**
         * Holds one type per Field item, in structure order. pushElementInfo indexes it with the
         * child's position among element children.
         */
        public ElementType[] childElementTypes;

        public boolean hasPreserveSpace;
        /**
         * Computed only for content type 5, and false otherwise.
         */
        public boolean mayAddTextPlaceholder;

        public int getElementContentType()
        {
            return getElementContentType(null);
        }

        /**
         * A declared type wins unless it is null or unconstrained. In those cases the type is
         * guessed by EditUtil from the element's content, and the optional flag reports which path
         * was taken.
         */
        public int getElementContentType(boolean[] guessedContentType)
        {
            if (elementType != null && 
                !(elementType instanceof UnconstrainedElementType)) 
            {
                if (guessedContentType != null) {
                    guessedContentType[0] = false;
                }

                return elementType.getElementContentType();

            } else {
                if (guessedContentType != null) {
                    guessedContentType[0] = true;
                }

                return EditUtil.guessElementContentType(element);
            }
        }

        public ElementInfo(Element element)
        {
            this.element = element;
        }

        /**
         * Needs element and elementType to be set, and the structure must have just been filled by
         * getStructure for that element.
         */
        public void init(Structure structure)
        {
            final Name[] attributeNames = structure.attributeNames;
            final Field[] attributeFields = structure.attributeFields;
            final int nattributes = structure.attributeFieldCount;

            nameToAttributeType = new LinearHashtable();

            for (int i = 0; i < nattributes; ++i) {
                AttributeType attributeType =
                    elementType.getAttributeType(attributeFields[i],
                                                 attributeNames[i]);
                // Attributes with no declared type map to the unconstrained type, so the
                // normalization loop never meets a null type.
                if (attributeType == null) {
                    attributeType = UnconstrainedAttributeType.INSTANCE;
                }

                nameToAttributeType.put(attributeNames[i], attributeType);
            }

            Item[] childNodeItems = structure.childNodeItems;
            int nchildren = structure.childNodeItemCount;

            int n = 0;
            int i;

            // The first pass counts Field items to size the array exactly, and the second pass
            // fills it in the same order.
            for (i = 0; i < nchildren; ++i) {
                if (childNodeItems[i] instanceof Field) {
                    ++n;
                }
            }

            childElementTypes = new ElementType[n];
            n = 0;

            for (i = 0; i < nchildren; ++i) {
                if (childNodeItems[i] instanceof Field) {
                    // Item i matches the element's child i, so a Field item's child is cast to
                    // Element and used to resolve a type that may depend on the actual child.
                    Element nthChildElement = (Element) element.getChild(i);
                    ElementType elementType =
                        this.elementType.getChildElementType(
                            (Field) childNodeItems[i], nthChildElement);
                    if (elementType == null) {
                        elementType = UnconstrainedElementType.INSTANCE;
                    }

                    childElementTypes[n] = elementType;
                    ++n;
                }
            }
        }
    }

    /**
     * Holds ElementInfo entries from the pseudo-entry at the bottom down to the element being
     * visited, one per open element.
     */
    private Stack stack = new Stack();
    /**
     * A reusable buffer that getStructure fills and init reads before the next element overwrites
     * it.
     */
    private Structure structure = new Structure();
    private boolean guessed[] = new boolean[1];

    /**
     * Resolves the element's type from its parent's entry, builds its structure and attribute map,
     * settles xml:space and the placeholder flag, then pushes the entry.
     */
    private ElementInfo pushElementInfo(Element element)
    {
        ElementInfo parentElementInfo = (ElementInfo) stack.peek();

        ElementInfo elementInfo = new ElementInfo(element);
        if (parentElementInfo.element == null) {
            elementInfo.elementType = parentElementInfo.childElementTypes[0];
        } else {
            int pos = parentElementInfo.element.indexOfChildElement(element);
            elementInfo.elementType = parentElementInfo.childElementTypes[pos];
        }

        // When the element breaks its type's structure, the type is wrapped in
        // UncheckedElementType and getStructure is run again to refill the buffer, so trimming
        // still goes on.
        if (!elementInfo.elementType.getStructure(element, true, structure)) {
            // Ignore violations...
            elementInfo.elementType = new UncheckedElementType(
                elementInfo.elementType);
            elementInfo.elementType.getStructure(element, true, structure);
        }

        elementInfo.init(structure);

        // Precedence is the element's own attribute, then the declared default, then the parent's
        // flag. For example, with no attribute, no default and a preserving parent, the element
        // preserves.
        String xmlSpace = element.getSpaceAttribute();
        if (xmlSpace == null) {
            // Fall back to the declared default value, then to the parent.

            Data defaultValue = elementInfo.elementType.
                getAttributeDefaultValue(Name.XML_SPACE);
            if (defaultValue != null) {
                String space = defaultValue.formatData(element);
                elementInfo.hasPreserveSpace = space.equals("preserve");
            } else {
                elementInfo.hasPreserveSpace = parentElementInfo.hasPreserveSpace;
            }
        } else {
            elementInfo.hasPreserveSpace = xmlSpace.trim().equals("preserve");
        }

        if (elementInfo.elementType != null &&
            elementInfo.elementType.getElementContentType() == 5) 
        {
            // True when the element's attributes plus a single text item pass the type's structure
            // check, so adding an empty Text keeps the element valid.
            elementInfo.mayAddTextPlaceholder =
                elementInfo.elementType.checkElementStructure(
                    structure.attributeFields, structure.attributeFieldCount,
                    SINGLE_TEXT_ITEM, 1);
        }

        stack.push(elementInfo);
        return elementInfo;
    }

    /**
     * Pops the entry pushed for this element. This keeps the stack in step with the tree, so
     * stack.size() - 2 is always the parent.
     */
    public Object leaveElement(Element element)
    {
        stack.pop();
        return null;
    }

    /**
     * The candidate content used to test whether one empty Text child would be allowed.
     */
    private static final Item[] SINGLE_TEXT_ITEM = new Item[] { TextItem.INSTANCE };
}
