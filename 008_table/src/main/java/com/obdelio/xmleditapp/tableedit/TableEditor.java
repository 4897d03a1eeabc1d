package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.ClipboardSupport;

import java.util.ArrayList;

/**
 * Edits the rows, columns and spans of a table on the grid of its {@link TableBody}. A subclass
 * builds the model from the table element and makes the elements of one kind of table. The
 * editor is bound to one table by {@link BaseTableEditorFactory}; the operations return the
 * element into which the dot should go, or null.
 */
public abstract class TableEditor
{
    /** Copy/paste modes: what the table clipboard must hold. */
    public static final String ROW = "row";
    public static final String COLUMN = "column";

    /** Why the last table could not be modelled, or null. */
    protected String invalidTableReason;

    private TableBody tableBody;
    private Row[] rows;

    /** The rows or the column last copied, with their mode. */
    private static String copiedMode;
    private static TableComponent[] copied;

    /**
     * Returns the model of table, or null (with invalidTableReason) if it cannot be edited.
     */
    protected abstract TableBody createTableBody(Element table);

    final boolean setTable(Element table)
    {
        tableBody = createTableBody(table);
        if (tableBody == null) {
            return false;
        }
        rows = tableBody.getRows();
        return true;
    }

    protected TableBody getTableBody()
    {
        return tableBody;
    }

    /**
     * Returns the rows (mode ROW) or the cells of the column (mode COLUMN) last copied, or null
     * if the table clipboard holds nothing of that mode.
     */
    protected TableComponent[] checkPastable(String cpMode, ClipboardSupport clipboard)
    {
        return cpMode.equals(copiedMode) ? copied : null;
    }

    public abstract boolean canInsertColumn(boolean before, Element selectedElement);
    public abstract boolean canPasteColumn(boolean before, Element selectedElement,
        String cpMode, ClipboardSupport clipboard);
    public abstract boolean canDeleteColumn(Element selectedElement);
    public abstract boolean canCutColumn(Element selectedElement);
    public abstract boolean canCopyColumn(Element selectedElement);
    public abstract boolean canInsertRow(boolean before, Element selectedElement);
    public abstract boolean canPasteRow(boolean before, Element selectedElement,
        String cpMode, ClipboardSupport clipboard);
    public abstract boolean canDeleteRow(Element selectedElement);
    public abstract boolean canCutRow(Element selectedElement);
    public abstract boolean canCopyRow(Element selectedElement);
    public abstract boolean canIncrColumnSpan(Element selectedElement);
    public abstract boolean canDecrColumnSpan(Element selectedElement);
    public abstract boolean canIncrRowSpan(Element selectedElement);
    public abstract boolean canDecrRowSpan(Element selectedElement);

    /** A new empty row like copied. */
    protected abstract Element newRowElement(Element copied);
    /** A new empty cell like copied. */
    protected abstract Element newCellElement(Element copied);
    protected abstract boolean isCellElement(Element element);
    /** Writes the spans of a cell element placed at (row, column). */
    protected abstract void cellElementSetBounds(Element cellElement,
        int row, int column, int rowSpan, int colSpan);
    /** Appends the content of the peers to the target. */
    protected abstract void cellElementMerge(Element targetElement, Element[] peerElements);

    // -------------------------------------------------------------------------
    // Columns
    // -------------------------------------------------------------------------

    public Element insertColumn(boolean before, Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        Cell newCell = new Cell((Row) cell.getParentComponent(),
            newCellElement(cell.getPeerElement()), cell.row, edge(cell, before), 1, 1);
        doInsertColumn(before, newCell);
        return newCell.getPeerElement();
    }

    /**
     * Inserts a column at the start column of newCell, which goes into its row; the other rows
     * get new empty cells and the cells across the new column are widened.
     */
    protected void doInsertColumn(boolean before, Cell newCell)
    {
        insertColumn(before, newCell.column, new Cell[] { newCell });
    }

    public Element pasteColumn(boolean before, Element selectedElement,
        String cpMode, ClipboardSupport clipboard)
    {
        Cell[] copiedCells = (Cell[]) checkPastable(cpMode, clipboard);
        return doPasteColumn(before, findCell(selectedElement), copiedCells)[0];
    }

    /**
     * Inserts copies of copiedCells as a column before or after startCell and returns the
     * inserted cell elements.
     */
    protected Element[] doPasteColumn(boolean before, Cell startCell, Cell[] copiedCells)
    {
        int column = edge(startCell, before);
        Cell[] cells = new Cell[copiedCells.length];
        for (int i = 0; i < cells.length; ++i) {
            Cell c = copiedCells[i];
            cells[i] = new Cell(null, (Element) c.peer.copy(), c.row, column, c.rowSpan, 1);
        }
        return insertColumn(before, column, cells);
    }

