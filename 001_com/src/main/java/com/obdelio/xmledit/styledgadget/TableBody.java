/*
 * Lays out child gadgets as a table whose cells sit in rows, an array of row arrays, while the
 * superclass child list holds the same gadgets in the same order, row 0's cells first, so a child
 * index maps to a cell by summing row lengths. layoutContent places cells on a grid using
 * startColumn, rowSpan and columnSpan. When recursive it first derives per-column constrained
 * widths and lays out each child against them, then sizes columns from content widths and rows
 * from heights and baselines, storing cell and gadget positions. getSizeConstraints and
 * paintRelayout find a child's cell through a one-entry cache that row insertion and removal, cell
 * removal and replacement, and recursive layout all reset. paintRelayout tries a repaint of one
 * cell, then a vertical shift of one row and those below, before handing off to the superclass.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The table's width and height, inherited from the box, are written at the end of horizontalLayout
 * and verticalLayout, and each is at least 1.
 */
public class TableBody extends ContainerBox {

    /**
     * Describes a cell as callers pass it in; the table keeps its own CellImpl built from it, so
     * changing a Cell's fields after insertion does not alter the table.
     */
    public static class Cell {
        public Gadget gadget = null;

        /**
         * placeCells clips rowSpan at the last row of the table.
         */
        public int rowSpan = 1;
        public int columnSpan = 1;
        public Style style = Box.DEFAULT_STYLE;

        /**
         * Floor for the content width in pixels, not counting the cell's border and padding; a
         * value of 0 or less sets no floor when column widths are derived.
         */
        public int minContentWidth = 0;

        /**
         * 0-based column where the cell starts, -1 for the next free one.
         */
        public int startColumn = -1;
        /**
         * Width of the content in pixels, or in percent of the table's width when
         * widthSpec1IsPercent; -1 when not specified. Like minContentWidth, it is a floor.
         * widthSpec2 is a proportional width (n*), -1 when not specified.
         */
        public int widthSpec1 = -1;
        public boolean widthSpec1IsPercent = false;
        public int widthSpec2 = -1;

        public Cell() {
        }

        /**
         * Copies every field of spec except gadget.
         */
        void setLayout(Cell spec) {
            // Because gadget is left alone, findCell and getCell can fill a CellInfo whose gadget
            // is set elsewhere, and replaceChild can keep the old cell's layout while swapping in
            // a new gadget.
            rowSpan = spec.rowSpan;
            columnSpan = spec.columnSpan;
            style = spec.style;
            minContentWidth = spec.minContentWidth;
            startColumn = spec.startColumn;
            widthSpec1 = spec.widthSpec1;
            widthSpec1IsPercent = spec.widthSpec1IsPercent;
            widthSpec2 = spec.widthSpec2;
        }
    }

    /**
     * A Cell plus its position: rowIndex indexes rows and cellIndex indexes that row; both stay -1
     * until findCell or getCell fills them.
     */
    public static class CellInfo extends Cell {
        public int rowIndex = -1;
        public int cellIndex = -1;

        public CellInfo() {
        }
    }

    /**
     * The table's own copy of a cell plus the results of the last layout. column is the grid
     * column chosen by placeCells, -1 until then; x, y, width and height form the cell rectangle
     * relative to the table's content area; the baseline fields are measured from the cell's top
     * edge.
     */
    private static class CellImpl extends Cell {
        public int column = -1;

        public int x = -1, y = -1;
        public int width = -1, height = -1;
        public int gadgetBaseLine = -1, rowBaseLine = -1;

        public CellImpl(Cell spec) {
            gadget = spec.gadget;
            setLayout(spec);
        }
    }

    // Used by layoutContent().
    private static class GridItem {
        /**
         * The cell that starts at this grid slot, or null for a slot covered by a span from the
         * left or from above, or left empty.
         */
        public CellImpl cell;
        /**
         * Scratch sizes for one layout pass, -1 until set; slots covered by a span receive a copy
         * of the spanning cell's per-column or per-row share.
         */
        public int width, height;

        public GridItem() {
            this(null);
        }

        public GridItem(CellImpl cell) {
            this.cell = cell;
            width = -1;
            height = -1;
        }
    }

    /**
     * Shared empty array so addRow() and insertRow(int) add a row with no cells and no children.
     */
    private static final Cell[] noCells = new Cell[0];

    /**
     * Gaps in pixels between adjacent columns and rows; no gap is added before the first or after
     * the last.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    // Cells in row 0 first, then cells in row 1 etc.
    // 0 <= rowIndex < rows.length
    // 0 <= cellIndex < rows[rowIndex].length
    private CellImpl[][] rows = new CellImpl[0][];

    /**
     * One entry per grid column, filled by computeColumnConstrainedWidth during a recursive layout
     * and indexed by each cell's column; an entry of 0 or less makes computeChildConstrainedWidth
     * return -1.
     */
    private int[] columnConstrainedWidth = new int[0];

    /**
     * The constrained content width of the last layout, which percentage widths refer to.
     */
    private int constrainedWidth = -1;

    // Last cell looked up by fetchCell(), with its row index and its
    // constrained width (-1 if not yet computed).
    CellImpl cachedCell = null;
    /**
     * Lets paintRelayout know which row to shift without searching again.
     */
    int cachedCellRowIndex = -1;
    /**
     * Filled lazily by getSizeConstraints and reused while it is above 0.
     */
    int cachedCellConstrainedWidth = -1;

    // Used by insertCell(int, Cell), removeChild() and replaceChild().
    CellInfo cellInfo = new CellInfo();

    public TableBody() {
    }

    public TableBody(Style style) {
        super(style);
    }

    public void setHorizontalCellSpacing(int spacing)
    {
        // Takes effect at the next layout; stored positions are left as they are.
        horizontalSpacing = spacing;
    }

    public int getHorizontalCellSpacing()
    {
        return horizontalSpacing;
    }

