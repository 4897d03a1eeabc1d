package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmleditapp.tableedit.Cell;
import com.obdelio.xmleditapp.tableedit.Row;
import com.obdelio.xmleditapp.tableedit.RowGroup;
import com.obdelio.xmleditapp.tableedit.SpanHelper;
import com.obdelio.xmleditapp.tableedit.TableBody;
import com.obdelio.xmleditapp.tableedit.TableComponent;

public class HTMLTableBody extends TableBody
{
    protected Col[] cols;

    public HTMLTableBody(Element tableElement)
    {
        super(tableElement);
    }

    public void initCols(Col[] cols)
    {
        if (this.cols != null) {
            throw new IllegalStateException();
        }
        this.cols = cols;
        layoutCols();
    }

    /**
     * Gives each top-level entry the next zero-based start column. A colgroup with child cols
     * takes the sum of their spans instead of its span attribute. For example, cols of span 2 and
     * 3 give the group span 5, and the next entry starts 5 columns later.
     */
    protected void layoutCols()
    {
        int startColumn = 0;

        for (int i = 0; i < cols.length; ++i) {            
            Col col = cols[i];
            col.start = startColumn;

            int colSpan;

            if (col instanceof ColGroup) {
                ColGroup colGroup = (ColGroup) col;

                Col[] groupCols = colGroup.cols;
                if (groupCols.length > 0) {
                    colSpan = 0;
                    int startColumn2 = startColumn;

                    for (int j = 0; j < groupCols.length; ++j) {
                        Col col2 = groupCols[j];
                        col2.start = startColumn2;
                        startColumn2 += col2.span;
                        colSpan += col2.span;
                    }

                    col.span = colSpan;
                } else {
                    colSpan = col.span;
                }
            } else {
                colSpan = col.span;
            }

            startColumn += colSpan;
        }
    }

    /**
     * Places every cell on one grid spanning all row groups. columnCount becomes the widest row
     * and rowCount the total number of rows.
     */
    protected void layoutCells()
    {
        SpanHelper spanHelper = new SpanHelper();
        columnCount = 0;

        for (int i = 0; i < rowGroups.length; ++i) {            
            RowGroup rowGroup = rowGroups[i];

            Row[] rows = rowGroup.getRows();
            for (int j = 0, rowCount = rows.length; j < rowCount; ++j) {            
                Row row = rows[j];

                int row_ = spanHelper.getNextRow();
                spanHelper.addRow();

                int column_;
                int rowSpan, colSpan;

                Cell[] cells = row.getCells();
                for (int k = 0; k < cells.length; ++k) {            
                    Cell cell = cells[k];
                    column_ = spanHelper.getNextColumn();

                    rowSpan = cell.getRowSpan();
                    if (rowSpan >= 0) {
                        // A span of 0, or one past the group's last row, is cut to the rows left
                        // in this group. For example, row j=2 of 5 rows with rowspan 0 gets 3.
                        if (rowSpan == 0)
                            rowSpan = 1000000; // means ``to the end of the row group''.
                        
                        if (j + rowSpan > rowCount)
                            rowSpan = rowCount - j; // does not exceed the number of rows in the section.
                    }
                    if (rowSpan <= 0)
                        rowSpan = 1;

                    colSpan = cell.getColumnSpan();
                    // colspan 0 extends to the end of the colgroup holding the cell's column. For
                    // example, a group starting at 2 with span 4 gives a cell at column 3 a span
                    // of 4-(3-2)=3. With no enclosing colgroup the span falls back to 1.
                    if (colSpan == 0) {
                        Col col = getColContaining(column_);
                        if (col != null) {
                            ColGroup colGroup = null;
                            if (col instanceof ColGroup)
                                colGroup = (ColGroup) col;
                            else {
                                TableComponent parent = 
                                    col.getParentComponent();
                                if (parent instanceof ColGroup)
                                    colGroup = (ColGroup) parent;
                            }

                            if (colGroup != null) {
                                colSpan = colGroup.span - (column_-colGroup.start);
                                // Span to the end of the containing colgroup.
                            }
                        }
                    }
                    if (colSpan <= 0)
                        colSpan = 1;

                    cell.setBounds(row_, column_, rowSpan, colSpan);
                    spanHelper.addCell(rowSpan, colSpan, column_);
                }

                // The next free column after this row's cells is its width.
                column_ = spanHelper.getNextColumn();
                if (column_ > columnCount) {
                    columnCount = column_;
                }
            }
        }

        rowCount = spanHelper.getNextRow();
    }

    public Col[] getCols()
    {
        return cols;
    }

    /**
     * Returns the innermost entry covering column: a child col of the matching colgroup if one
     * covers it, else the top-level col or colgroup. Returns null past the last col. This relies
     * on the starts set by layoutCols.
     */
    public Col getColContaining(int column)
    {
        Col result = null;

        // Colgroup?
        for (int i = 0; i < cols.length; ++i) {            
            Col col = cols[i];
            if (column >= col.start &&
                column < col.start + col.span) {
                result = col;
                break;
            }
        }

        if (result != null && result instanceof ColGroup) {
            // Col?
            Col[] cols2 = ((ColGroup) result).cols;
            for (int i = 0; i < cols2.length; ++i) {            
                Col col2 = cols2[i];
                if (column >= col2.start &&
                    column < col2.start + col2.span) {
                    result = col2;
                    break;
                }
            }
        }

        return result;
    }
}