    private Element[] insertColumn(boolean before, int column, Cell[] cells)
    {
        ArrayList<Element> added = new ArrayList<Element>();
        // The cell at (r, column) once the column is inserted.
        Cell[] placed = new Cell[rows.length];
        for (int r = 0; r < rows.length; ++r) {
            Cell c = crossing(r, column, false);
            if (c != null) {
                placed[r] = c;
                if (c.row == r) {
                    setSpans(c, c.rowSpan, c.colSpan + 1);
                }
            }
        }

        for (int i = 0; i < cells.length; ++i) {
            Cell c = cells[i];
            int r = c.row;
            if (r >= rows.length || placed[r] != null) {
                continue;
            }
            int rowSpan = 1;
            while (rowSpan < c.rowSpan && r + rowSpan < rows.length &&
                   placed[r + rowSpan] == null && sameGroup(r, r + rowSpan)) {
                ++rowSpan;
            }
            for (int j = 0; j < rowSpan; ++j) {
                placed[r + j] = c;
            }
            cellElementSetBounds(c.peer, r, column, rowSpan, 1);
            insertCell(r, column, c.peer);
            added.add(c.peer);
        }

        for (int r = 0; r < rows.length; ++r) {
            if (placed[r] == null) {
                Element e = newCellElement(
                    cellOrFirst(r, before ? column : column - 1).peer);
                insertCell(r, column, e);
                added.add(e);
            }
        }
        return added.toArray(new Element[added.size()]);
    }