    public void setVerticalCellSpacing(int spacing)
    {
        verticalSpacing = spacing;
    }

    public int getVerticalCellSpacing()
    {
        return verticalSpacing;
    }

    public void addRow() {
        insertRow(rows.length, noCells);
    }

    public void addRow(Cell[] cells) {
        insertRow(rows.length, cells);
    }

    public void insertRow(int rowIndex) {
        insertRow(rowIndex, noCells);
    }

    /**
     * Builds a rows array one longer with rows at rowIndex and after moved down by one, wraps each
     * Cell in a CellImpl, and then inserts the gadgets into the child list at the flat index of
     * the row's first cell so both orders stay aligned. rowIndex may range from 0 to rows.length.
     */
    public void insertRow(int rowIndex, Cell[] cells) {
        CellImpl[][] newRows = new CellImpl[rows.length + 1][];

        if (rowIndex > 0) {
            System.arraycopy(rows, 0, newRows, 0, rowIndex);
        }

        int tail = rows.length - rowIndex;
        if (tail > 0) {
            System.arraycopy(rows, rowIndex, newRows, rowIndex + 1, tail);
        }

        CellImpl[] newRow = new CellImpl[cells.length];
        for (int i = 0; i < cells.length; ++i) {
            newRow[i] = new CellImpl(cells[i]);
        }

        newRows[rowIndex] = newRow;
        rows = newRows;

        // Only rows above rowIndex are summed, so the new row's own length does not count; with
        // rows of 2 and 3 cells above, a row inserted at index 2 starts at child 5.
        int newRowFirst = rowToChildIndex(rowIndex);
        for (int i = 0; i < cells.length; ++i) {
            super.insertChild(newRowFirst + i, cells[i].gadget);
        }

        // Cached row indices may point at the wrong row after the shift, so the cache is dropped.
        clearCachedCell();
    }

    // At insertion
    //   0 <= rowIndex <= rows.length
    private int rowToChildIndex(int rowIndex) {
        int index = 0;
        for (int i = 0; i < rowIndex; ++i) {
            index += rows[i].length;
        }

        return index;
    }

    /**
     * Removes the row from rows and each of its gadgets from the child list; removeCell is not
     * used, so the row vanishes entirely instead of being emptied.
     */
    public void removeRow(int rowIndex) {
        CellImpl[] oldRow = rows[rowIndex];
        int oldRowFirst = rowToChildIndex(rowIndex);

        CellImpl[][] newRows = new CellImpl[rows.length - 1][];

        if (rowIndex > 0) {
            System.arraycopy(rows, 0, newRows, 0, rowIndex);
        }

        int first = rowIndex + 1;
        int tail = rows.length - first;
        if (tail > 0) {
            System.arraycopy(rows, first, newRows, rowIndex, tail);
        }

        rows = newRows;

        // Removing from the last cell back to the first keeps each lower index oldRowFirst + i
        // valid after the removals above it.
        for (int i = oldRow.length - 1; i >= 0; --i) {
            super.removeChild(oldRowFirst + i);
        }

        clearCachedCell();
    }

    private void clearCachedCell() {
        cachedCell = null;
        cachedCellRowIndex = -1;
        cachedCellConstrainedWidth = -1;
    }

