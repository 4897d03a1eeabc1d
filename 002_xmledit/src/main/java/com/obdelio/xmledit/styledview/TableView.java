package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

/**
 * View of a table element. Its gadget is a TableBodyVP, or a DivisionVP wrapping the TableBodyVP
 * once a caption, column or column group is added. Rows are made by the row views of the
 * descendants; cells by the cell views and by any other view, one cell per gadget.
 */
public class TableView extends ContainerViewBase
{
    /**
     * Bit in flags, set for a caption on the bottom side: captions then go after the table.
     */
    protected static final byte BOTTOM_CAPTION = 4;

    private Gadget viewGadget;
    /**
     * Number of rows made by the start label; the rows of the children come after them.
     */
    private int startLabelRowCount;

    public TableView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * Rows are added in this order: start label, content, end label. Only labels whose display
     * is table-row-group or table-row become rows; the content of those labels is set to null so
     * that super.initView does not show them again.
     */
    public void initView(ViewParameters param,
                         ViewParameters paramBefore, Style styleBefore,
                         ViewParameters paramAfter, Style styleAfter,
                         StyledViewFactory viewFactory)
    {
        boolean isCustom = (param.content != null);
        if (isCustom) {
            flags |= CUSTOM_VIEW;
        }
        if (param.display == 50) {
            flags |= INLINE_VIEW;
        }
        if (param.captionSide == 39) {
            flags |= BOTTOM_CAPTION;
        }

        TableBodyVP table = new TableBodyVP(style, this, (isCustom ? 3 : 1));
        table.setHorizontalCellSpacing(param.borderHorizontalSpacing);
        table.setVerticalCellSpacing(param.borderVerticalSpacing);

        startLabelRowCount = 0;
        if (isRowLabel(paramBefore)) {
            startLabelRowCount = addRows(contentToGadget(paramBefore.content, styleBefore, 2,
                                                         false, viewFactory),
                                         table, viewFactory);
            paramBefore.content = null;
        }

        if (isCustom) {
            addRows(contentToGadget(param.content, style, 3, false, viewFactory),
                    table, viewFactory);
            param.content = null;
        }

        if (isRowLabel(paramAfter)) {
            addRows(contentToGadget(paramAfter.content, styleAfter, 4, false, viewFactory),
                    table, viewFactory);
            paramAfter.content = null;
        }

        // A single content gadget replaces the table and takes back the table's style.
        if (isCustom && table.getChildCount() == 1) {
            Gadget child = table.getChild(0);
            ((StyledElementViewPart) child).setStyle(style);
            viewGadget = child;
        } else {
            viewGadget = table;
        }

        // After viewGadget has been set.
        super.initView(param, paramBefore, styleBefore, paramAfter, styleAfter, viewFactory);
    }

    private static boolean isRowLabel(ViewParameters param)
    {
        return param != null && param.content != null &&
            (param.display == 53 || param.display == 56);
    }

    /**
     * A TableBody contributes its rows; any other gadget becomes a row of one cell. Returns the
     * number of rows added.
     */
    private static int addRows(Gadget gadget, TableBody table, StyledViewFactory viewFactory)
    {
        if (!(gadget instanceof TableBody)) {
            table.addRow(new TableBody.Cell[] {gadgetToCell(gadget, null, viewFactory)});
            return 1;
        }

        TableBody rows = (TableBody) gadget;
        int rowCount = rows.getRowCount();
        for (int i = 0; i < rowCount; ++i) {
            table.addRow(rows.getRow(i));
        }
        return rowCount;
    }

    /**
     * The cell keeps the style of the gadget, whose box moves to the cell: the gadget gets a
     * shared copy of its style without box. The settings of cellView, if not null, give the
     * position, spans and width of the cell.
     */
    private static TableBody.Cell gadgetToCell(Gadget gadget, TableCellView cellView,
                                               StyledViewFactory viewFactory)
    {
        TableBody.Cell cell = new TableBody.Cell();
        cell.gadget = gadget;

        if (cellView != null) {
            cell.startColumn = cellView.getStartColumn();
            cell.columnSpan = cellView.getColumnSpan();
            cell.rowSpan = cellView.getRowSpan();
            cell.widthSpec1 = cellView.getWidthSpec1();
            cell.widthSpec1IsPercent = cellView.isWidthSpec1Percent();
            cell.widthSpec2 = cellView.getWidthSpec2();
        }

        StyledElementViewPart part = (StyledElementViewPart) gadget;
        cell.style = part.getStyle();
        Style noBoxStyle = cell.style.copy();
        noBoxStyle.resetBox();
        part.setStyle(viewFactory.shareStyle(noBoxStyle));
        return cell;
    }

