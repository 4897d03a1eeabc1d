package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.edit.ClipboardSupport;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmleditapp.tableedit.Cell;
import com.obdelio.xmleditapp.tableedit.Row;
import com.obdelio.xmleditapp.tableedit.RowGroup;
import com.obdelio.xmleditapp.tableedit.TableBody;
import com.obdelio.xmleditapp.tableedit.TableComponent;
import com.obdelio.xmleditapp.tableedit.TableEditor;

public class HTMLTableEditor extends TableEditor
    implements TableAttributeNames
{
    /**
     * Cols are collected and laid out before the row groups are read. Returns null when a row
     * group or row is empty; invalidTableReason then holds the message.
     */
    protected TableBody createTableBody(Element tableElement)
    {
        TableBody tableBody = new HTMLTableBody(tableElement);

        Col[] cols = collectCols(tableElement, tableBody);
        ((HTMLTableBody) tableBody).initCols(cols);

        RowGroup[] rowGroups = collectRowGroups(tableElement, tableBody);
        if (rowGroups == null) {
            return null;
        }

        tableBody.initRowGroups(rowGroups);
        return tableBody;
    }

    private final RowGroup[] collectRowGroups(Element tableElement, 
        TableBody tableBody)
    {
        RowGroup[] rowGroups = new RowGroup[tableElement.getChildElementCount()];
        int rowGroupCount = 0;
        boolean tbodyFound = false;

        for (Node childNode=tableElement.getFirstChild(); childNode != null; 
            childNode = childNode.getNextSibling()) {
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                String localName = childElement.getLocalName();

                if ("tbody".equals(localName) || "thead".equals(localName) || 
                    "tfoot".equals(localName)) {
                    RowGroup rowGroup = new RowGroup(tableBody, 
                        childElement);
                    Row[] rows = collectRows(childElement, rowGroup);
                    if (rows == null) {
                        return null;
                    }

                    rowGroup.initRows(rows);
                    rowGroups[rowGroupCount++] = rowGroup;

                    if ("tbody".equals(localName))
                        tbodyFound = true;
                }
            }
        }

        // This implicit group has no peer element and goes after any thead or tfoot. It too must
        // hold a tr, or collectRows rejects the whole table.
        if (! tbodyFound) {
            // Tacitly assume that all rows directly contained in the table
            // belong to the one and only implicit tbody.
            RowGroup rowGroup = new RowGroup(tableBody, null);
            Row[] rows = collectRows(tableElement, rowGroup);
            if (rows == null) {
                return null;
            }

            rowGroup.initRows(rows);
            rowGroups[rowGroupCount++] = rowGroup;
        }

        return (RowGroup[]) MiscUtil.trimToSize(rowGroups, rowGroupCount);
    }

    /**
     * Only tr children count. An empty group, or any row without cells, sets invalidTableReason
     * and returns null.
     */
    private final Row[] collectRows(Element rowGroupElement, 
        RowGroup rowGroup)
    {
        Row[] rows = new Row[rowGroupElement.getChildElementCount()];
        int rowCount = 0;

        for (Node childNode=rowGroupElement.getFirstChild(); childNode != null; 
            childNode = childNode.getNextSibling()) {
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                if ("tr".equals(childElement.getLocalName())) {
                    Row row = new Row(rowGroup, childElement); 
                    Cell[] cells = collectCells(childElement, row);
                    if (cells == null) {
                        return null;
                    }

                    row.initCells(cells);
                    rows[rowCount++] = row;
                }
            }
        }

        if (rowCount == 0) {
            invalidTableReason = 
                Msg.msg("emptyRowGroup", rowGroupElement);
            return null;
        }
        
        return (Row[]) MiscUtil.trimToSize(rows, rowCount);
    }

    /**
     * Only td and th children count. Spans are read with a minimum of 0 and a default of 1; a 0 is
     * kept so layoutCells can stretch the cell. The position stays -1 until layoutCells sets the
     * bounds.
     */
    private final Cell[] collectCells(Element rowElement, Row row)
    {
        Cell[] cells = new Cell[rowElement.getChildElementCount()];
        int cellCount = 0;

        for (Node childNode=rowElement.getFirstChild(); childNode != null; 
            childNode = childNode.getNextSibling()) {
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                String localName = childElement.getLocalName();
                if ("td".equals(localName) || "th".equals(localName)) {
                    int rowSpan = childElement.getIntAttribute(
                        ROWSPAN, 0, Integer.MAX_VALUE, 1);
                    int colSpan = childElement.getIntAttribute(
                        COLSPAN, 0, Integer.MAX_VALUE, 1);
                    Cell cell = new Cell(row, childElement, 
                        -1, -1, rowSpan, colSpan);

                    cells[cellCount++] = cell;
                }
            }
        }

        if (cellCount == 0) {
            invalidTableReason = Msg.msg("emptyRow", rowElement);
            return null;
        }

        return (Cell[]) MiscUtil.trimToSize(cells, cellCount);
    }

    /**
     * Recurses into a colgroup with the ColGroup as parent, so tableBody is null there and
     * colgroups nested deeper are skipped. span has a minimum of 1 and a default of 1; start is
     * set later by layoutCols.
     */
    private final Col[] collectCols(Element tableElement, 
        TableComponent parent)
    {
        TableBody tableBody = 
            (parent instanceof TableBody) ? (TableBody) parent : null; 

        Col[] cols = new Col[tableElement.getChildElementCount()];
        int colCount = 0;

        for (Node childNode=tableElement.getFirstChild(); childNode != null; 
            childNode = childNode.getNextSibling()) {
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                String localName = childElement.getLocalName();
                if ("col".equals(localName)) {
                    int span = childElement.getIntAttribute(
                        SPAN, 1, Integer.MAX_VALUE, 1);
                    Col col = new Col(parent, childElement, 0, span);
                    cols[colCount++] = col;
                } else if ("colgroup".equals(localName) && (tableBody != null)) {
                    int span = childElement.getIntAttribute(
                        SPAN, 1, Integer.MAX_VALUE, 1);
                    ColGroup colGroup = new ColGroup(tableBody, childElement, 0, span);
                    Col[] groupCols = collectCols(childElement, colGroup);
                    colGroup.initCols(groupCols);
                    cols[colCount++] = colGroup;
                }
            }
        }

        return (Col[]) MiscUtil.trimToSize(cols, colCount);
    }

    // -------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------

    public boolean canInsertColumn(boolean before, Element selectedElement)
    {
        // Column commands need a td or th at or above the selection.
        Element cellElement = findSelectedCell(selectedElement);
        return cellElement != null;
    }

    public boolean canPasteColumn(boolean before, Element selectedElement, 
        String cpMode, ClipboardSupport clipboard)
    {
        // Pasting also needs clipboard content accepted by checkPastable in the given mode.
        Element cellElement = findSelectedCell(selectedElement);
        if (cellElement == null) {
            return false;
        }
                        
        TableComponent[] copied = checkPastable(cpMode, clipboard);
        if (copied == null) {
            return false;
        }
        
        return true;
    }

    public boolean canDeleteColumn(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        return cellElement != null;
    }

    public boolean canCutColumn(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        return cellElement != null;
    }

    public boolean canCopyColumn(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        return cellElement != null;
    }

    public boolean canInsertRow(boolean before, Element selectedElement)
    {
        // Row commands accept a selected tr as well as anything inside a cell.
        Element selected = findSelectedRowOrCell(selectedElement);
        return selected != null;
    }

    public boolean canPasteRow(boolean before, Element selectedElement, 
        String cpMode, ClipboardSupport clipboard)
    {
        Element selected = findSelectedRowOrCell(selectedElement);
        if (selected == null) {
            return false;
        }
                        
        TableComponent[] copied = checkPastable(cpMode, clipboard);
        if (copied == null) {
            return false;
        }
        
        return true;
    }

    public boolean canDeleteRow(Element selectedElement)
    {
        Element selected = findSelectedRowOrCell(selectedElement);
        return selected != null;
    }

    public boolean canCutRow(Element selectedElement)
    {
        Element selected = findSelectedRowOrCell(selectedElement);
        return selected != null;
    }

    public boolean canCopyRow(Element selectedElement)
    {
        Element selected = findSelectedRowOrCell(selectedElement);
        return selected != null;
    }

    public boolean canIncrColumnSpan(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        return (cellElement != null);
    }

    public boolean canDecrColumnSpan(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        if (cellElement == null) {
            return false;
        }

        // Any colspan other than 1, including 0, can be decremented.
        int colSpan = 
            cellElement.getIntAttribute(COLSPAN, 0, Integer.MAX_VALUE, 1);
        return colSpan != 1;
    }

    public boolean canIncrRowSpan(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        return (cellElement != null);
    }

    public boolean canDecrRowSpan(Element selectedElement)
    {
        Element cellElement = findSelectedCell(selectedElement);
        if (cellElement == null) {
            return false;
        }

        // Same rule as colspan: 0 or more than 1 can be decremented.
        int rowSpan = 
            cellElement.getIntAttribute(ROWSPAN, 0, Integer.MAX_VALUE, 1);
        return rowSpan != 1;
    }

    // ---

    private Element findSelectedCell(Element selectedElement)
    {
        // Walks up from the selection, so content nested in a cell resolves to that td or th.
        Element element = selectedElement;
        while (element != null) {
            String localName = element.getLocalName();
            if ("td".equals(localName) || "th".equals(localName))
                return element;
            element = element.getParentElement();
        }
        return null;
    }

    private Element findSelectedRowOrCell(Element selectedElement)
    {
        // Unlike findSelectedCell, selectedElement must not be null here.
        String localName = selectedElement.getLocalName();
        if ("tr".equals(localName))
            return selectedElement;

        return findSelectedCell(selectedElement);
    }

    // ---

    protected void doInsertColumn(boolean before, Cell newCell)
    {
        // After the superclass inserts the cells, the col covering the new column is widened so
        // the col spans still add up to the grid width.
        super.doInsertColumn(before, newCell);
        int column = newCell.getStartColumn();
        colIncrSpan(column);
    }

    protected Element[] doPasteColumn(boolean before, Cell startCell, 
        Cell[] copiedCells)
    {
        Element[] cellElements = 
            super.doPasteColumn(before, startCell, copiedCells);

        int column = startCell.getStartColumn();
        colIncrSpan(column);

        return cellElements;
    }

    /**
     * The written span is the cached Col span plus one; the attribute itself is not reread. A
     * column with no covering col changes nothing.
     */
    private void colIncrSpan(int column)
    {
        Col col = ((HTMLTableBody) getTableBody()).getColContaining(column);
        if (col != null) {
            col.getPeerElement().putAttribute(SPAN,
                Integer.toString(col.getSpan() + 1));
        }
    }

    protected void doDeleteColumn(Cell firstCellInColumn, Cell[] deletedCells)
    {
        // The covering col is looked up from the deleted column's start.
        super.doDeleteColumn(firstCellInColumn, deletedCells);
        int column = firstCellInColumn.getStartColumn();
        colDecrSpan(column);
    }

    /**
     * A span above 1 just shrinks by one. A span-1 col is removed. If it is the only col of its
     * colgroup, the colgroup is removed instead, so no empty group is left to fall back on its own
     * span. A span-1 colgroup without cols is removed itself.
     */
    private void colDecrSpan(int column)
    {
        Col col = ((HTMLTableBody) getTableBody()).getColContaining(column);
        if (col != null) {
            Element colOrGroupElement = col.getPeerElement();

            if (col.getSpan() > 1) {
                colOrGroupElement.putAttribute(SPAN,
                    Integer.toString(col.getSpan() - 1));
            } else {
                if (col instanceof ColGroup) {
                    // colOrGroupElement stays
                } else {
                    TableComponent parent = col.getParentComponent();
                    if (parent instanceof ColGroup &&
                        ((ColGroup) parent).getCols().length == 1) {
                        colOrGroupElement = ((ColGroup) parent).getPeerElement();
                    }
                }

                colOrGroupElement.getParent().removeChild(colOrGroupElement);
            }
        }
    }

    // ---

    protected static final Name[] CELL_ALIGNMENT_ATTRIBUTES =
    {
        ALIGN, 
        CHAR, 
        CHAROFF, 
        VALIGN
    };

    protected Element newRowElement(Element copied)
    {
        // Only the alignment attributes carry over; the new row starts with no cells.
        Element newElement = new Element(copied.getName());
        copyAttributes(copied, newElement, CELL_ALIGNMENT_ATTRIBUTES);
        return newElement;
    }

    private static final void copyAttributes(Element fromElement, Element toElement,
        Name[] attributeNames)
    {
        for (int i = 0; i < attributeNames.length; ++i) {
            Name attributeName = attributeNames[i];
            String value = fromElement.getAttribute(attributeName);
            if (value != null) {
                toElement.putAttribute(attributeName, value);
            }
        }
    }

    protected Element newCellElement(Element copied)
    {
        // Alignment attributes carry over, and the cell gets one empty Text child instead of no
        // content.
        Element newElement = new Element(copied.getName());
        copyAttributes(copied, newElement, CELL_ALIGNMENT_ATTRIBUTES);
        newElement.appendChild(new Text());
        return newElement;
    }

    protected boolean isCellElement(Element element)
    {
        String localName = element.getLocalName();
        return "td".equals(localName) || 
            "th".equals(localName);
    }

    /**
     * Only spans are written, since row and column follow from the element's position. A span of 1
     * or less drops the attribute, matching the default of 1 used when reading.
     */
    protected void cellElementSetBounds(Element cellElement,
        int row, int column, int rowSpan, int colSpan)
    {
        if (rowSpan > 1) {
            cellElement.putAttribute(ROWSPAN, Integer.toString(rowSpan));
        } else {
            cellElement.removeAttribute(ROWSPAN);
        }

        if (colSpan > 1) {
            cellElement.putAttribute(COLSPAN, Integer.toString(colSpan));
        } else {
            cellElement.removeAttribute(COLSPAN);
        }
    }

    /**
     * Children of each peer, in order, are copied after the target's existing content. The peers
     * themselves are left unchanged.
     */
    protected void cellElementMerge(Element targetElement, Element[] peerElements)
    {
        boolean hasText = false;

        for (int i = 0; i < peerElements.length; ++i) {
            for (Node child = peerElements[i].getFirstChild(); child != null; 
                child = child.getNextSibling()) {
                Node copied = child.copy();
                if (copied instanceof Text) {
                    hasText = true;
                }

                targetElement.appendChild(copied);
            }
        }

        if (hasText) {
            // Join Text nodes copied next to each other from different cells.
            EditUtil.mergeContiguousText(targetElement);
        }
    }
}
