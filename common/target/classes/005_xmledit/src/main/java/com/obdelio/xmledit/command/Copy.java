package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Clipboard;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Concrete subclass of {@link RecordableCommand
 * RecordableCommand}. Copies the selected nodes (or text range).

 * <p>The XML code of the selected nodes (or text range) is placed in
 * the clipboard.</p>
 *
 * <p>Without a parameter, this command is only usable when
 * <code>"SELECTED"</code> exists in the {@link MarkManager
 * MarkManager} or when the text range bounded by
 * <code>"MARK"</code> and <code>DOT</code> is not empty. In order
 * to copy the element containing the dot, one
 * has to write <code>[implicitElement] copy</code> and not just
 * <code>copy</code>. In order to copy the dot node, one has to write
 * <code>[implicitNode] copy</code>.</p>
 */
public class Copy extends RecordableCommand
{
    /**
     * {@inheritDoc}
     *
     * <p>See {@link com.obdelio.xmledit.command.Copy this class's
     * description} for a description of
     * <code>prepareCommand</code>'s algorithm.</p>
     */
    public boolean prepareCommand(Gadget gadget, String param,
        int keyCode, int mod)
    {
        DocumentView view = (DocumentView)gadget;

        MarkManager markManager = view.getMarkManager();
        if(markManager == null) {
            return false;
        }

        // Any node selection is enough to enable copying.
        if(markManager.getSelected() != null) {
            return true;
        }

        TextLocation dot = markManager.getDot();
        if(dot == null) {
            return false;
        }

        TextLocation mark = markManager.getMark();
        // A mark differing from the dot bounds a non-empty text range.
        if(mark != null && (mark.getTextNode() != dot.getTextNode() ||
                mark.getOffset() != dot.getOffset()))
        {
            return true;
        }

        // Here the implicit keyword must start param.
        return (isImplicitElement(param) || isImplicitNode(param));
    }

    /**
     * Protected, so subclasses can parse the same keywords.
     */
    protected static final boolean isImplicitNode(String param)
    {
        return (param != null && param.startsWith("[implicitNode]"));
    }

    protected static final boolean isImplicitElement(String param)
    {
        return (param != null && param.startsWith("[implicitElement]"));
    }

    /**
     * {@inheritDoc}
     *
     * <p><code>doExecuteCommand</code> copies into
     * <code>view.getPanel()</code>'s clipboard.</p>
     */
    protected Object doExecuteCommand(DocumentView view, String param,
        int keyCode, int mod)
    {
        String result = null;

        MarkManager markManager = view.getMarkManager();
        NodeMark selected = markManager.getSelected();
        if(selected != null)
        {
            Element parent = selected.getNode().getParentElement();
            if(parent == null) {
                // The selected node has no parent element: it is the root element.
                result = copyElement((Element)selected.getNode(), view, param);
            } else {
                NodeMark selected2 = markManager.getSelected2();
                if(selected2 == null) {
                    selected2 = selected;
                }

                result = copyNodeRange(parent, selected.getNode(),
                    selected2.getNode(), view, param);
            }
        } else {
            TextLocation dot = markManager.getDot();
            TextLocation mark = markManager.getMark();

            // The dot is not null-checked here, because preparation refused a null dot whenever
            // nothing was selected.
            if(mark != null && (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset()))
            {
                result = copyTextRange(mark.getTextNode(), mark.getOffset(),
                    dot.getTextNode(), dot.getOffset(), view, param);
            } else {
                // [implicitElement] is checked before [implicitNode].
                if(isImplicitElement(param)) {
                    result = copyElement(dot.getTextNode().getParentElement(),
                        view, param);
                } else if(isImplicitNode(param)) {
                    TextNode textNode = dot.getTextNode();
                    result = copyNodeRange(textNode.getParentElement(),
                        textNode, textNode, view, param);
                }
            }
        }

        // Listeners are notified even though no mark changed, because the clipboard content did
        // change.
        Clipboard.put(view.getPanel(), result);
        markManager.notifyContextChangeListeners();

        return null;
    }

    /**
     * Returns the XML code of one element and possibly of its
     * content.
     *
     * <p>The default implementation of this method calls the
     * {@link com.obdelio.xmledit.edit.ElementEditor#copy()
     * ElementEditor.copy()} method of <code>view</code>'s
     * <code>ElementEditor</code>.</p>
     *
     * @param selectedElement the selected element.
     * @param view the view displaying the XML document that contains
     * <code>selectedElement</code>.
     * @param param the command parameter.
     * @return the XML code of the specified element.
     */
    protected String copyElement(Element selectedElement, DocumentView view,
        String param)
    {
        ElementEditor editor = view.getElementEditor();
        // The editor points to the element itself, and copy() with no arguments returns that
        // element's XML.
        editor.editElement(selectedElement);
        return editor.copy();
    }

    /**
     * Returns the XML code of a range of nodes.
     *
     * <p>The default implementation of this method calls the
     * {@link com.obdelio.xmledit.edit.ElementEditor#copy(Node,Node)
     * ElementEditor.copy(Node,Node)} method of <code>view</code>'s
     * <code>ElementEditor</code>.</p>
     *
     * @param referenceElement the parent of <code>begin</code> (and
     * <code>end</code>).
     * @param begin the first node to copy.
     * @param end the last node to copy.
     * @param view the view displaying the XML document that contains
     * the nodes range <code>[begin,end]</code>.
     * @param param the command parameter.
     * @return the XML code of the specified range of nodes.
     */
    protected String copyNodeRange(Element referenceElement, Node begin,
        Node end, DocumentView view, String param)
    {
        ElementEditor editor = view.getElementEditor();
        // The editor points to the parent, and begin and end must be children of it.
        editor.editElement(referenceElement);
        return editor.copy(begin, end);
    }

    /**
     * Returns the text range <code>[begin,end]</code>.
     *
     * <p>The default implementation of this method calls the {@link
     * com.obdelio.xmledit.edit.TextEditor#copy(TextNode,int,TextNode,int)
     * TextEditor.copy(TextNode,int,TextNode,int)} method of
     * <code>view</code>'s <code>TextEditor</code>.</p>
     *
     * @param begin the beginning of the text range to copy (included).
     * @param beginOffset the offset of the first character to copy.
     * @param end the end of the text range to copy (included).
     * @param endOffset the offset <i>past</i> the last character to copy.
     * @param view the view displaying the XML document that contains
     * the text range <code>[begin,end]</code>.
     * @param param the command parameter.
     * @return the XML code of the specified text range.
     */
    protected String copyTextRange(TextNode begin, int beginOffset, TextNode end,
        int endOffset, DocumentView view, String param)
    {
        return view.getTextEditor().copy(begin, beginOffset, end, endOffset);
    }
}