    protected Gadget getViewGadget()
    {
        return viewGadget;
    }

    public int getDisplay()
    {
        return isInlineDisplay() ? 50 : 49;
    }

    public boolean isInlineDisplay()
    {
        return (flags & INLINE_VIEW) != 0;
    }

    /**
     * Captions, columns and column groups of this table are placed around the table; the views
     * of the other descendants make rows and cells.
     */
    public Gadget addChildViewGadgets(NodeView childView, int viewIndex)
    {
        if (isMetaInfo(childView) && childView.getModel().getParentElement() == element) {
            return addMetaInfo(childView, viewIndex);
        } else {
            return addCells(childView, viewIndex);
        }
    }

    public Gadget removeChildViewGadgets(NodeView childView, int viewIndex)
    {
        if (isMetaInfo(childView)) {
            return removeMetaInfo(childView, viewIndex);
        } else {
            return removeCells(childView, viewIndex);
        }
    }

    private static boolean isMetaInfo(NodeView view)
    {
        return view instanceof CaptionView || view instanceof ColumnView ||
            view instanceof ColumnGroupView;
    }

    private static Gadget metaInfoGadget(NodeView view)
    {
        return (view instanceof CaptionView) ? ((CaptionView) view).getGadget() : (Gadget) view;
    }

    /**
     * The first meta info wraps the table in a division, which takes the vertical margins of the
     * table. Returns the container whose children changed.
     */
    private Gadget addMetaInfo(NodeView childView, int viewIndex)
    {
        GadgetContainer refreshed;
        GadgetContainer container;

        if (viewGadget instanceof TableBodyVP) {
            TableBodyVP table = (TableBodyVP) viewGadget;
            StyledViewFactory viewFactory = getViewFactory(viewIndex);

            Style tableStyle = table.getStyle();
            Style divisionStyle = new Style();
            divisionStyle.marginTop = tableStyle.marginTop;
            divisionStyle.marginBottom = tableStyle.marginBottom;

            Style noMarginStyle = tableStyle.copy();
            noMarginStyle.marginTop = noMarginStyle.marginBottom = 0;
            table.setStyle(viewFactory.shareStyle(noMarginStyle));

            DivisionVP division = new DivisionVP(viewFactory.shareStyle(divisionStyle), this, 1);
            refreshed = table.parent;
            if (refreshed != null) {
                refreshed.replaceChild(table, division);
            }
            division.addChild(table);

            container = division;
            viewGadget = division;
        } else {
            refreshed = container = (GadgetContainer) viewGadget;
        }

        // Counts the preceding children, so the index may exceed the child count.
        int insertIndex = 0;
        Node childModel = childView.getModel();
        for (Node node = element.getFirstChild(); node != null && node != childModel;
             node = node.getNextSibling()) {
            ++insertIndex;
        }

        int endIndex = container.getChildCount();
        if (insertIndex > endIndex ||
            (childView instanceof CaptionView && (flags & BOTTOM_CAPTION) != 0)) {
            insertIndex = endIndex;
        }

        container.insertChild(insertIndex, metaInfoGadget(childView));
        return refreshed;
    }

    /**
     * Reverses addMetaInfo: once only the table is left, the division is replaced by it.
     */
    private Gadget removeMetaInfo(NodeView childView, int viewIndex)
    {
        Gadget gadget = metaInfoGadget(childView);

        if (!(viewGadget instanceof DivisionVP) || gadget.parent != viewGadget) {
            return removeCells(childView, viewIndex);
        }

        DivisionVP division = (DivisionVP) viewGadget;
        division.removeChild(gadget);
        if (division.getChildCount() != 1) {
            return division;
        }

        TableBodyVP table = (TableBodyVP) division.getChild(0);
        Style tableStyle = table.getStyle().copy();
        tableStyle.marginTop = division.getStyle().marginTop;
        tableStyle.marginBottom = division.getStyle().marginBottom;
        table.setStyle(getViewFactory(viewIndex).shareStyle(tableStyle));

        GadgetContainer parent = division.parent;
        if (parent != null) {
            parent.replaceChild(division, table);
        }
        viewGadget = table;
        return parent;
    }

