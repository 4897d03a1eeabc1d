package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Inserts a block element inside the nearest ancestor element which
 * allows child element with the same name as the inserted block element.
 * The parameter of an <code>AddBlockInFlow</code> command is the name
 * of the block element which must be inserted (the <i>insert name</i>).
 * Within the nearest ancestor element, the new block element is inserted
 * before the first ancestor of the current node which is not an inline
 * element child of the ancestor element. Inline elements are those
 * identified by the parameter of the command.
 *
 * <p>
 * The parameter from which inline elements are identified is of the form:
 * <code>[element-name]</code>, where <code>element-name</code> is the name
 * of an element located somewhere in some ancestor element: see
 * {@link #doGetInlineNames doGetInlineNames} if you want to change
 * this.
 */
public class AddBlockInFlow extends RecordableCommand
{
    /**
     * These fields are filled by prepareCommand, used by doExecuteCommand, then cleared.
     */
    protected Name insertName; // name of the element to be inserted
    protected Node beforeNode;
    protected Field insertField;
    protected ArrayList list = new ArrayList();

    /**
     * Document property under which the inline names are cached.
     */
    protected static final String INLINE_NAMES_PROPERTY =
        "com.obdelio.xmledit.command.AddBlockInFlow.inlineNames";

    /**
     * Creates a new <code>AddBlockInFlow</code> command instance.
     */
    public AddBlockInFlow()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Command
    ////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean prepareCommand(Gadget gadget, 
                                  String command, int startParam, int endParam)
    {
        // Cleared first so that a failed prepare leaves no stale state.
        insertName = null;
        beforeNode = null;
        insertField = null;
        list.clear();

        DocumentView view = (DocumentView) gadget;
        MarkManager marker = view.getMarkManager();
        if (marker == null) {
            return false;
        }

        if (marker.getMark() != null || marker.getSelected2() != null) { 
            // Not supported when a range is selected.
            return false;
        }

        // The starting node is the selected node or, with no selection, the text node containing
        // the caret.
        Node current = null;
        NodeMark selected = marker.getSelected();
        if (selected == null) {
            TextLocation dot = marker.getDot();
            if (dot != null) {
                current = dot.getTextNode();
            }
        } else {
            current = selected.getNode();
        }
        if (current == null) {
            return false;
        }

        insertName = parseInsertName(command);
        if (insertName == null) {
            return false;
        }

        Document doc = view.getDocument();
        DocumentType docType = (DocumentType) doc.getProperty("DOCUMENT_TYPE");
        if (docType == null) {
            return false;
        }

        Element parent = current.getParentElement();

        // Climbs until an ancestor accepts insertName. current is always the child of parent on
        // the path from the starting node.
        while (parent != null && !canContain(parent, insertName, docType)) {
            current = parent;
            parent = current.getParentElement();
        }
        if (parent == null) {
            return false;
        }

        Name[] inlineNames = getInlineNames(doc, docType, command);

        // Starting after current, the scan skips text and inline elements. The block goes before
        // the first non-inline element, or at the end when beforeNode ends as null.
        beforeNode = current.getNextSibling();
        while (beforeNode != null) {
            if (beforeNode instanceof Element) {
                boolean inline = false;

                Name name = ((Element) beforeNode).getName();
                for (int i = 0; i < inlineNames.length; ++i) {
                    // Names are compared by reference, not with equals.
                    if (name == inlineNames[i]) {
                        inline = true;
                        break;
                    }
                }
                if (!inline) {
                    break;
                }
            }

            beforeNode = beforeNode.getNextSibling();
        }

        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent);

        // canInsert fills list with the insertable fields; 0 means nothing can be inserted at
        // beforeNode.
        if (editor.canInsert(beforeNode, list) == 0) {
            return false;
        }

        insertField = CommandUtil.findField(list, insertName);
        
        // The command applies only if insertName is one of the fields that can be inserted there.
        return (insertField != null);
    }

    protected Name parseInsertName(String command)
    {
        if (command == null) {
            return null;
        }

        // The insert name is the text after the last space. A command with no space yields null.
        int space = command.lastIndexOf(' ');
        if (space < 0) {
            return null;
        } else {
            return Name.fromString(command.substring(space + 1));
        }
    }

    protected static final boolean canContain(Element parent, 
                                              Name name, DocumentType docType)
    {
        ElementType parentType = docType.getElementType(parent);
        // An element with no declared type accepts any child.
        if (parentType == null) {
            // Any child is ok.
            return true;
        }

        Field[] fields = parentType.getChildElementFields();
        for (int i = 0; i < fields.length; ++i) {
            if (name == fields[i].getFieldName()) {
                return true;
            }
        }

        return false;
    }

    // ---

    /**
     * Returns the list of names of inline elements. An element child
     * of an ancestor element is a <i>inline element</i> if its name
     * belongs to the returned list of element names. 
     *
     * @param doc the document
     * @param docType the document type
     * @param command the command
     *
     * @return array of names (which may be empty, but not <code>null</code>)
     *
     * @see #doGetInlineNames doGetInlineNames
     */
    protected Name[] getInlineNames(Document doc, 
                                    DocumentType docType, String command)
    {
        // The names are computed once per document. Later calls reuse the first result even if
        // their command text differs.
        Name[] names = (Name[])
            doc.getProperty(INLINE_NAMES_PROPERTY);
        if (names == null) {
            names = doGetInlineNames(doc, docType, command);
            if (names == null) {
                // An empty array is cached in place of null so the lookup is not repeated.
                names = new Name[0];
            }

            doc.putProperty(INLINE_NAMES_PROPERTY, names);
        }
        
        return names;
    }

    /**
     * <p>
     * Parses <code>command</code> and returns the list of names of
     * inline elements. For example if command is of the form:
     * <code>[verse-line]</code>, the list of inline elements is made
     * of all those declared as child elements of <code>verse-line</code>
     * in <code>docType</code>. 
     *
     * <p>
     * The name of the element contained in brackets
     * (<code>verse-line</code> in the example) identifies an element
     * declared in <code>docType</code>. All elements which can be a
     * child of this element are inline elements.
     *
     * <p>
     * The result of this method is cached into the document by
     * {@link #getInlineNames getInlineNames}, which then returns it
     * for later calls concerning the same document.
     *
     * <p>
     * You can override this method if you want to change how this
     * command works.
     *
     * @param doc the document
     * @param docType the document type
     * @param command the command
     *
     * @return array of names (which may be empty or <code>null</code>,
     * but which must not contain a <code>null</code> element)
     *
     * @see #getInlineNames
     */
    protected Name[] doGetInlineNames(Document doc, 
                                      DocumentType docType, String command)
    {
        Name name = null;

        if (command != null) {
            int close = command.indexOf(']');
            // The command must start with '[' and hold a ']' after it, e.g. "[verse-line] stanza"
            // yields "verse-line".
            if (close <= 0 || command.charAt(0) != '[') {
                return null;
            }
            
            name = Name.fromString(command.substring(1, close));
        }
        if (name == null) {
            return null;
        }

        return getChildElementNames(docType, name);
    }

    /**
     * Returns the names of all elements which may be used as child
     * elements of the specified parent element.
     *
     * @param docType the document type
     * @param parentName the parent element name
     */
    protected static final Name[] getChildElementNames(DocumentType docType, 
                                                       Name parentName)
    {
        Name[] names = null;

        // The element type is looked up on a temporary element in a throwaway document, leaving
        // the edited document untouched.
        Document tmp = new Document();
        Element parent = new Element(parentName);
        parent.appendChild(new Text("#text"));
        tmp.appendChild(parent);

        ElementType parentType = docType.getElementType(parent);
        if (parentType != null) {
            // Keyed by identity, so several fields sharing one Name instance give one entry.
            IdentityHashMap map = new IdentityHashMap();

            Field[] fields = parentType.getChildElementFields();
            for (int i = 0; i < fields.length; ++i) {
                Name name = fields[i].getFieldName();
                if (name != null) {
                    map.put(name, name);
                }
            }

            names = new Name[map.size()];
            map.values().toArray(names);
        }

        // Null when parentName has no element type.
        return names;
    }

    // ---

    @Override
    protected Object doExecuteCommand(DocumentView view, 
                                      String command, 
                                      int startParam, int endParam)
    {
        ElementEditor editor = view.getElementEditor();
        MarkManager marker = view.getMarkManager();
        marker.beginBatchMarking();

        Element element = editor.insert(beforeNode, insertField, insertName);

        view.describeUndo(Msg.msg("ABIF.add", insertName.getLocalPart()));

        // Any range selection is dropped and the new element becomes the selected node.
        marker.remove("MARK");
        marker.remove("SELECTED2");
        marker.set("SELECTED", element);

        view.moveDotInto(element);
        marker.endBatchMarking();

        insertName = null;
        beforeNode = null;
        insertField = null;
        list.clear();
        return null;
    }
}
