package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Clipboard;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Concrete subclass used to delete (or cut) the node range
 * specified by the <code>"SELECTED"</code> and {@code SELECTED2} marks, the
 * text range specified by the {@code MARK} mark and the dot,
 * or the text node or element containing the dot.

 * <p>The command parameter may begin with <code>force</code> and may end
 * with <code>[implicitNode]</code> or <code>[implicitElement]</code>:</p>
 * <ul>
 * <li>If <code>force</code> is present, a node range is deleted
 * whenever its parent element can be edited, even if deleting it is
 * otherwise not allowed.</li>
 *
 * <li>If nodes are selected or if the text range between the mark and
 * the dot is not empty, then this selection is deleted if possible
 * and <code>[implicitNode]</code> or <code>[implicitElement]</code> is
 * ignored.</li>
 *
 * <li>Otherwise, <code>[implicitNode]</code> deletes the text node
 * containing the dot and <code>[implicitElement]</code> deletes the
 * element containing the dot, if possible.</li>
 * </ul>
 */
public class Delete extends RecordableCommand
{
    /**
     * When true, the removed XML is put in the clipboard.
     */
    private boolean cut;

    private static final String deleteLabel = Msg.msg("D.delete");
    private static final String cutLabel = Msg.msg("D.cut");

    /**
     * Constructor.
     */
    public Delete() {
        this(false);
    }

    protected Delete(boolean cut) {
        this.cut = cut;
    }

    /**
     * {@inheritDoc}
     *
     * <p>See description in {@link
     * com.obdelio.xmledit.command.Delete Delete}.</p>
     */
    public boolean prepareCommand(Gadget gadget, String param,
        int keyCode, int mod)
    {
        DocumentView view = (DocumentView)gadget;

        MarkManager markManager = view.getMarkManager();
        if(markManager == null) {
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        NodeMark selected = markManager.getSelected();

        if(selected != null)
        {
            // A selected root element has no parent element and can never be deleted.
            Element parent = selected.getNode().getParentElement();
            if(parent != null) {
                NodeMark selected2 = markManager.getSelected2();
                if(selected2 == null) {
                    selected2 = selected;
                }

                editor.editElement(parent);
                // With force, an editable parent is enough, and canDelete is not consulted.
                if((isForce(param) && editor.canEditElement()) ||
                    editor.canDelete(selected.getNode(), selected2.getNode()))
                {
                    return true;
                }
            }
        } else {
            TextLocation dot = markManager.getDot();
            TextLocation mark = markManager.getMark();

            if(dot != null)
            {
                if(mark != null && (mark.getTextNode() != dot.getTextNode() ||
                        mark.getOffset() != dot.getOffset()))
                {
                    // A non-empty text range only needs to be editable.
                    return view.getTextEditor().canEdit(mark, dot);
                } else {
                    if(isImplicitNode(param)) {
                        // For a text node, only an editable parent element is required, and force
                        // plays no part.
                        editor.editElement(dot.getTextNode().getParentElement());

                        return editor.canEditElement();
                    } else if(isImplicitElement(param)) {
                        Element elem = dot.getTextNode().getParentElement();
                        if(elem == null) {
                            return false;
                        }
                        // The element containing the dot cannot be deleted when it is the root.
                        Element parent = elem.getParentElement();
                        if(parent != null) {
                            editor.editElement(parent);
                            if((isForce(param) && editor.canEditElement()) ||
                                editor.canDelete(elem, elem))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private static final boolean isForce(String param)
    {
        // force must start param, and an implicit keyword must end it. For example, "force
        // [implicitElement]" matches both.
        return (param != null && param.startsWith("force"));
    }

    private static final boolean isImplicitNode(String param)
    {
        return (param != null && param.endsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String param)
    {
        return (param != null && param.endsWith("[implicitElement]"));
    }

    /**
     * {@inheritDoc}
     *
     * <p>See description in {@link
     * com.obdelio.xmledit.command.Delete Delete}.</p>
     */
    protected Object doExecuteCommand(DocumentView view, String param,
        int keyCode, int mod)
    {
        ElementEditor editor = view.getElementEditor();

        String cutResult = null;

        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();

        NodeMark selected = markManager.getSelected();

        if(selected != null)
        {
            NodeMark selected2 = markManager.getSelected2();
            if(selected2 == null) {
                selected2 = selected;
            }

            if(cut) {
                cutResult = editor.cut(selected.getNode(), selected2.getNode());
            } else {
                editor.delete(selected.getNode(), selected2.getNode());
            }

            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
        } else {
            TextLocation dot = markManager.getDot();
            TextLocation mark = markManager.getMark();

            if(mark != null && (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset()))
            {
                if(cut) {
                    cutResult = view.getTextEditor().cut(mark, dot);
                } else {
                    view.getTextEditor().delete(mark, dot);
                }
            } else {
                if(isImplicitNode(param)) {
                    TextNode node = dot.getTextNode();
                    // The implicit cases always cut, but the result reaches the clipboard only in
                    // cut mode.
                    cutResult = editor.cut(node, node);
                } else if(isImplicitElement(param)) {
                    Element elem = dot.getTextNode().getParentElement();
                    cutResult = editor.cut(elem, elem);
                }
            }

            // Only MARK is removed here; the selection marks were already absent in this branch.
            markManager.remove("MARK");
        }

        view.describeUndo(cut ? cutLabel : deleteLabel);

        if(cut) {
            Clipboard.put(view.getPanel(), cutResult);
        }

        markManager.endBatchMarking();

        return null;
    }
}
