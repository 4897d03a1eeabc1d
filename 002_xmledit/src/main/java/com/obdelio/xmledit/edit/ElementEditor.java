package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;

/**
 * Edits the children and the attributes of an element, the <i>edited element</i> (see
 * {@link #editElement}), as allowed by the document type.
 *
 * <p>A change is allowed when the edited element stays valid. When the edited element is not
 * valid, any node declared by its type may be added. Each change is a single batch of editing,
 * hence a single undoable action. Nodes inserted in the document must be detached.
 */
public class ElementEditor extends Editor
{
    private Element editedElement;
    private StructureInfo info;
    private ArrayList fieldList = new ArrayList();

    private static final Item[] NO_ITEMS = new Item[0];
    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

    public ElementEditor()
    {
        super(null);
    }

    // ------------------------------------------------------------------------
    // Edited element
    // ------------------------------------------------------------------------

    /**
     * Makes <code>element</code> the edited element; its structure is computed again.
     */
    public void editElement(Element element)
    {
        setEditedElement(element);
    }

    public void setEditedElement(Element element)
    {
        editedElement = element;
        info = null;
    }

    /**
     * Forgets the structure of the edited element, which has changed.
     */
    public void resetEditedElement()
    {
        info = null;
    }

    public Element getEditedElement()
    {
        return editedElement;
    }

    public StructureInfo getEditedElementStructureInfo()
    {
        if (info == null && editedElement != null)
            info = new StructureInfo(editedElement, documentType);
        return info;
    }

    public boolean canEditElement()
    {
        return editedElement != null && editedElement.isEditable();
    }

    // ------------------------------------------------------------------------
    // Structure checks
    // ------------------------------------------------------------------------

    /**
     * Tells whether the edited element stays valid when its children from <code>from</code>
     * (included) to <code>to</code> (excluded; null for the end) are replaced by
     * <code>with</code>. <code>from == to</code> means an insertion before <code>from</code>.
     * In an invalid element, anything is allowed but text in element-only content.
     */
    boolean check(Node from, Node to, Item[] with)
    {
        StructureInfo si = getEditedElementStructureInfo();
        if (!si.valid) {
            int contentType = si.elementType.getElementContentType();
            for (int j = 0; j < with.length; ++j) {
                if (with[j] == TextItem.INSTANCE)
                    return contentType != 0 && contentType != 2;
            }
            return true;
        }

        ArrayList items = new ArrayList();
        boolean inRange = false;
        int i = 0;
        for (Node child = editedElement.getFirstChild(); ; child = child.getNextSibling(), ++i) {
            if (child == from) {
                for (int j = 0; j < with.length; ++j) {
                    if (with[j] != null)
                        items.add(with[j]);
                }
                inRange = true;
            }
            if (child == to)
                inRange = false;
            if (child == null)
                break;
            if (!inRange && !ignorable(child))
                items.add(si.structure.childNodeItems[i]);
        }

        Structure s = si.structure;
        return si.elementType.checkStructure(s.attributeFields, s.attributeFieldCount,
            (Item[]) items.toArray(NO_ITEMS), items.size());
    }

    private static boolean ignorable(Node node)
    {
        switch (node.getNodeType()) {
        case Node.TEXT:
            return ((Text) node).isXMLSpace();
        case Node.ELEMENT:
            return false;
        default:
            return true;
        }
    }

    /**
     * Returns the items of nodes to be inserted in the edited element, or null if an element
     * has no field.
     */
    Item[] items(Node[] nodes)
    {
        Item[] items = new Item[nodes.length];
        for (int i = 0; i < nodes.length; ++i) {
            Node node = nodes[i];
            if (node instanceof Element) {
                items[i] = findField(((Element) node).getName());
                if (items[i] == null)
                    return null;
            } else if (!ignorable(node)) {
                items[i] = TextItem.INSTANCE;
            }
        }
        return items;
    }

    /**
     * Returns the first child element field of the edited element matching a name.
     */
    private Field findField(Name name)
    {
        ElementType type = getEditedElementStructureInfo().elementType;
        type.getChildElementFields(name, fieldList);
        if (fieldList.size() > 0)
            return (Field) fieldList.get(0);
        return findField(type.getChildElementFields(), name);
    }

    private static Field findField(Field[] fields, Name name)
    {
        for (int i = 0; i < fields.length; ++i) {
            Name fieldName = fields[i].getFieldName();
            NameClass nc = fields[i].getFieldNameClass();
            if (fieldName == name || (fieldName == null && nc != null && nc.containsName(name)))
                return fields[i];
        }
        return null;
    }