    // At call-time
    //   0 <= rowIndex < rows.length
    public Cell[] getRow(int rowIndex) {
        // Returns the table's own row array, whose elements are CellImpl objects, so writing their
        // fields changes the table's layout data.
        return rows[rowIndex];
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getCellCount(int rowIndex) {
        return rows[rowIndex].length;
    }

    // ContainerBox's

    // At insertion
    //   0 <= child_index <= children.length
    public void insertChild(int childIndex, Gadget gadget) {
        // A bare gadget gets a default Cell of one row, one column and the default style, so the
        // superclass entry point still goes through the table's cell bookkeeping.
        Cell cell = new Cell();
        cell.gadget = gadget;
        insertCell(childIndex, cell);
    }

    // At insertion
    //   0 <= child_index <= children.length
    public void insertCell(int childIndex, Cell cell) {
        // An index at or past the end appends to the last row, or creates the first row when the
        // table has none. Otherwise the new cell goes just before the cell now holding that child,
        // in the same row.
        if (childIndex >= children.length) {
            if (rows.length == 0) {
                insertRow(0, new Cell[] { cell });
            } else {
                int last = rows.length - 1;
                insertCell(last, rows[last].length, cell);
            }
        } else {
            // findCell also copies that cell's layout into cellInfo, but only its row and cell
            // index are used here.
            cellInfo.gadget = children[childIndex];
            findCell(cellInfo);

            insertCell(cellInfo.rowIndex, cellInfo.cellIndex, cell);
        }
    }

    // At insertion
    //   0 <= row_index < rows.length
    //   0 <= cell_index <= rows[row_index].length
    public void insertCell(int rowIndex, int cellIndex, Cell cell) {
        // Moves the row's cells at cellIndex and after right by one, so cellIndex may equal the
        // row length to append.
        CellImpl[] row = rows[rowIndex];
        CellImpl[] newRow = new CellImpl[row.length + 1];

        if (cellIndex > 0) {
            System.arraycopy(row, 0, newRow, 0, cellIndex);
        }

        int tail = row.length - cellIndex;
        if (tail > 0) {
            System.arraycopy(row, cellIndex, newRow, cellIndex + 1, tail);
        }

        newRow[cellIndex] = new CellImpl(cell);
        rows[rowIndex] = newRow;

        // Computed after the row was replaced; since it counts only rows above and adds cellIndex,
        // it is the new cell's flat position.
        super.insertChild(cellToChildIndex(rowIndex, cellIndex), cell.gadget);
    }

    // At insertion
    //   0 <= row_index < rows.length
    //   0 <= cell_index <= rows[row_index].length
    private int cellToChildIndex(int rowIndex, int cellIndex) {
        return rowToChildIndex(rowIndex) + cellIndex;
    }

    public void removeChild(Gadget gadget) {
        // A gadget found in no cell is ignored.
        cellInfo.gadget = gadget;
        if (findCell(cellInfo)) {
            removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
        }
    }

    // At call-time
    //   0 <= child_index < children.length
    public void removeChild(int childIndex) {
        // The gadget at childIndex is located by identity, so row and cell indices come from the
        // table's own arrays.
        cellInfo.gadget = children[childIndex];
        findCell(cellInfo);

        removeCell(cellInfo.rowIndex, cellInfo.cellIndex);
    }

    public void removeCell(int rowIndex, int cellIndex) {
        // The row stays in rows even when its last cell is removed.
        CellImpl[] row = rows[rowIndex];
        CellImpl[] newRow = new CellImpl[row.length - 1];

        if (cellIndex > 0) {
            System.arraycopy(row, 0, newRow, 0, cellIndex);
        }

        int first = cellIndex + 1;
        int tail = row.length - first;
        if (tail > 0) {
            System.arraycopy(row, first, newRow, cellIndex, tail);
        }

        rows[rowIndex] = newRow;

        super.removeChild(cellToChildIndex(rowIndex, cellIndex));

        clearCachedCell();
    }

    public void replaceChild(Gadget oldGadget, Gadget newGadget) {
        // findCell copies the old cell's spans, style and width specs into cellInfo, so the
        // replacement keeps them and only the gadget changes.
        cellInfo.gadget = oldGadget;
        findCell(cellInfo);

        cellInfo.gadget = newGadget;
        replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    public void replaceChild(int childIndex, Gadget newGadget) {
        cellInfo.gadget = children[childIndex];
        findCell(cellInfo);

        cellInfo.gadget = newGadget;
        replaceCell(cellInfo.rowIndex, cellInfo.cellIndex, cellInfo);
    }

    // At call-time
    //   0 <= rowIndex < rows.length
    //   0 <= cellIndex < rows[rowIndex].length
    public void replaceCell(int rowIndex, int cellIndex, Cell newCell) {
        CellImpl oldCell = rows[rowIndex][cellIndex];
        // A fresh CellImpl starts with column -1 and no layout results, so the new cell counts as
        // unplaced until the next layout; paintRelayout and paintContent check for that.
        rows[rowIndex][cellIndex] = new CellImpl(newCell);

        super.replaceChild(cellToChildIndex(rowIndex, cellIndex),
                           newCell.gadget);
        clearCachedCell();
    }

    // At call-time
    //  0 <= rowIndex < rows.length
    //  0 <= cellIndex < rows[rowIndex].length
    public CellInfo getCell(int rowIndex, int cellIndex) {
        CellInfo info = new CellInfo();
        info.rowIndex = rowIndex;
        info.cellIndex = cellIndex;

        getCell(info);
        return info;
    }

    // At call-time
    //   0 <= cellInfo.rowIndex < rows.length
    //   0 <= cellInfo.cellIndex < rows[rowIndex].length
    public void getCell(CellInfo info) {
        CellImpl cell = rows[info.rowIndex][info.cellIndex];

        info.gadget = cell.gadget;
        // Copies fields instead of handing out the CellImpl, so callers cannot change layout data
        // through the result.
        info.setLayout(cell);
    }

    public CellInfo findCell(Gadget gadget) {
        CellInfo info = new CellInfo();
        info.gadget = gadget;

        return findCell(info) ? info : null;
    }

    /**
     * Searches in row order by gadget identity and returns at the first match. When nothing
     * matches, info keeps its previous indices and layout fields.
     */
    public boolean findCell(CellInfo info) {
        Gadget gadget = info.gadget;

        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];
                if (cell.gadget == gadget) {
                    info.rowIndex = i;
                    info.cellIndex = j;
                    info.setLayout(cell);

                    return true;
                }
            }
        }

