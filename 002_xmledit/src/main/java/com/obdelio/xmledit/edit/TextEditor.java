package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.util.ArrayList;

/**
 * Edits the text of a document: ranges of characters, which may span several text nodes, and
 * the elements split or joined at a text position. Each change is a single batch of editing,
 * hence a single undoable action.
 */
public class TextEditor extends Editor
{
    private ElementEditor elementEditor;
    private TextCollector collector = new TextCollector();
    private TextRangeList ranges = new TextRangeList();

    public TextEditor()
    {
        super(null);
    }

    /**
     * Returns an element editor checking the structure of <code>element</code>.
     */
    private ElementEditor elementEditor(Element element)
    {
        if (elementEditor == null || elementEditor.getDocumentType() != documentType) {
            elementEditor = new ElementEditor();
            elementEditor.setDocumentType(documentType);
        }
        elementEditor.editElement(element);
        return elementEditor;
    }

    // ------------------------------------------------------------------------
    // Text ranges
    // ------------------------------------------------------------------------

    public boolean canEdit(TextLocation location1, TextLocation location2)
    {
        return canEdit(location1.getTextNode(), location1.getOffset(),
                       location2.getTextNode(), location2.getOffset());
    }

    /**
     * Tells whether the characters between two positions (in any order) may be deleted: all
     * the nodes changed or removed must be editable.
     */
    public boolean canEdit(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        if (EditUtil.compare(text1, offset1, text2, offset2) > 0)
            return canEdit(text2, offset2, text1, offset1);
        if (text1 == text2)
            return text1.isEditable();
        return text1.isEditable() && text2.isEditable() &&
            deleteRange(text1, offset1, text2, offset2, true);
    }

    /**
     * Deletes the characters between two locations, given in any order, and the nodes found
     * between them. Adjacent text nodes are merged. Both locations end at the place of the
     * deletion.
     */
    public void delete(TextLocation location1, TextLocation location2)
    {
        if (location1.isAfter(location2)) {
            TextLocation l = location1;
            location1 = location2;
            location2 = l;
        }
        TextNode text = location1.getTextNode();
        int offset = location1.getOffset();
        TextNode text2 = location2.getTextNode();
        int offset2 = location2.getOffset();

        if (text == text2) {
            if (offset2 > offset)
                text.deleteText(offset, offset2 - offset);
        } else {
            Document doc = ElementEditor.begin(text);
            deleteRange(text, offset, text2, offset2, false);
            ElementEditor.end(doc);
        }

        location1.moveTo(text, offset);
        location2.moveTo(text, offset);
    }

    /**
     * Deletes (or, when <code>check</code>, tells whether all the nodes concerned are editable)
     * the characters from <code>text1</code> (before) to <code>text2</code>, another node.
     */
    private boolean deleteRange(TextNode text1, int offset1, TextNode text2, int offset2,
                                boolean check)
    {
        Node ancestor = text1.findCommonAncestor(text2);

        Node x = text1;
        for (; x.getParent() != ancestor; x = x.getParent()) {
            if (!removeSiblings(x, null, true, check))
                return false;
        }
        Node y = text2;
        for (; y.getParent() != ancestor; y = y.getParent()) {
            if (!removeSiblings(y, null, false, check))
                return false;
        }
        if (!removeSiblings(x, y, true, check))
            return false;
        if (check)
            return true;

        if (offset1 < text1.getTextLength())
            text1.deleteText(offset1, text1.getTextLength() - offset1);
        if (offset2 > 0)
            text2.deleteText(0, offset2);

        if (x == text1 && y == text2 && text1 instanceof Text && text2 instanceof Text) {
            int length = text1.getTextLength();
            if (text2.getTextLength() > 0)
                text1.insertText(length, text2.getText());
            Document doc = text1.getDocument();
            if (doc != null)
                doc.notifyDocumentListeners(new TextTransferEvent(this, text2, 0, text1,
                                                  length, text2.getTextLength()));
            text2.getParent().removeChild(text2);
        }
        return true;
    }