    public Element deleteColumn(Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        Cell[] cells = columnCells(cell.column);
        Cell first = cell;
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i].column == cell.column) {
                first = cells[i];
                break;
            }
        }
        // The dot goes to the cell itself if it stays, else to its neighbour.
        Cell next = (cell.colSpan > 1) ? cell : tableBody.getCell(cell.row, cell.column + 1);
        if (next == null) {
            next = tableBody.getCell(cell.row, cell.column - 1);
        }
        doDeleteColumn(first, cells);
        return (next == null) ? null : next.peer;
    }

    /**
     * Deletes the column of firstCellInColumn: of the cells covering it (deletedCells), the
     * wider ones are narrowed and the others removed.
     */
    protected void doDeleteColumn(Cell firstCellInColumn, Cell[] deletedCells)
    {
        for (int i = 0; i < deletedCells.length; ++i) {
            Cell c = deletedCells[i];
            if (c.colSpan > 1) {
                setSpans(c, c.rowSpan, c.colSpan - 1);
            } else {
                remove(c.peer);
            }
        }
    }

    public Element cutColumn(Element selectedElement)
    {
        copyColumn(selectedElement);
        return deleteColumn(selectedElement);
    }

    public Element copyColumn(Element selectedElement)
    {
        Cell[] cells = columnCells(findCell(selectedElement).column);
        Cell[] copies = new Cell[cells.length];
        for (int i = 0; i < cells.length; ++i) {
            Cell c = cells[i];
            Element e = (Element) c.peer.copy();
            cellElementSetBounds(e, c.row, 0, c.rowSpan, 1);
            copies[i] = new Cell(null, e, c.row, 0, c.rowSpan, 1);
        }
        copiedMode = COLUMN;
        copied = copies;
        return null;
    }

    // -------------------------------------------------------------------------
    // Rows
    // -------------------------------------------------------------------------

    public Element insertRow(boolean before, Element selectedElement)
    {
        int r = findRow(selectedElement);
        int y = before ? r : r + 1;
        Element row = newRowElement(rows[r].peer);
        for (int x = 0; x < tableBody.getColumnCount(); ++x) {
            Cell c = crossing(y, x, true);
            if (c == null) {
                row.appendChild(newCellElement(cellOrFirst(r, x).peer));
            } else if (c.column == x) {
                setSpans(c, c.rowSpan + 1, c.colSpan);
            }
        }
        insertRows(before, r, new Element[] { row });
        return row;
    }

    public Element pasteRow(boolean before, Element selectedElement,
        String cpMode, ClipboardSupport clipboard)
    {
        Row[] copiedRows = (Row[]) checkPastable(cpMode, clipboard);
        int r = findRow(selectedElement);
        int y = before ? r : r + 1;
        Element[] pasted = new Element[copiedRows.length];
        for (int i = 0; i < pasted.length; ++i) {
            pasted[i] = (Element) copiedRows[i].peer.copy();
        }
        boolean[] crossed = new boolean[tableBody.getColumnCount()];
        for (int x = 0; x < crossed.length; ++x) {
            Cell c = crossing(y, x, true);
            if (c != null) {
                crossed[x] = true;
                if (c.column == x) {
                    setSpans(c, c.rowSpan + pasted.length, c.colSpan);
                }
            }
        }
        // The pasted cells in the columns of a cell across the rows are dropped.
        for (int i = 0; i < pasted.length; ++i) {
            Cell[] cells = copiedRows[i].getCells();
            Node child = pasted[i].getFirstChild();
            for (int j = 0; j < cells.length; ++j) {
                Node next = child.getNextSibling();
                for (int x = cells[j].column; x < Math.min(edge(cells[j], false), crossed.length); ++x) {
                    if (crossed[x]) {
                        pasted[i].removeChild(child);
                        break;
                    }
                }
                child = next;
            }
        }
        insertRows(before, r, pasted);
        return pasted[0];
    }

    private void insertRows(boolean before, int r, Element[] newRows)
    {
        Element row = rows[r].peer;
        Node ref = before ? row : row.getNextSibling();
        for (int i = 0; i < newRows.length; ++i) {
            row.getParent().insertChild(ref, newRows[i]);
        }
    }

    public Element deleteRow(Element selectedElement)
    {
        int r = findRow(selectedElement);
        for (int x = 0; x < tableBody.getColumnCount(); ++x) {
            Cell c = tableBody.getCell(r, x);
            if (c == null || c.column != x) {
                continue;
            }
            if (c.row < r) {
                setSpans(c, c.rowSpan - 1, c.colSpan);
            } else if (c.rowSpan > 1) {
                moveDown(c);
            }
        }
        RowGroup group = (RowGroup) rows[r].parent;
        remove((group.peer != null && group.getRows().length == 1) ? group.peer : rows[r].peer);

        int next = (r + 1 < rows.length) ? r + 1 : r - 1;
        return (next < 0) ? null : rows[next].getCells()[0].peer;
    }

    public Element cutRow(Element selectedElement)
    {
        copyRow(selectedElement);
        return deleteRow(selectedElement);
    }

    /**
     * Copies the row as a self-contained row: a cell spanning down into it from an earlier row
     * becomes an empty cell, and row spans are dropped.
     */
    public Element copyRow(Element selectedElement)
    {
        int r = findRow(selectedElement);
        Row row = new Row(null, newRowElement(rows[r].peer));
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int x = 0; x < tableBody.getColumnCount(); ++x) {
            Cell c = tableBody.getCell(r, x);
            if (c == null || c.column != x) {
                continue;
            }
            Element e = (c.row == r) ? (Element) c.peer.copy() : newCellElement(c.peer);
            cellElementSetBounds(e, 0, x, 1, c.colSpan);
            row.peer.appendChild(e);
            cells.add(new Cell(row, e, 0, x, 1, c.colSpan));
        }
        row.initCells(cells.toArray(new Cell[cells.size()]));
        copiedMode = ROW;
        copied = new Row[] { row };
        return null;
    }

    // -------------------------------------------------------------------------
    // Spans
    // -------------------------------------------------------------------------

    /**
     * Joins the cell with the cells on its right: those within its rows lose their first column,
     * and the ones one column wide are merged into it. Returns null and changes nothing if a cell
     * on the right reaches beyond its rows.
     */
    public Element incrColumnSpan(Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        int x = edge(cell, false);
        if (x >= tableBody.getColumnCount()) {
            return null;
        }
        ArrayList<Cell> peers = new ArrayList<Cell>();
        for (int r = cell.row; r < cell.row + cell.rowSpan; ++r) {
            Cell c = tableBody.getCell(r, x);
            if (c == null || (c.row != r && c.row >= cell.row)) {
                continue;
            }
            if (c.row < cell.row || c.row + c.rowSpan > cell.row + cell.rowSpan) {
                return null;
            }
            peers.add(c);
        }
        ArrayList<Element> merged = new ArrayList<Element>();
        for (int i = 0; i < peers.size(); ++i) {
            Cell c = peers.get(i);
            if (c.colSpan > 1) {
                cellElementSetBounds(c.peer, c.row, c.column + 1, c.rowSpan, c.colSpan - 1);
            } else {
                merged.add(c.peer);
            }
        }
        merge(cell, merged);
        setSpans(cell, cell.rowSpan, cell.colSpan + 1);
        return cell.peer;
    }

    /**
     * Joins the cell with the cells below it, like incrColumnSpan.
     */
    public Element incrRowSpan(Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        int y = cell.row + cell.rowSpan;
        if (y >= rows.length || !sameGroup(cell.row, y)) {
            return null;
        }
        ArrayList<Cell> peers = new ArrayList<Cell>();
        for (int x = cell.column; x < edge(cell, false); ++x) {
            Cell c = tableBody.getCell(y, x);
            if (c == null || (c.column != x && c.column >= cell.column)) {
                continue;
            }
            if (c.column < cell.column || edge(c, false) > edge(cell, false)) {
                return null;
            }
            peers.add(c);
        }
        ArrayList<Element> merged = new ArrayList<Element>();
        for (int i = 0; i < peers.size(); ++i) {
            Cell c = peers.get(i);
            if (c.rowSpan > 1) {
                moveDown(c);
            } else {
                merged.add(c.peer);
            }
        }
        merge(cell, merged);
        setSpans(cell, cell.rowSpan + 1, cell.colSpan);
        return cell.peer;
    }

    /**
     * Splits off the last column of the cell as a new cell.
     */
    public Element decrColumnSpan(Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        if (cell.colSpan <= 1) {
            setSpans(cell, cell.rowSpan, 1);
            return cell.peer;
        }
        setSpans(cell, cell.rowSpan, cell.colSpan - 1);
        Element e = newCellElement(cell.peer);
        cellElementSetBounds(e, cell.row, cell.column + cell.colSpan - 1, cell.rowSpan, 1);
        cell.peer.getParent().insertChild(cell.peer.getNextSibling(), e);
        return e;
    }

    /**
     * Splits off the last row of the cell as a new cell.
     */
    public Element decrRowSpan(Element selectedElement)
    {
        Cell cell = findCell(selectedElement);
        if (cell.rowSpan <= 1) {
            setSpans(cell, 1, cell.colSpan);
            return cell.peer;
        }
        setSpans(cell, cell.rowSpan - 1, cell.colSpan);
        int r = cell.row + cell.rowSpan - 1;
        Element e = newCellElement(cell.peer);
        cellElementSetBounds(e, r, cell.column, 1, cell.colSpan);
        insertCell(r, cell.column, e);
        return e;
    }

    // -------------------------------------------------------------------------

    private Cell findCell(Element element)
    {
        for (; element != null; element = element.getParentElement()) {
            if (isCellElement(element)) {
                for (int r = 0; r < rows.length; ++r) {
                    Cell[] cells = rows[r].getCells();
                    for (int i = 0; i < cells.length; ++i) {
                        if (cells[i].peer == element) {
                            return cells[i];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the row of a selected row, else of the cell containing the selection.
     */
    private int findRow(Element element)
    {
        for (int r = 0; r < rows.length; ++r) {
            if (rows[r].peer == element) {
                return r;
            }
        }
        return findCell(element).row;
    }

    private static int edge(Cell cell, boolean before)
    {
        return before ? cell.column : cell.column + cell.colSpan;
    }

    /**
     * Returns the cell across the line above row (acrossRows) or left of column, or null.
     */
    private Cell crossing(int row, int column, boolean acrossRows)
    {
        if ((acrossRows ? row : column) == 0) {
            return null;
        }
        Cell c = tableBody.getCell(acrossRows ? row - 1 : row, acrossRows ? column : column - 1);
        return (c != null && c == tableBody.getCell(row, column)) ? c : null;
    }

    private Cell cellOrFirst(int row, int column)
    {
        Cell c = tableBody.getCell(row, column);
        return (c != null) ? c : rows[row].getCells()[0];
    }

    private boolean sameGroup(int row1, int row2)
    {
        return rows[row1].parent == rows[row2].parent;
    }

    /**
     * Distinct cells covering the column, from top to bottom.
     */
    private Cell[] columnCells(int column)
    {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int r = 0; r < rows.length; ++r) {
            Cell c = tableBody.getCell(r, column);
            if (c != null && c.row == r) {
                cells.add(c);
            }
        }
        return cells.toArray(new Cell[cells.size()]);
    }

    /**
     * Inserts a cell element in a row before the first cell of the row at or after column.
     */
    private void insertCell(int row, int column, Element cellElement)
    {
        Cell[] cells = rows[row].getCells();
        Node before = null;
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i].column >= column) {
                before = cells[i].peer;
                break;
            }
        }
        rows[row].peer.insertChild(before, cellElement);
    }

    /**
     * Moves a cell spanning several rows into its second row, one row shorter.
     */
    private void moveDown(Cell cell)
    {
        remove(cell.peer);
        cellElementSetBounds(cell.peer, cell.row + 1, cell.column, cell.rowSpan - 1, cell.colSpan);
        insertCell(cell.row + 1, cell.column, cell.peer);
    }

    private void merge(Cell cell, ArrayList<Element> peers)
    {
        if (peers.size() > 0) {
            cellElementMerge(cell.peer, peers.toArray(new Element[peers.size()]));
            for (int i = 0; i < peers.size(); ++i) {
                remove(peers.get(i));
            }
        }
    }

    private void setSpans(Cell cell, int rowSpan, int colSpan)
    {
        cellElementSetBounds(cell.peer, cell.row, cell.column, rowSpan, colSpan);
    }

    private static void remove(Element element)
    {
        Tree parent = element.getParent();
        parent.removeChild(element);
    }
}