        return false;
    }

    protected void layoutContent(int constrainedWidth, int constrainedHeight,
                                 boolean recursive) {
        // First, place cells into grid, relax constraints and relayout
        // children (if recursive), then layout the grid horizontally and
        // vertically.

        this.constrainedWidth = constrainedWidth;

        // 1. Place cells into grid.

        int columnCount = estimateColumnCount();
        // Each grid row is sized to the column estimate so spans have room; placeCells returns the
        // real column count, which the later steps use instead of the array length.
        GridItem[][] grid = new GridItem[rows.length][columnCount];
        columnCount = placeCells(grid);

        // 2. If (recursive), compute the constrained width of each column
        // and recursively layout children.
        //
        // Note that this grid cannot be passed down to
        // computeChildConstrainedWidth() because the latter is also called
        // from getSizeConstraints().

        if (recursive) {
            // Column widths are about to change, so a child width cached by getSizeConstraints
            // would be stale.
            clearCachedCell();

            computeColumnConstrainedWidth(constrainedWidth, grid, columnCount);
            relayoutChildren();
        }

        // 3. Horizontal layout.

        horizontalLayout(grid, columnCount);

        // 4. Vertical layout.

        verticalLayout(grid, columnCount);
    }

    // Upper bound on the number of columns in grid: columns spanned
    // vertically are counted on top of the widest row.

    private int estimateColumnCount() {
        // For example, rows [A with columnSpan 2, B] and [C with rowSpan 2] give row widths 3 and
        // 0 plus 1 spanned column, so 4, while placement uses only 3.
        int maxColumnCount = 0;
        int spannedColumnCount = 0;

        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];

            int columnCount = 0;

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];

                // A startColumn past the running count jumps ahead; one at or behind it is
                // ignored, so cells never move left of the previous one. placeCells applies the
                // same rule.
                if (cell.startColumn > columnCount) {
                    columnCount = cell.startColumn;
                }

                if (cell.rowSpan > 1) {
                    spannedColumnCount += cell.columnSpan;
                } else {
                    columnCount += cell.columnSpan;
                }
            }

            if (columnCount > maxColumnCount) {
                maxColumnCount = columnCount;
            }
        }

        return maxColumnCount + spannedColumnCount;
    }

    // Column and row indices correspond to indices for the grid
    // rectangle. Returns the actual number of columns.

    private int placeCells(GridItem[][] grid) {
        // Tracks the widest row, counting placeholders, as the real column count.
        int maxColumnCount = 0;

        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];
            GridItem[] gridRow = grid[i];

            int columnCount = 0;

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];

                if (cell.startColumn > columnCount) {
                    columnCount = cell.startColumn;
                }

                // Adjust columnCount to ignore any column occupied
                // by a cell spanning vertically.

                while (gridRow[columnCount] != null) {
                    ++columnCount;
                }

                // A rowspanning cell reserves its columns in the rows below with empty GridItems,
                // which the loop above then skips in those rows. Example: row 0 holds A with
                // rowSpan 2 and B, row 1 holds C; A fills column 0 of row 1, so C lands in column
                // 1.
                if (cell.rowSpan > 1) {
                    // A span past the last row is cut short: rowSpan 5 on the second of three rows
                    // covers only rows 1 and 2.
                    int endRow = Math.min(rows.length, i + cell.rowSpan);

                    for (int r = i + 1; r < endRow; ++r) {
                        GridItem[] gridRow2 = grid[r];

                        for (int c = 0; c < cell.columnSpan; ++c) {
                            gridRow2[columnCount + c] = new GridItem();
                        }
                    }
                }

                // Only the first slot holds the cell; the other columnSpan - 1 slots get
                // placeholders that later passes fill with the per-column share.
                cell.column = columnCount;
                gridRow[columnCount++] = new GridItem(cell);

                for (int c = 1; c < cell.columnSpan; ++c) {
                    gridRow[columnCount++] = new GridItem();
                }
            }

            if (columnCount > maxColumnCount) {
                maxColumnCount = columnCount;
            }
        }

        // Padding every row to the widest one lets later passes read grid[i][j] for any column
        // without null checks.
        for (int i = 0; i < rows.length; ++i) {
            GridItem[] gridRow = grid[i];

            for (int j = 0; j < maxColumnCount; ++j) {
                if (gridRow[j] == null) {
                    gridRow[j] = new GridItem();
                }
            }
        }

        return maxColumnCount;
    }

    private void
    computeColumnConstrainedWidth(int constrainedWidth,
                                  GridItem[][] grid, int columnCount) {
        // Derives column widths from the cells' width floors alone, before the children are laid
        // out again, and then shares the width left in constrainedWidth among columns without a
        // floor.
        int[] colWidth = new int[columnCount];

        for (int j = 0; j < columnCount; ++j) {
            int greatestWidth = -1;

            for (int i = 0; i < rows.length; ++i) {
                GridItem item = grid[i][j];

                if (item.cell != null) {
                    CellImpl cell = item.cell;

                    // Border and padding are added so the figure is a whole cell width; a spanning
                    // cell's total is split over its columns and copied to the slots it covers.
                    int minContentWidth = minContentWidth(cell);
                    if (minContentWidth > 0) {
                        Style cellStyle = cell.style;
                        int totalWidth =
                            minContentWidth +
                            2*cellStyle.borderWidth +
                            cellStyle.paddingLeft +
                            cellStyle.paddingRight;

                        item.width = computeWidthPerColumn(totalWidth,
                                                           cell.columnSpan);
                    } else {
                        item.width = -1;
                    }

                    for (int c = 1; c < cell.columnSpan; ++c) {
                        GridItem spanned = grid[i][j + c];
                        spanned.width = item.width;
                    }
                }

                if (item.width > greatestWidth) {
                    greatestWidth = item.width;
                }

                // Reset once read, since later columns read the copies made from the spanning
                // cell; horizontalLayout writes fresh values.
                item.width = 0;
            }

            // Stays -1 when no cell in the column sets a floor; such a column counts as free
            // below.
            colWidth[j] = greatestWidth;
        }

        // Example: constrainedWidth 300, spacing 10 and column floors [100, -1, -1] give usedWidth
        // 110, as each sized column adds one gap, and 2 free columns; computeWidthPerColumn(190,
        // 2) gives (190 - 10)/2 = 90 for each.
        if (constrainedWidth > 0) {
            int usedWidth = 0;
            int freeColumns = 0;

            for (int j = 0; j < columnCount; ++j) {
                if (colWidth[j] > 0) {
                    usedWidth += horizontalSpacing + colWidth[j];
                } else {
                    ++freeColumns;
                }
            }

            int columnBaseWidth = -1;
            if (constrainedWidth > usedWidth && freeColumns > 0) {
                columnBaseWidth =
                    computeWidthPerColumn(constrainedWidth - usedWidth,
                                          freeColumns);
            }
            if (columnBaseWidth <= 0) {
                // No extra width to be distributed among free columns.
                columnBaseWidth = 1;
            }

            for (int j = 0; j < columnCount; ++j) {
                if (colWidth[j] <= 0) {
                    colWidth[j] = columnBaseWidth;
                }
            }
        }

        // With constrainedWidth 0 or less the free columns keep -1, so cells in them get no
        // constrained width.
        columnConstrainedWidth = colWidth;
    }

    /**
     * Returns minContentWidth, raised to widthSpec1. A percentage is taken of the constrained
     * width, less the cell's border and padding, and counts only when that width is known.
     */
    private int minContentWidth(CellImpl cell) {
        int width = cell.widthSpec1;

        if (width > 0 && cell.widthSpec1IsPercent) {
            Style s = cell.style;
            // For example, 50 percent of 400 with border 1 and padding 2 on each side gives 200 -
            // 6 = 194; without a known constrained width a percentage yields 0 and minContentWidth
            // alone decides.
            width = (constrainedWidth > 0) ? constrainedWidth*width/100 -
                (2*s.borderWidth + s.paddingLeft + s.paddingRight) : 0;
        }

        // widthSpec1 of -1 loses to any minContentWidth of 0 or more.
        return Math.max(width, cell.minContentWidth);
    }

    // Roughly: (total - (columnCount - 1)*horizontalSpacing)/columnCount
    // Never returns less than 1.

    private int computeWidthPerColumn(int totalWidth, int columnCount) {
        int widthPerColumn = totalWidth;

        // With spacing 5, 100 pixels over 3 columns give (100 - 10)/3 = 30; the gaps inside a span
        // belong to no column's share.
        if (columnCount > 1) {
            widthPerColumn -= (columnCount - 1)*horizontalSpacing;
            widthPerColumn /= columnCount;
        }
        if (widthPerColumn <= 0) {
            widthPerColumn = 1;
        }

        return widthPerColumn;
    }

    // Used by layoutContent().

    private void relayoutChildren() {
        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];
                // Height is passed as -1, and the width is -1 whenever any spanned column has no
                // constrained width.
                cell.gadget.layout(computeChildConstrainedWidth(cell),
                                   -1, true);
            }
        }
    }

    // Used by relayoutChildren() and getSizeConstraints(). Returns -1 if
    // any column spanned by the cell has no constrained width.
    //
    // Additionally, width returned is never 0 (0 has another special
    // meaning).

    private int computeChildConstrainedWidth(CellImpl cell) {
        int cellCol = cell.column;
        int constrainedWidth = columnConstrainedWidth[cellCol];
        if (constrainedWidth <= 0) {
            return -1;
        }

        for (int c = 1; c < cell.columnSpan; ++c) {
            int incr = columnConstrainedWidth[cellCol + c];
            if (incr <= 0) {
                return -1;
            }

            // Example: columns 80 and 60 with spacing 10, cell border 1 and padding 4 on each side
            // give 80 + 10 + 60 - 10 = 140.
            constrainedWidth += horizontalSpacing + incr;
        }

        Style cellStyle = cell.style;
        constrainedWidth -=
            2*cellStyle.borderWidth + cellStyle.paddingLeft +
            cellStyle.paddingRight;

        if (constrainedWidth <= 0) {
            constrainedWidth = 1;
        }

        return constrainedWidth;
    }

    // Used by layoutContent(). Sets item.width and fills columnWidth[]s.

    private void horizontalLayout(GridItem[][] grid, int columnCount) {
        int[] columnWidth = new int[columnCount];

        for (int j = 0; j < columnCount; ++j) {
            int maxWidth = 0;

            for (int i = 0; i < rows.length; ++i) {
                GridItem item = grid[i][j];

                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    Style cellStyle = cell.style;

                    // The gadget's laid-out width is raised to the cell's floor, so a width spec
                    // can widen a column past its child.
                    int contentWidth = Math.max(cell.gadget.width,
                                                minContentWidth(cell));

                    int totalWidth =
                        contentWidth + 2*cellStyle.borderWidth +
                        cellStyle.paddingLeft +
                        cellStyle.paddingRight;

                    // Split over spanned columns with the same rule computeColumnConstrainedWidth
                    // uses; each column then takes the widest share found in it.
                    item.width = computeWidthPerColumn(totalWidth,
                                                       cell.columnSpan);

                    for (int c = 1; c < cell.columnSpan; ++c) {
                        grid[i][j + c].width = item.width;
                    }
                }

                if (item.width > maxWidth) {
                    maxWidth = item.width;
                }
            }

            columnWidth[j] = maxWidth;
        }

        // Columns are placed left to right with horizontalSpacing between them; a cell's width
        // adds the columns and inner gaps it spans.
        int cellX = 0;

        for (int j = 0; j < columnCount; ++j) {
            if (j > 0) {
                cellX += horizontalSpacing;
            }

            for (int i = 0; i < rows.length; ++i) {
                GridItem item = grid[i][j];

                if (item.cell != null) {
                    CellImpl cell = item.cell;

                    cell.x = cellX;

                    cell.width = columnWidth[j];
                    for (int c = 1; c < cell.columnSpan; ++c) {
                        cell.width += horizontalSpacing + columnWidth[j + c];
                    }

                    Style cellStyle = cell.style;

                    // textAlign values other than 1 and 2 give left alignment. Centering adds half
                    // the room left after border, padding and gadget: a 100-pixel cell with border
                    // 1, padding 2 on each side and a 50-pixel gadget puts it 3 + 22 = 25 pixels
                    // from the cell's left.
                    switch (cellStyle.textAlign) {
                    default:
                        cell.gadget.x = cell.x +
                            cellStyle.borderWidth + cellStyle.paddingLeft;
                        break; // default: left
                    case 2:
                        cell.gadget.x = cell.x + cellStyle.borderWidth +
                            cellStyle.paddingLeft +
                            (cell.width -
                             2*cellStyle.borderWidth -
                             cellStyle.paddingLeft -
                             cellStyle.paddingRight -
                             cell.gadget.width)/2;
                        break; // case 2: centered
                    case 1:
                        cell.gadget.x = cell.x + cell.width -
                            cellStyle.borderWidth - cellStyle.paddingRight -
                            cell.gadget.width;
                        break; // case 1: right
                    } // switch
                } // if
            } // for i

            cellX += columnWidth[j];
        } // for j

        // Sum of columns and gaps, at least 1 so an empty table still has a width.
        width = cellX;
        if (width < 1) {
            width = 1;
        }
    }

    // Used by layoutContent(). Sets:
    // - item.height,
    // - cell.gadgetBaseLine if baseline-aligned,
    // - cell.rowBaseLine,
    // - cell.y, cell.height and gadget.y.
    // Fills rowHeight[]s.

    private void verticalLayout(GridItem[][] grid, int columnCount) {
        int[] rowHeight = new int[rows.length];

        for (int i = 0; i < rows.length; ++i) {
            GridItem[] gridRow = grid[i];
            int rowBaseLine = 0;

            for (int j = 0; j < columnCount; ++j) {
                GridItem item = gridRow[j];

                if (item.cell != null) {
                    CellImpl cell = item.cell;
                    Style cellStyle = cell.style;

                    int totalHeight = cell.gadget.height +
                        2*cellStyle.borderWidth + cellStyle.paddingTop +
                        cellStyle.paddingBottom;

                    // A rowspanning cell's height is split over its rows like widths over columns,
                    // and copied to the slot in the same column of each covered row.
                    item.height = computeHeightPerRow(totalHeight,
                                                      cell.rowSpan);

                    int endRow = Math.min(rows.length, i + cell.rowSpan);
                    for (int r = i + 1; r < endRow; ++r) {
                        grid[r][j].height = item.height;
                    }

                    // About drawing.
                    switch (cellStyle.verticalAlign) {
                    case 3:
                    case 5:
                    case 6:
                        break;

                    default:
                        // Only baseline-aligned cells, every verticalAlign except 3, 5 and 6, get
                        // a baseline: the first baseline of a TextLines gadget, or the gadget's
                        // bottom when it is not TextLines or reports a negative value. rowBaseLine
                        // adds the cell's top border and padding.
                        if (cell.gadget instanceof TextLines) {
                            cell.gadgetBaseLine =
                                ((TextLines) cell.gadget).getFirstBaseLine();
                        } else {
                            cell.gadgetBaseLine = -1;
                        }
                        if (cell.gadgetBaseLine < 0) {
                            cell.gadgetBaseLine = cell.gadget.height;
                        }

                        cell.rowBaseLine =
                            cellStyle.borderWidth + cellStyle.paddingTop +
                            cell.gadgetBaseLine;
                        // The row keeps the lowest baseline among its cells.
                        if (cell.rowBaseLine > rowBaseLine) {
                            rowBaseLine = cell.rowBaseLine;
                        }
                        break;
                    } // switch
                } // if
            } // for j

            int maxHeight = 0;

            // About drawing.
            for (int j = 0; j < columnCount; ++j) {
                GridItem item = gridRow[j];
                CellImpl cell = item.cell;

                // Baseline cells are padded at the top by the gap to the row's baseline, so their
                // height grows by the same amount; baselines 12 and 20 make the first cell 8
                // pixels taller and put both at 20. Cells never baseline-aligned keep rowBaseLine
                // -1 and are not padded.
                if (cell != null && cell.rowBaseLine > 0) {
                    item.height += rowBaseLine - cell.rowBaseLine;
                    cell.rowBaseLine = rowBaseLine;
                    if (item.height > maxHeight) {
                        maxHeight = item.height;
                    }
                } else {
                    if (item.height > maxHeight) {
                        maxHeight = item.height;
                    }
                }
            }

            rowHeight[i] = maxHeight;
        }

        int cellY = 0;

        // Rows are stacked top to bottom with verticalSpacing between them, the same way columns
        // are placed.
        for (int i = 0; i < rows.length; ++i) {
            GridItem[] gridRow = grid[i];

            if (i > 0) {
                cellY += verticalSpacing;
            }

            for (int j = 0; j < columnCount; ++j) {
                GridItem item = gridRow[j];

                if (item.cell != null) {
                    CellImpl cell = item.cell;

                    cell.y = cellY;

                    // A rowspanning cell's height adds the rows and gaps it covers.
                    cell.height = rowHeight[i];
                    int endRow = Math.min(rows.length, i + cell.rowSpan);
                    for (int r = i + 1; r < endRow; ++r) {
                        cell.height += verticalSpacing + rowHeight[r];
                    }

                    Style cellStyle = cell.style;

                    // About drawing.
                    switch (cellStyle.verticalAlign) {
                    case 3:
                        cell.gadget.y = cell.y +
                           cellStyle.borderWidth + cellStyle.paddingTop;
                        break; // case 3: top

                    case 5:
                        cell.gadget.y = cell.y +
                           cellStyle.borderWidth + cellStyle.paddingTop +
                           (cell.height - 2*cellStyle.borderWidth -
                            cellStyle.paddingTop - cellStyle.paddingBottom -
                           cell.gadget.height)/2;
                        break; // case 5: middle

                    case 6:
                        cell.gadget.y =
                            cell.y + cell.height - cellStyle.borderWidth -
                            cellStyle.paddingBottom - cell.gadget.height;
                        break; // case 6: bottom

                    default:
                        // Puts the gadget's baseline on the row's baseline, both measured from the
                        // cell's top.
                        cell.gadget.y = cell.y + cell.rowBaseLine -
                                        cell.gadgetBaseLine;
                        break; // default: baseline
                    } // switch
                } // if
            } // for j

            cellY += rowHeight[i];
        } // for i

        // Sum of rows and gaps, at least 1.
        height = cellY;
        if (height < 1) {
            height = 1;
        }
    }

    // Roughly: (total - (rowCount - 1)*verticalSpacing)/rowCount
    // Never returns less than 1.

    private int computeHeightPerRow(int totalHeight, int rowCount) {
        int heightPerRow = totalHeight;

        // With spacing 4, 50 pixels over 2 rows give (50 - 4)/2 = 23.
        if (rowCount > 1) {
            heightPerRow -= (rowCount - 1)*verticalSpacing;
            heightPerRow /= rowCount;
        }

        if (heightPerRow <= 0) {
            heightPerRow = 1;
        }

        return heightPerRow;
    }

    public void getSizeConstraints(Gadget child, Dimension constraints) {
        // Height is always left at -1; width stays -1 unless the child has a placed cell whose
        // columns all have a constrained width.
        constraints.height = -1;
        constraints.width = -1;

        CellImpl cell = fetchCell(child);
       
        if (cell == null) {
            return;
        }

        // The cached width is reused only while above 0; -1 means not computed or no width, and
        // computeChildConstrainedWidth never returns 0, so 0 cannot pass for a cached value.
        if (cachedCellConstrainedWidth > 0) {
            constraints.width = cachedCellConstrainedWidth; 
        } else if (cell.column >= 0) {

            // computeChildConstrainedWidth() => cannot return 0 !

            constraints.width =
                cachedCellConstrainedWidth = computeChildConstrainedWidth(cell);
        }
    }

    // Used by getSizeConstraints() and paintRelayout().
    // Caches the cell found.

    private CellImpl fetchCell(Gadget gadget) {
        // Compared by identity; a hit keeps the width cached for this cell.
        if (cachedCell != null && cachedCell.gadget == gadget) {
            return cachedCell;
        }

        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];

                if (cell.gadget == gadget) {
                    cachedCell = cell;
                    cachedCellRowIndex = i;
                    // A different cell invalidates the width cached for the previous one.
                    cachedCellConstrainedWidth = -1;

                    return cell;
                }
            }
        }

        return null;
    }

    // Tries to repaint only the cell of the child, or to relayout only
    // the rows starting at the row of the child, before falling back to
    // a full relayout.

    public void paintRelayout(Gadget child, int prevWidth, int prevHeight,
                              int damagedSide, int damagedLength) {
        CellImpl childCell = fetchCell(child);
        if (childCell == null) {
            return;
        }

        if (childCell.column < 0) {
            // Cell not placed in the grid yet.
            super.paintRelayout(child, prevWidth, prevHeight,
                                damagedSide, damagedLength);
            return;
        }

        // Cell coordinates are relative to the table's content area, so positions set here add the
        // table's own border and padding.
        int tableLeft = style.borderWidth + style.paddingLeft;
        int tableTop = style.borderWidth + style.paddingTop;

        boolean sameWidth = (child.width == prevWidth);

        Style childCellStyle = childCell.style;
        int contentLeft =
            childCellStyle.borderWidth + childCellStyle.paddingLeft;
        int contentWidth =
            childCell.width - contentLeft -
            childCellStyle.borderWidth - childCellStyle.paddingRight;

        if (!sameWidth) {
            // The child no longer fits in its cell: the column width
            // must change.

            if (prevWidth >= contentWidth || child.width > contentWidth) {
                super.paintRelayout(child, prevWidth, prevHeight,
                                    damagedSide, damagedLength);
                return;
            }

            // prevWidth < contentWidth && child.width <= contentWidth
            // => simply re-align cell content

            switch (childCellStyle.textAlign) {
            default:
                // nothing to move
                break;

            case 1:
                child.x = tableLeft + childCell.x + childCell.width -
                          childCellStyle.borderWidth -
                          childCellStyle.paddingRight - child.width;
                break; // case 1: right

            case 2:
                child.x = tableLeft + childCell.x + contentLeft +
                          (contentWidth - child.width)/2;
                break; // case 2: centered
            }
        } // new_content_width <= old_content_width

        int contentTop =
            childCellStyle.borderWidth + childCellStyle.paddingTop;
        int contentHeight =
            childCell.height - contentTop -
            childCellStyle.borderWidth - childCellStyle.paddingBottom;

        // The baseline before the change, compared below to detect a vertical shift.
        int prevBaseLine = childCell.gadgetBaseLine;

        // Recomputes the baseline by the same rule verticalLayout uses, so it reflects the child's
        // new height.
        switch (childCellStyle.verticalAlign) {
        case 3:
        case 5:
        case 6:
            break;

        default:
           if (child instanceof TextLines) {
                childCell.gadgetBaseLine =
                    ((TextLines) child).getFirstBaseLine();
            } else {
                childCell.gadgetBaseLine = -1;
            }
            if (childCell.gadgetBaseLine < 0) {
                childCell.gadgetBaseLine = child.height;
            }
            break;
        } // switch

        // gadgetBaseLine stays -1 only for cells never baseline-aligned. Those repaint while the
        // child still fits in the content height. A
        // baseline cell repaints only when its baseline did not move, and its part below the
        // baseline was strictly smaller than the room under the row baseline and still fits there.
        // The strict test means the old descent did not set the row height.
        if (childCell.gadgetBaseLine < 0 &&
                child.height <= contentHeight ||

            childCell.gadgetBaseLine == prevBaseLine &&
                    /* No vertical shift and the child still fits in its
                       cell. */
                    (prevHeight - prevBaseLine <
                        contentHeight - childCell.rowBaseLine &&
                     child.height - childCell.gadgetBaseLine <=
                         contentHeight - childCell.rowBaseLine)) {
            // Simply re-draw cell content.

            // About drawing.
            switch (childCellStyle.verticalAlign) {
            // Top-aligned content keeps its y, middle and bottom are recomputed within the
            // unchanged cell height, and baseline content keeps its y because its baseline did not
            // move.
            case 3:
                break; // case 3: top

            case 5:
                child.y = tableTop + childCell.y + contentTop +
                      (contentHeight - child.height)/2;
                break; // case 5: middle

            case 6:
                child.y = tableTop + childCell.y + childCell.height -
                          childCellStyle.borderWidth -
                          childCellStyle.paddingBottom - child.height;
                break; // case 6: bottom

            default:
                break; // default: baseline
            } // switch

            // Repaints only the cell's content area, in the table's coordinates.
            repaint(tableLeft + childCell.x + contentLeft,
                    tableTop + childCell.y + contentTop,
                    contentWidth,
                    contentHeight);
            return;
        }

        // Else the row of the child and the rows below must be shifted.

        if (!verticalRelayoutFromRow(cachedCellRowIndex,
                                     childCell.y, childCell.height)) {
            // Cells spanning several rows: fall back to a full relayout.
            super.paintRelayout(child, prevWidth, prevHeight,
                                damagedSide, damagedLength);
        }
    }

    private boolean verticalRelayoutFromRow(int rowIndex,
                                            int rowY, int rowHeight) {
        // Recomputes one row's height and baselines from current gadget sizes, repositions the
        // row's gadgets and moves every later row by the change in height. It returns false as
        // soon as it meets a cell spanning rows, after any earlier cells in the row were already
        // updated.
        CellImpl[] fromRow = rows[rowIndex];

        // Update rowBaseLine, cell.height, find rowHeight for the *whole
        // row*.

        int rowBaseLine = 0;

        // Can only do that if *each* cell in the row has rowSpan == 1.
        for (int j = 0; j < fromRow.length; ++j) {
            CellImpl cell = fromRow[j];

            if (cell.rowSpan > 1) {
                return false;
            }

            Style cellStyle = cell.style;

            // Restarts from the gadget's height plus border and padding, the formula
            // verticalLayout uses for a one-row cell.
            cell.height = cell.gadget.height +
                          2*cellStyle.borderWidth +
                          cellStyle.paddingTop +
                          cellStyle.paddingBottom;

            switch (cellStyle.verticalAlign) {
            case 3:
            case 5:
            case 6:
                break;
            default:
                // Uses each cell's stored gadgetBaseLine: the changed child's was just updated by
                // paintRelayout, the others keep their value from the last layout.
                cell.rowBaseLine = cellStyle.borderWidth +
                                   cellStyle.paddingTop +
                                   cell.gadgetBaseLine;
                if (cell.rowBaseLine > rowBaseLine) {
                    rowBaseLine = cell.rowBaseLine;
                }
                break;
            } // switch
        } // for j

        // rowHeight arrives as the child's cell height from the last layout, which for a one-row
        // cell equals the old row height, and is then reused as the running maximum.
        int prevRowHeight = rowHeight;
        rowHeight = 0;

        for (int j = 0; j < fromRow.length; ++j) {
            CellImpl cell = fromRow[j];

            // About drawing.
            if (cell.rowBaseLine > 0) {
                cell.height += rowBaseLine - cell.rowBaseLine;
                cell.rowBaseLine = rowBaseLine;
                if (cell.height > rowHeight) {
                    rowHeight = cell.height;
                }
            } else {
                if (cell.height > rowHeight) {
                    rowHeight = cell.height;
                }
            }
        } // for j

        int tableTop = style.borderWidth + style.paddingTop;

        for (int j = 0; j < fromRow.length; ++j) {
            CellImpl cell = fromRow[j];
            // Every cell in the row takes the full row height before its gadget is placed.
            cell.height = rowHeight;

            Style cellStyle = cell.style;

            // About drawing.
            switch (cellStyle.verticalAlign) {
            case 3:
                cell.gadget.y = tableTop + cell.y +
                    cellStyle.borderWidth + cellStyle.paddingTop;
                break;

            case 5:
                cell.gadget.y = tableTop + cell.y +
                   cellStyle.borderWidth + cellStyle.paddingTop +
                   (cell.height - 2*cellStyle.borderWidth -
                    cellStyle.paddingTop - cellStyle.paddingBottom -
                    cell.gadget.height)/2;
                break;

            case 6:
                cell.gadget.y =
                    tableTop + cell.y + cell.height - cellStyle.borderWidth -
                    cellStyle.paddingBottom - cell.gadget.height;
                break;

            default:
                // i.e. baseLine_y - gadget_baseLine
                cell.gadget.y = tableTop + cell.y + cell.rowBaseLine -
                                cell.gadgetBaseLine;
                break;
            } // switch
        } // for j

        // Update cell.y and gadget.y for all rows downward.

        int delta = rowHeight - prevRowHeight;

        // Example: a row growing from 30 to 42 pixels moves each cell and gadget below down by 12
        // and makes the table 12 pixels taller; a shrinking row gives a negative delta.
        for (int i = rowIndex + 1; i < rows.length; ++i) {
            CellImpl[] cells = rows[i];

            for (int j = 0; j < cells.length; ++j) {
                CellImpl cell = cells[j];

                cell.y += delta;
                cell.gadget.y += delta;
            }
        }

        // The parent then gets the old height, height - delta, and the length from the changed
        // row's top to the table's new bottom.
        height += delta;

        // Let the parent relayout what follows the row.
        parent.paintRelayout(this, width, height - delta,
                             2,
                             height - (tableTop + rowY));

        // Tells paintRelayout that no full relayout is needed.
        return true;
    }

    protected void paintContent(Graphics g) {
        // Draws each placed cell's box through a graphics context limited to the cell, skipping
        // unplaced cells and cells outside the clip, then lets the superclass paint the children
        // afterwards.
        Rectangle clip = g.getClipBounds();

        int contentTop = style.borderWidth + style.paddingTop;
        int contentLeft = style.borderWidth + style.paddingLeft;

        for (int i = 0; i < rows.length; ++i) {
            CellImpl[] row = rows[i];

            for (int j = 0; j < row.length; ++j) {
                CellImpl cell = row[j];
                // The overlap test uses strict comparisons, so a cell that only touches the clip
                // edge is skipped; a null clip draws every placed cell.
                if (!(cell.column >= 0) || clip != null &&
                    !(contentLeft + cell.x < clip.x + clip.width &&
                      contentTop + cell.y < clip.y + clip.height &&
                      contentLeft + cell.x + cell.width > clip.x &&
                      contentTop + cell.y + cell.height > clip.y)) {
                    continue;
                }

                Graphics g2 = g.create(contentLeft + cell.x,
                                       contentTop + cell.y,
                                       cell.width, cell.height);
                try {
                    Box.drawBox(g2, cell.style, cell.width, cell.height);
                } finally {
                    // Runs even if drawing throws, so each created context is released.
                    g2.dispose();
                }
            }
        }

        super.paintContent(g);
    }

    protected void printContent(Graphics g) {
        // Printing draws exactly as painting does.
        paintContent(g);
    }
}