    /**
     * Tells whether the element type of a child created for this field and name accepts these
     * nodes as its content (partially).
     */
    boolean checkContent(Field field, Name name, Node[] nodes)
    {
        ElementType type =
            getEditedElementStructureInfo().elementType.getChildElementType(field, name);
        return type == null || type.getStructure(NO_ATTRIBUTES, 0, nodes, nodes.length,
                                                 true, new Structure());
    }

    /**
     * Fills <code>list</code> with the fields of the child elements which may replace the
     * children from <code>from</code> to <code>to</code> (see {@link #check}), with the
     * optional items <code>before</code> and <code>after</code> around them.
     *
     * @param content if not null, the content of the created element
     */
    int canReplace(Node from, Node to, Item before, Item after, Node[] content,
                           ArrayList list)
    {
        if (list == null)
            list = new ArrayList();
        list.clear();
        if (!canEditElement() || !editable(from, to))
            return NO;

        Field[] fields = getEditedElementStructureInfo().elementType.getChildElementFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (check(from, to, new Item[] { before, field, after }) &&
                (content == null || field.getFieldName() == null ||
                 checkContent(field, field.getFieldName(), content))) {
                list.add(field);
            }
        }

        if (check(from, to, new Item[] { before, TextItem.INSTANCE, after }))
            return YES_INCLUDING_TEXT;
        return list.isEmpty() ? NO : YES;
    }

    /**
     * Tells whether the children from <code>from</code> to <code>to</code> (excluded) may be
     * removed.
     */
    private static boolean editable(Node from, Node to)
    {
        for (Node n = from; n != to && n != null; n = n.getNextSibling()) {
            if (!n.isEditable())
                return false;
        }
        return true;
    }

    private static Node next(Node last)
    {
        return last.getNextSibling();
    }

    // ------------------------------------------------------------------------
    // Insertion
    // ------------------------------------------------------------------------

    /**
     * Tells whether something may be inserted at this position of a text child of the edited
     * element.
     */
    public boolean canInsert(TextNode text, int offset)
    {
        return canInsert(text, offset, (ArrayList) null) != NO;
    }

    /**
     * Tells whether something may be inserted before a child of the edited element (null: at
     * the end).
     */
    public boolean canInsert(Node before)
    {
        return canInsert(before, (ArrayList) null) != NO;
    }

    /**
     * Fills <code>list</code> with the fields of the elements which may be inserted at this
     * position of a text child of the edited element, splitting it when needed.
     *
     * @return {@link #NO}, {@link #YES} or {@link #YES_INCLUDING_TEXT} if text may be inserted
     * too
     */
    public int canInsert(TextNode text, int offset, ArrayList list)
    {
        if (text.getParent() != editedElement) {
            if (list != null)
                list.clear();
            return NO;
        }
        if (split(text, offset))
            return canReplace(text, next(text), TextItem.INSTANCE, TextItem.INSTANCE, null,
                              list);
        Node before = (offset == 0) ? text : next(text);
        return canReplace(before, before, null, null, null, list);
    }

    /**
     * Like {@link #canInsert(TextNode, int, ArrayList)} for a position before a child of the
     * edited element (null: at the end).
     */
    public int canInsert(Node before, ArrayList list)
    {
        return canReplace(before, before, null, null, null, list);
    }

    /**
     * Tells whether a node may be inserted before a child of the edited element.
     */
    public boolean canInsert(Node before, Node node)
    {
        return canInsert(before, new Node[] { node });
    }

    public boolean canInsert(Node before, Node[] nodes)
    {
        Item[] items = canEditElement() ? items(nodes) : null;
        return items != null && check(before, before, items);
    }

    public boolean canInsert(TextNode text, int offset, Node node)
    {
        return canInsert(text, offset, new Node[] { node });
    }

    public boolean canInsert(TextNode text, int offset, Node[] nodes)
    {
        if (text.getParent() != editedElement)
            return false;
        if (!split(text, offset)) {
            Node before = (offset == 0) ? text : next(text);
            return canInsert(before, nodes);
        }

        Item[] items = canEditElement() ? items(nodes) : null;
        if (items == null)
            return false;
        Item[] with = new Item[items.length + 2];
        with[0] = with[with.length-1] = TextItem.INSTANCE;
        System.arraycopy(items, 0, with, 1, items.length);
        return check(text, next(text), with);
    }

    private static boolean split(TextNode text, int offset)
    {
        return offset > 0 && offset < text.getTextLength() && text instanceof Text;
    }

    public Element insert(Node before, Field field, Name name)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, name);
        insert(before, element);
        return element;
    }

    public Element insert(Node before, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, template);
        insert(before, element);
        return element;
    }

    public void insert(Node before, Node node)
    {
        insert(before, new Node[] { node });
    }

    /**
     * Inserts detached nodes before a child of the edited element (null: at the end).
     */
    public void insert(Node before, Node[] nodes)
    {
        Element parent = editedElement;
        Document doc = begin(parent);
        for (int i = 0; i < nodes.length; ++i)
            parent.insertChild(before, nodes[i]);
        end(doc);
    }

    public Element insert(TextNode text, int offset, Field field, Name name)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, name);
        insert(text, offset, element);
        return element;
    }

    public Element insert(TextNode text, int offset, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, template);
        insert(text, offset, element);
        return element;
    }

    public void insert(TextNode text, int offset, Node node)
    {
        insert(text, offset, new Node[] { node });
    }

    /**
     * Inserts detached nodes at a position of a text child of the edited element, splitting it
     * when needed.
     */
    public void insert(TextNode text, int offset, Node[] nodes)
    {
        Element parent = editedElement;
        Document doc = begin(parent);
        Node before;
        if (split(text, offset)) {
            before = splitText((Text) text, offset);
        } else {
            before = (offset == 0) ? text : next(text);
        }
        for (int i = 0; i < nodes.length; ++i)
            parent.insertChild(before, nodes[i]);
        end(doc);
    }

    /**
     * Moves the characters following <code>offset</code> to a new text node inserted after
     * <code>text</code>, which is returned.
     */
    static Text splitText(Text text, int offset)
    {
        Text right = new Text(text.getText().substring(offset));
        if (right.getTextLength() > 0)
            text.deleteText(offset, right.getTextLength());
        text.getParent().insertChild(text.getNextSibling(), right);
        return right;
    }

    /**
     * Finds, starting from <code>node</code> and going up, the node before which an element
     * named <code>name</code> (text if null) may be inserted and makes its parent the edited
     * element.
     *
     * @param list receives the fields allowed there
     * @return null if there is none
     */
    public Node findInsertBefore(Node node, Name name, ArrayList list)
    {
        return findInsert(node, name, list, false);
    }

    /**
     * Like {@link #findInsertBefore} for an insertion after the returned node.
     */
    public Node findInsertAfter(Node node, Name name, ArrayList list)
    {
        return findInsert(node, name, list, true);
    }

    private Node findInsert(Node node, Name name, ArrayList list, boolean after)
    {
        for (; node.getParentElement() != null; node = node.getParentElement()) {
            editElement(node.getParentElement());
            int can = canInsert(after ? next(node) : node, list);
            if (name == null ? can == YES_INCLUDING_TEXT :
                findField((Field[]) list.toArray(new Field[list.size()]), name) != null)
                return node;
        }
        list.clear();
        return null;
    }

    // ------------------------------------------------------------------------
    // Deletion, copy
    // ------------------------------------------------------------------------

    /**
     * Tells whether the children of the edited element from <code>first</code> to
     * <code>last</code> may be deleted.
     */
    public boolean canDelete(Node first, Node last)
    {
        return canEditElement() && editable(first, next(last)) &&
            check(first, next(last), NO_ITEMS);
    }

    public void delete(Node first, Node last)
    {
        Element parent = (Element) first.getParent();
        Document doc = begin(parent);
        Node end = next(last);
        for (Node n = first; n != end;) {
            Node next = n.getNextSibling();
            parent.removeChild(n);
            n = next;
        }
        end(doc);
    }

    /**
     * Deletes the sibling nodes <code>first</code> to <code>last</code> and returns their
     * clipboard string.
     */
    public String cut(Node first, Node last)
    {
        String s = copy(first, last);
        delete(first, last);
        return s;
    }

    /**
     * Returns the clipboard string of the edited element.
     */
    public String copy()
    {
        return copy(editedElement, editedElement);
    }

    /**
     * Returns the clipboard string of the sibling nodes <code>first</code> to
     * <code>last</code>.
     */
    public String copy(Node first, Node last)
    {
        return clipboardSupport.toString(first, last);
    }

    // ------------------------------------------------------------------------
    // Replacement, conversion
    // ------------------------------------------------------------------------

    /**
     * Tells whether the children from <code>first</code> to <code>last</code> may be replaced
     * by an element or text.
     */
    public boolean canReplace(Node first, Node last)
    {
        return canReplace(first, last, (ArrayList) null) != NO;
    }

    /**
     * Fills <code>list</code> with the fields of the elements which may replace the children
     * from <code>first</code> to <code>last</code>.
     */
    public int canReplace(Node first, Node last, ArrayList list)
    {
        return canReplace(first, next(last), null, null, null, list);
    }

    public boolean canReplace(Node first, Node last, Node node)
    {
        return canReplace(first, last, new Node[] { node });
    }

    public boolean canReplace(Node first, Node last, Node[] nodes)
    {
        Item[] items = canEditElement() ? items(nodes) : null;
        return items != null && editable(first, next(last)) &&
            check(first, next(last), items);
    }

    public Element replace(Node first, Node last, Field field, Name name)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, name);
        replace(first, last, element);
        return element;
    }

    public Element replace(Node first, Node last, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement,
            getEditedElementStructureInfo().elementType, field, template);
        replace(first, last, element);
        return element;
    }

    public void replace(Node first, Node last, Node node)
    {
        replace(first, last, new Node[] { node });
    }

    /**
     * Replaces the sibling nodes <code>first</code> to <code>last</code> by detached nodes.
     */
    public void replace(Node first, Node last, Node[] nodes)
    {
        Element parent = (Element) first.getParent();
        Document doc = begin(parent);
        Node before = next(last);
        delete(first, last);
        for (int i = 0; i < nodes.length; ++i)
            parent.insertChild(before, nodes[i]);
        end(doc);
    }

    /**
     * Fills <code>list</code> with the fields of the elements into which a child element of the
     * edited element may be converted (renamed, keeping its content).
     */
    public boolean canConvert(Element element, ArrayList list)
    {
        if (list == null)
            list = new ArrayList();
        return canReplace(element, next(element), null, null, element.getChildren(), list)
            != NO && !list.isEmpty();
    }

    /**
     * Replaces a child element by an element named <code>name</code> having the same
     * attributes and content.
     */
    public Element convert(Element element, Field field, Name name)
    {
        Element converted = new Element(name);
        Attribute[] attributes = element.getAllAttributes();
        for (int i = 0; i < attributes.length; ++i)
            converted.putAttribute(attributes[i].name, attributes[i].value);
        copyChildren(element.getFirstChild(), null, converted);
        replace(element, element, converted);
        return converted;
    }

    /**
     * Fills <code>list</code> with the fields of the elements which may replace the children
     * from <code>first</code> to <code>last</code> and contain them.
     */
    public boolean canWrap(Node first, Node last, ArrayList list)
    {
        if (list == null)
            list = new ArrayList();
        return canReplace(first, next(last), null, null, range(first, last), list) != NO &&
            !list.isEmpty();
    }

    /**
     * Replaces the children from <code>first</code> to <code>last</code> by an element named
     * <code>name</code> containing them.
     */
    public Element wrap(Node first, Node last, Field field, Name name)
    {
        Element wrapper = new Element(name);
        copyChildren(first, next(last), wrapper);
        replace(first, last, wrapper);
        return wrapper;
    }

    /**
     * Tells whether the children from <code>first</code> to <code>last</code> may be replaced
     * by their text.
     */
    public boolean canConvertToText(Node first, Node last)
    {
        return canEditElement() && editable(first, next(last)) &&
            check(first, next(last), new Item[] { TextItem.INSTANCE });
    }

    /**
     * Replaces the children from <code>first</code> to <code>last</code> by a text node
     * holding their text, which is returned.
     */
    public Text convertToText(Node first, Node last)
    {
        StringBuffer buffer = new StringBuffer();
        for (Node n = first; n != null; n = n.getNextSibling()) {
            appendText(n, buffer);
            if (n == last)
                break;
        }
        Text text = new Text(buffer.toString());
        replace(first, last, text);
        return text;
    }

    static void appendText(Node node, StringBuffer buffer)
    {
        if (node instanceof Text) {
            buffer.append(((Text) node).getTextChars());
        } else if (node instanceof Element) {
            for (Node n = ((Element) node).getFirstChild(); n != null; n = n.getNextSibling())
                appendText(n, buffer);
        }
    }

    static Node[] range(Node first, Node last)
    {
        ArrayList list = new ArrayList();
        for (Node n = first; n != null; n = n.getNextSibling()) {
            list.add(n);
            if (n == last)
                break;
        }
        return (Node[]) list.toArray(new Node[list.size()]);
    }

    /**
     * Appends to <code>parent</code> copies of the siblings from <code>first</code> to
     * <code>end</code> (excluded).
     */
    static void copyChildren(Node first, Node end, Element parent)
    {
        for (Node n = first; n != end; n = n.getNextSibling())
            parent.appendChild(n.copy());
    }

    static Document begin(Node node)
    {
        Document doc = node.getDocument();
        if (doc != null)
            doc.beginBatchEditing();
        return doc;
    }

    static void end(Document doc)
    {
        if (doc != null)
            doc.endBatchEditing();
    }

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    public boolean hasAttribute(Name name)
    {
        return editedElement.hasAttribute(name);
    }

    public String getAttribute(Name name)
    {
        return editedElement.getAttribute(name);
    }

    /**
     * Sets an attribute of the edited element (a null value removes it) and returns its former
     * value.
     */
    public String putAttribute(Name name, String value)
    {
        if (value == null)
            return removeAttribute(name);
        return editedElement.putAttribute(name, value);
    }

    public String removeAttribute(Name name)
    {
        return editedElement.removeAttribute(name);
    }

    /**
     * Tells whether an attribute may be removed: it must not be required.
     */
    public boolean canRemoveAttribute(Name name)
    {
        if (!canEditElement())
            return false;
        Structure s = getEditedElementStructureInfo().structure;
        for (int i = 0; i < s.attributeFieldCount; ++i) {
            if (s.attributeNames[i] == name && s.attributeFields[i] != null)
                return !getEditedElementStructureInfo().elementType.
                    isRequiredAttribute(s.attributeFields[i]);
        }
        return true;
    }

    /**
     * Tells whether an attribute which is not set may be added to the edited element.
     */
    public boolean canAddAttribute(Name name)
    {
        return canEditElement() && !editedElement.hasAttribute(name) &&
            attributeField(name) != null;
    }

    /**
     * Like {@link #canAddAttribute(Name)}, the value being valid too.
     */
    public boolean canAddAttribute(Name name, String value)
    {
        return canAddAttribute(name) &&
            checkAttributeValue(getAttributeType(attributeField(name), name), value) == null;
    }

    /**
     * Fills <code>list</code> with the fields of the attributes which may be added to the
     * edited element.
     */
    public boolean canAddAttribute(ArrayList list)
    {
        list.clear();
        if (!canEditElement())
            return false;
        Field[] fields = getEditedElementStructureInfo().elementType.getAttributeFields();
        for (int i = 0; i < fields.length; ++i) {
            Name name = fields[i].getFieldName();
            if (name == null || !editedElement.hasAttribute(name))
                list.add(fields[i]);
        }
        return !list.isEmpty();
    }

    private Field attributeField(Name name)
    {
        ElementType type = getEditedElementStructureInfo().elementType;
        type.getAttributeFields(name, fieldList);
        if (fieldList.size() > 0)
            return (Field) fieldList.get(0);
        return findField(type.getAttributeFields(), name);
    }

    /**
     * Returns the type of an attribute of the edited element described by a field.
     */
    public AttributeType getAttributeType(Field field, Name name)
    {
        AttributeType type =
            getEditedElementStructureInfo().elementType.getAttributeType(field, name);
        return (type == null) ? UnconstrainedAttributeType.INSTANCE : type;
    }

    /**
     * Checks an attribute value.
     *
     * @return null if the value is valid, else an error message
     */
    public String checkAttributeValue(AttributeType type, String value)
    {
        DataType dataType = (type == null) ? null : type.getAttributeDataType();
        if (dataType == null)
            return null;

        try {
            Data data = dataType.parseData(dataType.normalizeWhiteSpace(value), editedElement,
                                           UncheckedUnparsedEntities.INSTANCE);
            Data fixed = type.getAttributeFixedValue();
            if (fixed != null && !fixed.equals(data))
                return Msg.msg("EE.notFixedValue", value, fixed.formatData(editedElement));
        } catch (DataFormatException e) {
            return Msg.msg("EE.invalidValue", value, e.getMessage());
        }
        return null;
    }
}