    // ---------------------------------------------------------------------
    // Inserting rows and cells
    // ---------------------------------------------------------------------

    private Gadget addCells(NodeView childView, int viewIndex)
    {
        // Walks the children in document order, counting the rows each one takes, until
        // childView is found. cellIndex stays -1 when childView takes whole rows.
        GadgetListImpl list = new GadgetListImpl();
        int[] location = new int[2];
        int rowIndex = startLabelRowCount;
        int cellIndex = -1;

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
            if (view != null && !isMetaInfo(view)) {
                boolean found =
                    findInRows(childView, view, rowIndex, location, viewIndex, list);
                rowIndex = location[0];
                if (found) {
                    cellIndex = location[1];
                    break;
                }
            }
        }

        TableBodyVP table = getTable();
        StyledViewFactory viewFactory = getViewFactory(viewIndex);

        if (cellIndex < 0) {
            insertRows(table, rowIndex, childView, viewIndex, viewFactory, list);
        } else {
            insertCells(table, rowIndex, cellIndex, childView, viewIndex, viewFactory, list);
        }

        return table;
    }

    /**
     * Returns true when searched is from or inside it: location[0] is then its row and
     * location[1] -1 for whole rows or its first cell. Otherwise location[0] is the row after
     * from.
     */
    private static boolean findInRows(NodeView searched, NodeView from, int rowIndex,
                                      int[] location, int viewIndex, GadgetListImpl list)
    {
        location[1] = -1;

        if (from == searched) {
            location[0] = rowIndex;
            return true;
        }

        if (from instanceof RowView) {
            if (findInRow(searched, (RowView) from, rowIndex, location, viewIndex, list)) {
                return true;
            }
            ++rowIndex;
        } else if (from instanceof GroupView) {
            GroupView group = (GroupView) from;

            list.removeAll();
            group.getStartLabelGadgets(list);
            rowIndex += list.size;

            list.removeAll();
            group.getCustomViewGadgets(list);
            if (list.size > 0) {
                rowIndex += list.size;
            } else {
                for (Node node = group.getElement().getFirstChild(); node != null;
                     node = node.getNextSibling()) {
                    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
                    if (view != null) {
                        if (findInRows(searched, view, rowIndex, location, viewIndex, list)) {
                            return true;
                        }
                        rowIndex = location[0];
                    }
                }
            }

            list.removeAll();
            group.getEndLabelGadgets(list);
            rowIndex += list.size;
        } else if (from instanceof CellView) {
            ++rowIndex;
        } else {
            list.removeAll();
            from.getGadgets(list, viewIndex);
            rowIndex += list.size;
        }

        location[0] = rowIndex;
        location[1] = -1;
        return false;
    }

    /**
     * A row with a custom gadget is one opaque cell. A match on the first cell of a row whose
     * other cells are gone gives -1, so that a new row is made.
     */
    private static boolean findInRow(NodeView searched, RowView rowView, int rowIndex,
                                     int[] location, int viewIndex, GadgetListImpl list)
    {
        if (rowView.getCustomViewGadget() != null) {
            return false;
        }

        boolean found = false;
        int cellIndex = (rowView.getStartLabelGadget() == null) ? 0 : 1;

        for (Node node = rowView.getElement().getFirstChild(); node != null;
             node = node.getNextSibling()) {
            NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
            if (view != null) {
                if (findInCells(searched, view, rowIndex, cellIndex, location, viewIndex,
                                list)) {
                    if (location[1] > 0) {
                        return true;
                    }
                    found = true;
                }
                cellIndex = location[1];
            }
        }

        if (rowView.getEndLabelGadget() != null) {
            ++cellIndex;
        }

        if (found) {
            location[0] = rowIndex;
            location[1] = (cellIndex > 0) ? 0 : -1;
        }
        return found;
    }

    /**
     * Same counting as findInRows, across the cells of one row.
     */
    private static boolean findInCells(NodeView searched, NodeView from, int rowIndex,
                                       int cellIndex, int[] location, int viewIndex,
                                       GadgetListImpl list)
    {
        location[0] = rowIndex;

        if (from == searched) {
            location[1] = cellIndex;
            return true;
        }

        if (from instanceof GroupView) {
            GroupView group = (GroupView) from;

            list.removeAll();
            group.getStartLabelGadgets(list);
            cellIndex += list.size;

            list.removeAll();
            group.getCustomViewGadgets(list);
            if (list.size > 0) {
                cellIndex += list.size;
            } else {
                for (Node node = group.getElement().getFirstChild(); node != null;
                     node = node.getNextSibling()) {
                    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
                    if (view != null) {
                        if (findInCells(searched, view, rowIndex, cellIndex, location,
                                        viewIndex, list)) {
                            return true;
                        }
                        cellIndex = location[1];
                    }
                }
            }

            list.removeAll();
            group.getEndLabelGadgets(list);
            cellIndex += list.size;
        } else if (from instanceof CellView) {
            ++cellIndex;
        } else {
            list.removeAll();
            from.getGadgets(list, viewIndex);
            cellIndex += list.size;
        }

        location[1] = cellIndex;
        return false;
    }

    /**
     * Must count as findInRows does. Returns the row after the inserted rows.
     */
    private static int insertRows(TableBodyVP table, int rowIndex, NodeView childView,
                                  int viewIndex, StyledViewFactory viewFactory,
                                  GadgetListImpl list)
    {
        if (childView instanceof RowView) {
            insertRow(table, rowIndex, (RowView) childView, viewIndex, viewFactory, list);
            return rowIndex + 1;
        }

        if (childView instanceof GroupView) {
            GroupView group = (GroupView) childView;

            list.removeAll();
            group.getStartLabelGadgets(list);
            rowIndex = insertGadgetRows(table, rowIndex, list, viewFactory);

            list.removeAll();
            group.getCustomViewGadgets(list);
            if (list.size > 0) {
                rowIndex = insertGadgetRows(table, rowIndex, list, viewFactory);
            } else {
                for (Node node = group.getElement().getFirstChild(); node != null;
                     node = node.getNextSibling()) {
                    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
                    if (view != null) {
                        rowIndex = insertRows(table, rowIndex, view, viewIndex, viewFactory,
                                              list);
                    }
                }
            }

            list.removeAll();
            group.getEndLabelGadgets(list);
            return insertGadgetRows(table, rowIndex, list, viewFactory);
        }

        if (childView instanceof CellView) {
            table.insertRow(rowIndex);
            insertCell(table, rowIndex, 0, (CellView) childView, viewFactory);
            return rowIndex + 1;
        }

        list.removeAll();
        childView.getGadgets(list, viewIndex);
        return insertGadgetRows(table, rowIndex, list, viewFactory);
    }

    /**
     * Makes one row of one cell per gadget of list.
     */
    private static int insertGadgetRows(TableBodyVP table, int rowIndex, GadgetListImpl list,
                                        StyledViewFactory viewFactory)
    {
        for (int i = 0; i < list.size; ++i) {
            table.insertRow(rowIndex);
            insertCell(table, rowIndex, 0, list.list[i], viewFactory);
            ++rowIndex;
        }
        return rowIndex;
    }

    /**
     * Builds one new row: start label cell, then the custom gadget or the cells of the children,
     * then the end label cell.
     */
    private static void insertRow(TableBodyVP table, int rowIndex, RowView rowView,
                                  int viewIndex, StyledViewFactory viewFactory,
                                  GadgetListImpl list)
    {
        table.insertRow(rowIndex);
        int cellIndex = 0;

        Gadget gadget = rowView.getStartLabelGadget();
        if (gadget != null) {
            insertCell(table, rowIndex, cellIndex++, gadget, viewFactory);
        }

        gadget = rowView.getCustomViewGadget();
        if (gadget != null) {
            insertCell(table, rowIndex, cellIndex++, gadget, viewFactory);
        } else {
            for (Node node = rowView.getElement().getFirstChild(); node != null;
                 node = node.getNextSibling()) {
                NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
                if (view != null) {
                    cellIndex = insertCells(table, rowIndex, cellIndex, view, viewIndex,
                                            viewFactory, list);
                }
            }
        }

        gadget = rowView.getEndLabelGadget();
        if (gadget != null) {
            insertCell(table, rowIndex, cellIndex, gadget, viewFactory);
        }
    }

    /**
     * Inserts cells in the order findInCells counts them. Returns the cell after them.
     */
    private static int insertCells(TableBodyVP table, int rowIndex, int cellIndex,
                                   NodeView childView, int viewIndex,
                                   StyledViewFactory viewFactory, GadgetListImpl list)
    {
        if (childView instanceof CellView) {
            insertCell(table, rowIndex, cellIndex, (CellView) childView, viewFactory);
            return cellIndex + 1;
        }

        if (childView instanceof GroupView) {
            GroupView group = (GroupView) childView;

            list.removeAll();
            group.getStartLabelGadgets(list);
            cellIndex = insertGadgetCells(table, rowIndex, cellIndex, list, viewFactory);

            list.removeAll();
            group.getCustomViewGadgets(list);
            if (list.size > 0) {
                cellIndex = insertGadgetCells(table, rowIndex, cellIndex, list, viewFactory);
            } else {
                for (Node node = group.getElement().getFirstChild(); node != null;
                     node = node.getNextSibling()) {
                    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
                    if (view != null) {
                        cellIndex = insertCells(table, rowIndex, cellIndex, view, viewIndex,
                                                viewFactory, list);
                    }
                }
            }

            list.removeAll();
            group.getEndLabelGadgets(list);
            return insertGadgetCells(table, rowIndex, cellIndex, list, viewFactory);
        }

        list.removeAll();
        childView.getGadgets(list, viewIndex);
        return insertGadgetCells(table, rowIndex, cellIndex, list, viewFactory);
    }

    private static int insertGadgetCells(TableBodyVP table, int rowIndex, int cellIndex,
                                         GadgetListImpl list, StyledViewFactory viewFactory)
    {
        for (int i = 0; i < list.size; ++i) {
            insertCell(table, rowIndex, cellIndex++, list.list[i], viewFactory);
        }
        return cellIndex;
    }

    private static void insertCell(TableBodyVP table, int rowIndex, int cellIndex,
                                   CellView cellView, StyledViewFactory viewFactory)
    {
        table.insertCell(rowIndex, cellIndex,
                         gadgetToCell(cellView.getGadget(), cellView, viewFactory));
    }

    private static void insertCell(TableBodyVP table, int rowIndex, int cellIndex,
                                   Gadget gadget, StyledViewFactory viewFactory)
    {
        // gadgetToCell needs a StyledElementViewPart: bare text goes into a paragraph of the
        // table's view.
        if (gadget instanceof ParagraphText) {
            ParagraphVP paragraph =
                new ParagraphVP(Box.DEFAULT_STYLE, table.getStyledElementView(), 1);
            paragraph.addChild(gadget);
            gadget = paragraph;
        }

        table.insertCell(rowIndex, cellIndex, gadgetToCell(gadget, null, viewFactory));
    }

    // ---------------------------------------------------------------------
    // Removing rows and cells
    // ---------------------------------------------------------------------

    /**
     * Detaches the gadgets of the child view, then drops the rows and cells left empty.
     */
    private Gadget removeCells(NodeView childView, int viewIndex)
    {
        GadgetListImpl list = new GadgetListImpl();
        childView.getGadgets(list, viewIndex);
        for (int i = 0; i < list.size; ++i) {
            Gadget gadget = list.list[i];
            gadget.parent.removeChild(gadget);
        }

        TableBodyVP table = getTable();
        sweepEmptyRows(table);
        return table;
    }

    /**
     * The TableBodyVP of this view, directly or inside its division.
     */
    private TableBodyVP getTable()
    {
        if (viewGadget instanceof TableBodyVP) {
            return (TableBodyVP) viewGadget;
        }

        Gadget[] children = ((GadgetContainer) viewGadget).getChildren();
        for (int i = 0; i < children.length; ++i) {
            if (children[i] instanceof TableBodyVP &&
                ((TableBodyVP) children[i]).getElementView() == this) {
                return (TableBodyVP) children[i];
            }
        }
        return null;
    }

    /**
     * Removes the empty containers of this view (for example the paragraph of a removed text) and
     * the rows left without cells.
     */
    private void sweepEmptyRows(TableBodyVP table)
    {
        for (int i = table.getRowCount() - 1; i >= 0; --i) {
            TableBody.Cell[] row = table.getRow(i);
            for (int j = row.length - 1; j >= 0; --j) {
                Gadget gadget = row[j].gadget;
                if (gadget instanceof StyledElementViewPart &&
                    ((StyledElementViewPart) gadget).getElementView() == this &&
                    gadget instanceof GadgetContainer &&
                    ((GadgetContainer) gadget).getChildCount() == 0) {
                    table.removeCell(i, j);
                }
            }

            if (table.getCellCount(i) == 0) {
                table.removeRow(i);
            }
        }
    }
}