    /**
     * Removes the siblings following (or preceding) <code>node</code> up to <code>end</code>
     * (excluded), or tells whether they may be removed.
     */
    private static boolean removeSiblings(Node node, Node end, boolean following,
                                          boolean check)
    {
        Node n = following ? node.getNextSibling() : node.getPreviousSibling();
        while (n != end && n != null) {
            Node next = following ? n.getNextSibling() : n.getPreviousSibling();
            if (check) {
                if (!n.isEditable() ||
                    (n instanceof Tree && ((Tree) n).findReadOnlyDescendant() != null))
                    return false;
            } else {
                n.getParent().removeChild(n);
            }
            n = next;
        }
        return true;
    }

    /**
     * Deletes the characters between two locations and returns their clipboard string.
     */
    public String cut(TextLocation location1, TextLocation location2)
    {
        String s = copy(location1.getTextNode(), location1.getOffset(),
                        location2.getTextNode(), location2.getOffset());
        delete(location1, location2);
        return s;
    }

    /**
     * Returns the clipboard string of the characters between two positions, in any order:
     * plain text within a text node, else XML including the (partial) nodes between them.
     */
    public String copy(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        if (EditUtil.compare(text1, offset1, text2, offset2) > 0)
            return copy(text2, offset2, text1, offset1);
        if (text1 == text2)
            return text1.getText().substring(offset1, offset2);

        Tree ancestor = (Tree) text1.findCommonAncestor(text2);
        Tree clone = (Tree) ancestor.copy();
        TextNode copy1 = (TextNode) locate(clone, ancestor, text1);
        TextNode copy2 = (TextNode) locate(clone, ancestor, text2);

        if (offset2 < copy2.getTextLength())
            copy2.deleteText(offset2, copy2.getTextLength() - offset2);
        if (offset1 > 0)
            copy1.deleteText(0, offset1);
        for (Node x = copy2; x != clone; x = x.getParent())
            removeSiblings(x, null, true, false);
        for (Node x = copy1; x != clone; x = x.getParent())
            removeSiblings(x, null, false, false);

        Node first = clone.getFirstChild();
        return (first == null) ? "" : clipboardSupport.toString(first, clone.getLastChild());
    }

    /**
     * Returns the node of the copy <code>clone</code> of <code>ancestor</code> which
     * corresponds to its descendant <code>node</code>.
     */
    private static Node locate(Tree clone, Tree ancestor, Node node)
    {
        if (node == ancestor)
            return clone;
        Tree parent = (Tree) locate(clone, ancestor, node.getParent());
        return parent.getChild(node.getParent().indexOfChild(node));
    }

