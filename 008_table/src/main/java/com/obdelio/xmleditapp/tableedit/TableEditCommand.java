/*
 * Runs one table operation on the table around the selection in two steps. prepareCommand looks up
 * the parameter in OPERATIONS, binds the editor through the factory and asks the editor whether
 * the operation is possible. doExecuteCommand then carries it out with the editor, operation and
 * selected element that prepareCommand left in fields, so it relies on a successful
 * prepareCommand. Edits run in one batch, get an undo description made from the parameter, and
 * move the dot into the element the editor returns.
 */
package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ClipboardSupport;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Edits the table containing the selection. The parameter names the operation, one of
 * {@link #OPERATIONS}; the row operations also accept a selected row.
 */
public class TableEditCommand extends RecordableCommand
{
    /**
     * Both switches and isBefore use positions in this array: 0 is insertColumnBefore, 7
     * insertRowBefore, 13 copyRow and 17 decrRowSpan, so adding or reordering names means changing
     * all three.
     */
    public static final String[] OPERATIONS = {
        "insertColumnBefore", "insertColumnAfter", "pasteColumnBefore", "pasteColumnAfter",
        "deleteColumn", "cutColumn", "copyColumn",
        "insertRowBefore", "insertRowAfter", "pasteRowBefore", "pasteRowAfter",
        "deleteRow", "cutRow", "copyRow",
        "incrColumnSpan", "decrColumnSpan", "incrRowSpan", "decrRowSpan"
    };

    protected BaseTableEditorFactory factory;

    private TableEditor editor;
    private Element selected;
    private int operation;

    public TableEditCommand(BaseTableEditorFactory factory)
    {
        this.factory = factory;
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;
        operation = StringUtil.indexOf(OPERATIONS, param);
        selected = docView.getSelectedElement(true);
        // A negative operation index or no selected element disables the command.
        if (operation < 0 || selected == null) {
            return false;
        }

        editor = factory.getTableEditor(selected);
        if (editor == null) {
            // The factory clears invalidTableReason before each lookup, so any reason here belongs
            // to this selection; a null reason means no table and no message.
            String reason = factory.tableEditor.invalidTableReason;
            if (reason != null) {
                ShowStatus.showStatus(reason);
            }
            return false;
        }
        // A read-only table disables the command without a status message.
        if (!editor.getTableBody().getPeerElement().isEditable()) {
            return false;
        }

        ClipboardSupport clipboard = docView.getElementEditor().getClipboardSupport();
        boolean before = isBefore();
        switch (operation) {
        // Each case only asks the editor; nothing in the document changes during prepareCommand.
        case 0: case 1: return editor.canInsertColumn(before, selected);
        case 2: case 3: return editor.canPasteColumn(before, selected, TableEditor.COLUMN, clipboard);
        case 4: return editor.canDeleteColumn(selected);
        case 5: return editor.canCutColumn(selected);
        case 6: return editor.canCopyColumn(selected);
        case 7: case 8: return editor.canInsertRow(before, selected);
        case 9: case 10: return editor.canPasteRow(before, selected, TableEditor.ROW, clipboard);
        case 11: return editor.canDeleteRow(selected);
        case 12: return editor.canCutRow(selected);
        case 13: return editor.canCopyRow(selected);
        case 14: return editor.canIncrColumnSpan(selected);
        case 15: return editor.canDecrColumnSpan(selected);
        case 16: return editor.canIncrRowSpan(selected);
        default: return editor.canDecrRowSpan(selected);
        }
    }

    protected Object doExecuteCommand(DocumentView docView, String param, int x, int y)
    {
        // Copying leaves the document unchanged, so it skips batch editing, the undo description
        // and moving the dot.
        if (operation == 6 || operation == 13) {
            return (operation == 6) ? editor.copyColumn(selected) : editor.copyRow(selected);
        }

        ClipboardSupport clipboard = docView.getElementEditor().getClipboardSupport();
        boolean before = isBefore();
        Document document = docView.getDocument();
        // The try/finally makes sure endBatchEditing runs even if the editor throws, so the batch
        // is always closed.
        document.beginBatchEditing();
        Element next;
        try {
            switch (operation) {
            case 0: case 1: next = editor.insertColumn(before, selected); break;
            case 2: case 3: next = editor.pasteColumn(before, selected, TableEditor.COLUMN, clipboard); break;
            case 4: next = editor.deleteColumn(selected); break;
            case 5: next = editor.cutColumn(selected); break;
            case 7: case 8: next = editor.insertRow(before, selected); break;
            case 9: case 10: next = editor.pasteRow(before, selected, TableEditor.ROW, clipboard); break;
            case 11: next = editor.deleteRow(selected); break;
            case 12: next = editor.cutRow(selected); break;
            case 14: next = editor.incrColumnSpan(selected); break;
            case 15: next = editor.decrColumnSpan(selected); break;
            case 16: next = editor.incrRowSpan(selected); break;
            // The default case is decrRowSpan (17), because the copy operations 6 and 13 returned
            // above.
            default: next = editor.decrRowSpan(selected); break;
            }
        } finally {
            document.endBatchEditing();
            selected = null;
        }
        // "insertColumnBefore" is described as "insert column before".
        docView.describeUndo(param.replaceAll("([A-Z])", " $1").toLowerCase());

        // The editor returns null when it has no element for the dot, for example deleteColumn on
        // a one-column table. The old selection marks are removed before the dot moves.
        if (next != null) {
            MarkManager markManager = docView.getMarkManager();
            markManager.beginBatchMarking();
            markManager.remove("SELECTED2");
            markManager.remove("SELECTED");
            docView.moveDotInto(next, true);
            markManager.endBatchMarking();
        }
        return null;
    }

    /**
     * In each pair the before operation comes first; the row pairs start at an odd index.
     */
    private boolean isBefore()
    {
        // For example, 2 (pasteColumnBefore) gives true == true, so before; 8 (insertRowAfter)
        // gives false == true, so after; 9 (pasteRowBefore) gives false == false, so before.
        return (operation < 7) == (operation % 2 == 0);
    }
}