    /**
     * Returns the characters between two positions, in any order.
     */
    public String copyChars(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        collector.collect(text1, offset1, text2, offset2, ranges);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < ranges.size; ++i) {
            TextRange range = ranges.list[i];
            buffer.append(range.text.getTextChars(), range.offset, range.count);
        }
        return buffer.toString();
    }

    // ------------------------------------------------------------------------
    // Join
    // ------------------------------------------------------------------------

    /**
     * Returns the element which <code>element</code> may be joined with: its previous sibling
     * (white space aside) having the same name.
     */
    private static Element joinedWith(Element element)
    {
        Node n = element.getPreviousSibling();
        while (n instanceof Text && ((Text) n).isXMLSpace())
            n = n.getPreviousSibling();
        return (n instanceof Element && ((Element) n).getName() == element.getName()) ?
            (Element) n : null;
    }

    /**
     * Tells whether an element may be joined with its previous sibling of the same name.
     */
    public boolean canJoin(Element element)
    {
        Element previous = joinedWith(element);
        Element parent = element.getParentElement();
        if (previous == null || parent == null || !element.isEditable() ||
            !previous.isEditable())
            return false;

        ElementEditor editor = elementEditor(parent);
        Item item = editor.getEditedElementStructureInfo().structure.
            childNodeItems[parent.indexOfChild(previous)];
        if (!editor.canEditElement() ||
            !editor.check(previous, element.getNextSibling(), new Item[] { item }))
            return false;

        Node[] children1 = previous.getChildren();
        Node[] children2 = element.getChildren();
        Node[] content = new Node[children1.length + children2.length];
        System.arraycopy(children1, 0, content, 0, children1.length);
        System.arraycopy(children2, 0, content, children1.length, children2.length);
        return !(item instanceof Field) ||
            editor.checkContent((Field) item, previous.getName(), content);
    }

    /**
     * Appends the content of an element to its previous sibling of the same name, which is
     * returned, and removes it. The text nodes which meet are merged.
     */
    public Node join(Element element)
    {
        Element previous = joinedWith(element);
        Tree parent = element.getParent();
        Document doc = ElementEditor.begin(parent);

        Node first = element.getFirstChild();
        if (previous.getLastChild() instanceof Text && first instanceof Text) {
            Text dst = (Text) previous.getLastChild();
            Text src = (Text) first;
            int length = dst.getTextLength();
            if (src.getTextLength() > 0)
                dst.insertText(length, src.getText());
            if (doc != null)
                doc.notifyDocumentListeners(new TextTransferEvent(this, src, 0, dst, length,
                                                  src.getTextLength()));
            first = first.getNextSibling();
        }
        ElementEditor.copyChildren(first, null, previous);
        removeSiblings(previous, element.getNextSibling(), true, false);

        ElementEditor.end(doc);
        return previous;
    }

    /**
     * Returns the element, containing text at its beginning, which may be joined with its
     * previous sibling, or null.
     */
    public Element findJoinBefore(Text text, int offset)
    {
        for (Element e = text.getParentElement(); e != null; e = e.getParentElement()) {
            if (EditUtil.firstText(e) != text)
                break;
            if (canJoin(e))
                return e;
        }
        return null;
    }

    /**
     * Returns the element which may be joined with the element containing text at its end (or
     * one of its ancestors), or null.
     */
    public Element findJoinAfter(Text text, int offset)
    {
        for (Element e = text.getParentElement(); e != null; e = e.getParentElement()) {
            if (EditUtil.lastText(e) != text)
                break;
            Node next = e.getNextSibling();
            while (next instanceof Text && ((Text) next).isXMLSpace())
                next = next.getNextSibling();
            if (next instanceof Element && canJoin((Element) next))
                return (Element) next;
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Split
    // ------------------------------------------------------------------------

    /**
     * Returns the innermost element containing <code>text</code> which may be split in two
     * (its parent accepting one more element of this kind), or null.
     */
    public Element findSplit(TextNode text)
    {
        if (!(text instanceof Text) || !text.isEditable())
            return null;

        for (Element e = text.getParentElement(); e.getParentElement() != null;
             e = e.getParentElement()) {
            Element parent = e.getParentElement();
            ElementEditor editor = elementEditor(parent);
            Item item = editor.getEditedElementStructureInfo().structure.
                childNodeItems[parent.indexOfChild(e)];
            if (e.isEditable() && editor.canEditElement() && item instanceof Field &&
                editor.check(e.getNextSibling(), e.getNextSibling(), new Item[] { item }))
                return e;
        }
        return null;
    }

    /**
     * Splits an element at a position of one of its text descendants: what follows the
     * position is moved to a new element (same name and attributes, IDs excepted) inserted
     * after it, which is returned.
     */
    public Element split(Element element, TextNode text, int offset)
    {
        Tree parent = element.getParent();
        Document doc = ElementEditor.begin(parent);
        Node right = splitNode(element, (Text) text, offset);
        parent.insertChild(element.getNextSibling(), right);
        ElementEditor.end(doc);
        return (Element) right;
    }

    private static Node splitNode(Node node, Text text, int offset)
    {
        if (node == text) {
            Text right = new Text(text.getText().substring(offset));
            if (right.getTextLength() > 0)
                text.deleteText(offset, right.getTextLength());
            return right;
        }

        Element element = (Element) node;
        Element right = new Element(element.getName());
        Attribute[] attributes = element.getAllAttributes();
        for (int i = 0; i < attributes.length; ++i) {
            if (!(DocumentTypeUtil.getAttributeDataType(element, attributes[i].name)
                  instanceof IDType))
                right.putAttribute(attributes[i].name, attributes[i].value);
        }

        Node child = text;
        while (child.getParent() != element)
            child = child.getParent();
        right.appendChild(splitNode(child, text, offset));
        ElementEditor.copyChildren(child.getNextSibling(), null, right);
        removeSiblings(child, null, true, false);
        return right;
    }

    // ------------------------------------------------------------------------
    // Conversion
    // ------------------------------------------------------------------------

    /**
     * Fills <code>list</code> with the fields of the elements into which the characters between
     * two positions (in any order) of sibling text nodes may be converted.
     *
     * @return {@link #NO}, {@link #YES} or {@link #YES_INCLUDING_TEXT} when the range, holding
     * other nodes, may also be converted to text
     */
    public int canConvert(TextNode text1, int offset1, TextNode text2, int offset2,
                          ArrayList list)
    {
        if (list == null)
            list = new ArrayList();
        list.clear();
        if (EditUtil.compare(text1, offset1, text2, offset2) > 0)
            return canConvert(text2, offset2, text1, offset1, list);

        Element parent = text1.getParentElement();
        if (!(text1 instanceof Text) || !(text2 instanceof Text) || parent == null ||
            text2.getParent() != parent || !text1.isEditable() || !text2.isEditable())
            return NO;

        ElementEditor editor = elementEditor(parent);
        int result = editor.canReplace(text1, text2.getNextSibling(),
            (offset1 > 0) ? TextItem.INSTANCE : null,
            (offset2 < text2.getTextLength()) ? TextItem.INSTANCE : null,
            ElementEditor.range(text1, text2), list);
        if (result == YES_INCLUDING_TEXT && text1 == text2)
            result = list.isEmpty() ? NO : YES;
        return result;
    }

    /**
     * Converts the characters between two locations (see {@link #canConvert}) into an element
     * named <code>name</code>, which is returned.
     */
    public Node convert(TextLocation location1, TextLocation location2, Field field,
                        Name name)
    {
        Element parent = location1.getTextNode().getParentElement();
        Document doc = ElementEditor.begin(parent);
        Node[] range = isolate(location1, location2);
        Node converted = elementEditor(parent).wrap(range[0], range[1], field, name);
        ElementEditor.end(doc);
        return converted;
    }

    /**
     * Replaces the nodes between two locations (see {@link #canConvert}) by their text, which
     * is returned.
     */
    public Node convertToText(TextLocation location1, TextLocation location2)
    {
        Element parent = location1.getTextNode().getParentElement();
        Document doc = ElementEditor.begin(parent);
        Node[] range = isolate(location1, location2);
        Node converted = elementEditor(parent).convertToText(range[0], range[1]);
        ElementEditor.end(doc);
        return converted;
    }

    /**
     * Splits the text nodes of two locations so that the characters between them are held by
     * whole sibling nodes, the first and last of which are returned.
     */
    private static Node[] isolate(TextLocation location1, TextLocation location2)
    {
        if (location1.isAfter(location2)) {
            TextLocation l = location1;
            location1 = location2;
            location2 = l;
        }
        Text text1 = (Text) location1.getTextNode();
        int offset1 = location1.getOffset();
        Text text2 = (Text) location2.getTextNode();
        int offset2 = location2.getOffset();

        if (offset2 < text2.getTextLength())
            ElementEditor.splitText(text2, offset2);
        Node first = (offset1 > 0) ? ElementEditor.splitText(text1, offset1) : text1;
        return new Node[] { first, (text1 == text2) ? first : text2 };
    }
}
