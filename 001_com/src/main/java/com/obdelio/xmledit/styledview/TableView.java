/*
 * Lays out a table element as a TableBodyVP grid of rows and cells, which is wrapped in a
 * DivisionVP once caption, column or column-group children are attached. initView builds the first
 * grid from the before-label, custom-content and after-label parameters and chooses viewGadget.
 * The add and remove child methods then keep the grid in step as child views come and go. Where a
 * child goes is found by walking the element's subelements in document order with findInRows,
 * findInRow and findInCells. Their row and cell counting mirrors the layout built by insertRows,
 * insertRow and insertCells, so the two families must change together.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;

public class TableView extends ContainerView
{
    /**
     * Bit set in flags when captionSide is 66; addMetaInfo then appends caption gadgets after
     * every other child of the division instead of placing them by document order.
     */
    protected static final byte BOTTOM_CAPTION = 4;

    /**
     * Outermost gadget of this view: the TableBodyVP itself, a DivisionVP wrapping it once meta
     * info is added, or the single custom child chosen in initView. getTable and the meta-info
     * methods branch on which of these it currently is.
     */
    private Gadget viewGadget;
    /**
     * Number of rows the start label takes at the top of the grid; addCells starts counting child
     * rows from here so children land below the label rows.
     */
    private int startLabelRowCount;

    public TableView(ElementModel element, Style style) {
        super(element, style);
    }

    /**
     * Rows are added in a fixed order (start label, then custom content, then end label), so
     * startLabelRowCount equals the index of the first row after the label.
     */
    public void initView(ViewParameters param,
                         ViewParameters paramBefore, Style styleBefore,
                         ViewParameters paramAfter, Style styleAfter,
                         StyledViewFactory viewFactory) {
        // A non-null param.content marks custom content; it sets bit 1 of flags and gives the
        // table body role 3 instead of 1.
        boolean isCustom = (param.content != null);
        if (isCustom) {
            flags |= 1;
        }

        if (param.display == 77) {
            flags |= 2;
        }

        TableBodyVP table = new TableBodyVP(style, this,
                                            (isCustom ? 3 : 1));
        table.setHorizontalCellSpacing(param.borderHorizontalSpacing);
        table.setVerticalCellSpacing(param.borderVerticalSpacing);

        if (param.captionSide == 66) {
            flags |= BOTTOM_CAPTION;
        }

        // Only a before label with display 80 or 83 adds rows here; with any other display the
        // count stays zero and that label's content is left non-null.
        startLabelRowCount = 0;

        if (paramBefore != null && paramBefore.content != null) {
            switch (paramBefore.display) {

            case 80: // fall thru
            // addRows returns how many rows went in: a TableBody from contentToGadget adds all its
            // rows, any other gadget one single-cell row.
            case 83:
                // Start label added as row(s).
                startLabelRowCount =
                    addRows(contentToGadget(paramBefore.content, styleBefore, 2,
                                            false, viewFactory),
                            table, viewFactory);
                // super.initView receives this same parameter object, so it sees the content
                // already cleared.
                paramBefore.content = null; // Mark parameter as used.
                break;

            default:
                break;
            }
        }

        // Custom content goes between the two label blocks, rendered with the view's own style and
        // role 3.
        if (isCustom) {
            addRows(contentToGadget(param.content, style, 3,
                                    false, viewFactory),
                    table, viewFactory);
            param.content = null; // Mark parameter as used.
        }

        // The end label's row count is not kept, because only rows above the children affect where
        // addCells places them.
        if (paramAfter != null && paramAfter.content != null) {
            switch (paramAfter.display) {

            case 80: // fall thru
            case 83:
                // End label added as row(s).
                addRows(contentToGadget(paramAfter.content, styleAfter, 4,
                                        false, viewFactory),
                        table, viewFactory);
                paramAfter.content = null; // Mark parameter as used.
                break;

            default:
                break;
            }
        }

        // When custom content leaves the table body with one child, that child stands alone as
        // viewGadget. It is given the view's full style again, replacing the box-reset style that
        // gadgetToCell puts on any gadget it wraps.
        if (isCustom && table.getChildCount() == 1) {
            // Construct a more efficient view gadget structure.
            Gadget child = table.getChild(0);
            ((StyledElementViewPart) child).setStyle(style); // Set style.
            viewGadget = child;
        } else {
            viewGadget = table;
        }

        // Invoked _after_ viewGadget has been set.
        super.initView(param, paramBefore, styleBefore,
                       paramAfter, styleAfter,
                       viewFactory);
    }

    /**
     * Appends gadget to table and returns the number of rows added. A TableBody gadget is unpacked
     * row by row; any other gadget becomes one row holding a single 1x1 cell with no minimum
     * width. Example: a label that yields a TableBody of 2 rows returns 2.
     */
    private static final int addRows(Gadget gadget, TableBody table,
                                     StyledViewFactory viewFactory)
    {
        int rowCount;

        if (gadget instanceof TableBody) {
            TableBody rows = (TableBody) gadget;
            rowCount = rows.getRowCount();
            for (int i = 0; i < rowCount; ++i) {
                table.addRow(rows.getRow(i));
            }
        } else {
            table.addRow(new TableBody.Cell[] {
                    gadgetToCell(gadget, 1, 1, 0, viewFactory) });
            rowCount = 1;
        }

        return rowCount;
    }

    /**
     * Wraps gadget in a TableBody.Cell; gadget must be a StyledElementViewPart or the cast fails.
     * The gadget's current style is saved on the cell. The gadget itself gets a copy with its box
     * settings reset by resetBox and passed through viewFactory.shareStyle, so the box settings
     * stay only on the cell.
     */
    private static final TableBody.Cell gadgetToCell(Gadget gadget,
                                                     int columnSpan, int rowSpan,
                                                     int width,
                                                     StyledViewFactory viewFactory)
    {
        TableBody.Cell cell = new TableBody.Cell();
        cell.gadget = gadget;
        cell.columnSpan = columnSpan;
        cell.rowSpan = rowSpan;
        cell.minContentWidth = width;

        StyledElementViewPart part = (StyledElementViewPart) gadget;
        cell.style = part.getStyle(); // Save style.
        Style noBoxStyle = cell.style.duplicate();
        noBoxStyle.resetBox();
        part.setStyle(viewFactory.shareStyle(noBoxStyle));
        return cell;
    }

    /**
     * Changes whenever addMetaInfo wraps the table in a division or removeMetaInfo unwraps it.
     */
    protected Gadget getViewGadget() {
        return viewGadget;
    }

    public Gadget addChildViewGadgets(SubelementView childView, int viewIndex)
    {
        // Only caption, column and column-group views that are direct children of this table
        // element count as meta info. Such views nested in row groups or rows are placed as cells
        // like any other child.
        if (((childView instanceof CaptionView) ||
             (childView instanceof ColumnView) ||
             (childView instanceof ColumnGroupView)) &&
            childView.getModel().getParentElement() == element) {
            return addMetaInfo(childView, viewIndex);
        } else {
            return addCells(childView, viewIndex);
        }
    }

    public Gadget removeChildViewGadgets(SubelementView childView, int viewIndex)
    {
        // No parent check is made here; removeMetaInfo falls back to removeCells when the gadget
        // is not a direct child of the division.
        if ((childView instanceof CaptionView) ||
            (childView instanceof ColumnView) ||
            (childView instanceof ColumnGroupView)) {
            return removeMetaInfo(childView, viewIndex);
        } else {
            return removeCells(childView, viewIndex);
        }
    }

    /**
     * Inserts a caption's gadget, or a column or column-group view itself, into the container
     * around the table, wrapping a bare TableBodyVP in a DivisionVP first. Returns the container
     * the caller must refresh: the table's former parent when the division was just created, else
     * the existing container.
     */
    private Gadget addMetaInfo(SubelementView childView, int viewIndex) {
        GadgetContainer refreshed;
        GadgetContainer viewContainerGadget;

        // Caption(s) are hidden in a DivisionVP immediately surrounding
        // a TableBodyVP.
        if (viewGadget instanceof TableBodyVP) {
            TableBodyVP table = (TableBodyVP) viewGadget;

            // Move table's vertical margins to the surrounding division.
            Style anonymousStyle = new Style();
            // The table's vertical margins move to the new division so the spacing around the
            // whole block, captions included, is unchanged; the table keeps a copy with both
            // margins zero.
            Style tableStyle = table.getStyle();
            anonymousStyle.marginTop = tableStyle.marginTop;
            anonymousStyle.marginBottom = tableStyle.marginBottom;
            StyledViewFactory viewFactory = getViewFactory(viewIndex);

            Style noMarginStyle = tableStyle.duplicate();
            noMarginStyle.marginBottom = 0;
            noMarginStyle.marginTop = 0;
            table.setStyle(viewFactory.shareStyle(noMarginStyle));

            // Insert DivisionVP.
            DivisionVP div = new DivisionVP(viewFactory.shareStyle(anonymousStyle),
                                            this, 1);
            // Null when the table has no parent yet; then nothing is replaced and null is
            // returned.
            refreshed = table.parent;

            if (refreshed != null) {
                // table's sibling insertion index is preserved
                // by "replaceChild".
                refreshed.replaceChild(table, div);
            }

            div.addChild(table); // replaces viewGadget as GadgetContainer

            viewContainerGadget = div;
            viewGadget = div;
        } else {
            // viewGadget is already a division, or the single custom gadget from initView, and
            // serves as the container directly.
            refreshed = viewContainerGadget = (GadgetContainer) viewGadget;
        }

        // Counts the subelements before the child, which orders meta gadgets by document position.
        int insertIndex = 0;

        SubelementModel childModel = childView.getModel();
        for (SubelementModel e = element.getFirstSubelement();
             e != null && e != childModel; e = e.getNextSubelement()) {
            ++insertIndex;
        }

        int endIndex = viewContainerGadget.getChildCount();
        // The count covers every preceding subelement, including ones placed inside the table
        // rather than in the division. Example: a caption that is the third subelement gives 2. A
        // division holding only the table has 1 child, so the caption goes at 1, after the table.
        if (insertIndex > endIndex) {
            // Defensive code.
            insertIndex = endIndex;
        }

        Gadget gadget;
        if (childView instanceof CaptionView) {
            gadget = ((CaptionView) childView).getGadget();
            // With the bottom-caption flag the document position is ignored and the caption is
            // appended last.
            if ((flags & BOTTOM_CAPTION) != 0) {
                insertIndex = endIndex;
            }
        } else {
            // Column and column-group views are gadgets themselves.
            gadget = (Gadget) childView;
        }

        viewContainerGadget.insertChild(insertIndex, gadget);

        return refreshed; // to be processed by ViewFactory
    }

    /**
     * Takes a meta gadget out of the division. Once only one child remains, that child is cast to
     * TableBodyVP, gets the division's vertical margins back, replaces the division in its parent
     * and becomes viewGadget again. Anything not directly in a division is treated as cell
     * content.
     */
    private Gadget removeMetaInfo(SubelementView childView, int viewIndex) {
        Gadget gadget;

        if (childView instanceof CaptionView) {
            gadget = ((CaptionView) childView).getGadget();
        } else {
            gadget = (Gadget) childView;
        }

        if (viewGadget instanceof DivisionVP && gadget.parent == viewGadget) {
            DivisionVP div = (DivisionVP) viewGadget;
            div.removeChild(gadget);

            if (div.getChildCount() == 1) {
                // Eventually remove DivisionVP.
                TableBodyVP table = (TableBodyVP) div.getChild(0);

                // Restores the margins that addMetaInfo moved off the table when it built the
                // division.
                Style marginStyle = table.getStyle().duplicate();
                Style divStyle = div.getStyle();
                marginStyle.marginTop = divStyle.marginTop;
                marginStyle.marginBottom = divStyle.marginBottom;
                table.setStyle(getViewFactory(viewIndex).shareStyle(marginStyle));

                GadgetContainer parent = div.parent;
                parent.replaceChild(div, table);
                viewGadget = table;
                return parent; // to be processed by ViewFactory
            }

            return div; // to be processed by ViewFactory
        }

        return removeCells(childView, viewIndex);
    }

    // ---------------------------------------------------------------------
    // Inserting new rows and/or cells in the table
    // ---------------------------------------------------------------------

    private Gadget addCells(SubelementView childView, int viewIndex) {
        // Walks the table's subelements in document order, adding up the rows each one takes from
        // just below the start label, until the one holding childView. A cell index of -1 means
        // childView becomes whole rows at rowIndex; otherwise its cells go into that existing row.
        // list is a scratch buffer every helper clears and refills, so its contents are valid only
        // until the next call.
        GadgetListImpl list = new GadgetListImpl();
        int[] location = new int[2];
        int rowIndex = startLabelRowCount;
        int cellIndex = -1;

        for (SubelementModel sub = element.getFirstSubelement(); sub != null;
             sub = sub.getNextSubelement()) {
            SubelementView subView = (SubelementView)
                sub.getDocumentListenerData(viewIndex);
            // Subelements with no view for this viewIndex take no rows.
            if (subView != null) {
                if (subView instanceof CaptionView ||
                    subView instanceof ColumnView ||
                    subView instanceof ColumnGroupView) {
                    // Meta info does not occupy rows.
                } else {
                    if (findInRows(childView, subView, rowIndex,
                                   location, viewIndex, list)) {
                        rowIndex = location[0];
                        cellIndex = location[1];
                        break;
                    }

                    // Not found: location[0] is now the first row after this subelement.
                    rowIndex = location[0];
                }
            }
        }

        TableBodyVP table = getTable();
        StyledViewFactory viewFactory = getViewFactory(viewIndex);

        if (cellIndex < 0) {
            // If childView is never reached, rowIndex is past all counted rows and the new rows go
            // at the end.
            insertRows(table, rowIndex, childView, viewIndex, viewFactory, list);
        } else {
            insertCells(table, rowIndex, cellIndex, childView, viewIndex,
                        viewFactory, list);
        }

        // The table body is returned so the caller refreshes it.
        return table;
    }

    /**
     * Counts the rows fromView takes from rowIndex on, recursing into groups, and reports whether
     * searchedView lies within. On success location holds the row and, for a cell inside an
     * existing row, its cell index. On failure location[0] is the first row after fromView and
     * location[1] is -1. A row view counts one row, as does a bare cell view, each group label or
     * custom gadget, and each gadget of another view, matching insertRows.
     */
    private static boolean findInRows(SubelementView searchedView,
                                      SubelementView fromView, int rowIndex,
                                      int[] location, int viewIndex,
                                      GadgetListImpl list) {
        // A direct match means fromView is inserted as whole rows starting here.
        if (fromView == searchedView) {
            location[0] = rowIndex;
            location[1] = -1;
            return true;
        }

        if (fromView instanceof GroupView) {
            if (fromView instanceof RowView) {
                if (findInRow(searchedView, (RowView) fromView,
                              rowIndex, location, viewIndex, list)) {
                    return true;
                }
                ++rowIndex;
            } else {
                GroupView groupView = (GroupView) fromView;

                list.removeAll();
                groupView.getStartLabelGadgets(list);
                rowIndex += list.size;

                list.removeAll();
                groupView.getCustomViewGadgets(list);
                // A group with custom gadgets shows them instead of its children, so the children
                // are not searched.
                if (list.size > 0) {
                    rowIndex += list.size;
                } else {
                    for (SubelementModel sub = groupView.getElement().getFirstSubelement();
                         sub != null; sub = sub.getNextSubelement()) {
                        SubelementView subView = (SubelementView)
                            sub.getDocumentListenerData(viewIndex);
                        if (subView != null) {
                            if (findInRows(searchedView, subView, rowIndex,
                                           location, viewIndex, list)) {
                                return true;
                            }

                            // Advances the count past the child just searched.
                            rowIndex = location[0];
                        }
                    }
                }

                list.removeAll();
                groupView.getEndLabelGadgets(list);
                rowIndex += list.size;
            }
        } else if (fromView instanceof CellView) {
            ++rowIndex;
        } else {
            list.removeAll();
            fromView.getGadgets(list, viewIndex);
            rowIndex += list.size;
        }

        location[0] = rowIndex;
        location[1] = -1;
        return false;
    }

    /**
     * Searches one row. A row showing a custom gadget counts as a single row and is not searched.
     * Otherwise cells are counted from 1 when a start label sits in cell 0. A match at a cell
     * above 0 returns at once for insertion into this row.
     */
    private static boolean findInRow(SubelementView searchedView, RowView rowView,
                                     int rowIndex, int[] location,
                                     int viewIndex, GadgetListImpl list) {
        if (rowView == searchedView) {
            location[0] = rowIndex;
            location[1] = -1;
            return true;
        }

        if (rowView.getCustomViewGadget() == null) {
            boolean found = false;
            int cellIndex = (rowView.getStartLabelGadget() == null ? 0 : 1);

            for (SubelementModel sub = rowView.getElement().getFirstSubelement();
                 sub != null; sub = sub.getNextSubelement()) {
                SubelementView subView = (SubelementView)
                    sub.getDocumentListenerData(viewIndex);
                if (subView != null) {
                    if (findInCells(searchedView, subView, rowIndex, cellIndex,
                                    location, viewIndex, list)) {
                        if (location[1] > 0) {
                            return true;
                        }

                        // A match at cell 0 keeps counting, because whether the rest of the row is
                        // empty decides between inserting into this row and making a new row.
                        found = true;
                    }

                    cellIndex = location[1];
                }
            }

            // An end label counts as one more cell after the children.
            if (rowView.getEndLabelGadget() != null) {
                ++cellIndex;
            }

            // Example: for row [A, B] with A new, the loop ends with cellIndex 1, giving
            // (rowIndex, 0). For row [A] alone it ends at 0, giving (rowIndex, -1), so A gets a
            // fresh row.
            if (found) {
                location[0] = rowIndex;
                if (cellIndex > 0) {
                    location[1] = 0;
                } else {
                    location[1] = -1;
                }
                return true;
            }
        }

        // Not found, or the row shows a custom gadget: the next subelement starts one row lower.
        location[0] = rowIndex + 1;
        location[1] = -1;
        return false;
    }

    /**
     * Cell-level counterpart of findInRows within one row. Each group label or custom gadget, each
     * cell view and each gadget of another view takes one cell, matching insertCells. location[1]
     * ends at the match or at the first cell after fromView.
     */
    private static boolean findInCells(SubelementView searchedView,
                                       SubelementView fromView,
                                       int rowIndex, int cellIndex, int[] location,
                                       int viewIndex, GadgetListImpl list) {
        if (fromView == searchedView) {
            location[0] = rowIndex;
            location[1] = cellIndex;
            return true;
        }

        if (fromView instanceof GroupView) {
            GroupView groupView = (GroupView) fromView;

            list.removeAll();
            groupView.getStartLabelGadgets(list);
            cellIndex += list.size;

            list.removeAll();
            groupView.getCustomViewGadgets(list);
            if (list.size > 0) {
                cellIndex += list.size;
            } else {
                for (SubelementModel sub = groupView.getElement().getFirstSubelement();
                     sub != null; sub = sub.getNextSubelement()) {
                    SubelementView subView = (SubelementView)
                        sub.getDocumentListenerData(viewIndex);
                    if (subView != null) {
                        if (findInCells(searchedView, subView, rowIndex, cellIndex,
                                        location, viewIndex, list)) {
                            return true;
                        }

                        cellIndex = location[1];
                    }
                }
            }

            list.removeAll();
            groupView.getEndLabelGadgets(list);
            cellIndex += list.size;
        } else if (fromView instanceof CellView) {
            ++cellIndex;
        } else {
            list.removeAll();
            fromView.getGadgets(list, viewIndex);
            cellIndex += list.size;
        }

        location[0] = rowIndex;
        location[1] = cellIndex;
        return false;
    }

    /**
     * Builds rows for childView from rowIndex and returns the row after the last one added. It
     * follows the same walk as findInRows, so a later search counts exactly the rows built here.
     * Each group label and custom gadget, each bare cell view and each gadget of another view gets
     * its own new row holding one cell.
     */
    private static int insertRows(TableBodyVP table, int rowIndex,
                                  SubelementView childView, int viewIndex,
                                  StyledViewFactory viewFactory,
                                  GadgetListImpl list) {
        if (childView instanceof GroupView) {
            if (childView instanceof RowView) {
                insertRow(table, rowIndex, (RowView) childView, viewIndex,
                          viewFactory, list);
                ++rowIndex;
            } else {
                GroupView groupView = (GroupView) childView;

                list.removeAll();
                groupView.getStartLabelGadgets(list);
                for (int i = 0; i < list.size; ++i) {
                    table.insertRow(rowIndex);
                    insertCell(table, rowIndex, 0, list.list[i], viewFactory);
                    ++rowIndex;
                }

                list.removeAll();
                groupView.getCustomViewGadgets(list);
                if (list.size > 0) {
                    for (int i = 0; i < list.size; ++i) {
                        table.insertRow(rowIndex);
                        insertCell(table, rowIndex, 0, list.list[i], viewFactory);
                        ++rowIndex;
                    }
                } else {
                    for (SubelementModel sub = groupView.getElement().getFirstSubelement();
                         sub != null; sub = sub.getNextSubelement()) {
                        SubelementView subView = (SubelementView)
                            sub.getDocumentListenerData(viewIndex);
                        if (subView != null) {
                            rowIndex = insertRows(table, rowIndex, subView,
                                                  viewIndex, viewFactory, list);
                        }
                    }
                }

                list.removeAll();
                groupView.getEndLabelGadgets(list);
                for (int i = 0; i < list.size; ++i) {
                    table.insertRow(rowIndex);
                    insertCell(table, rowIndex, 0, list.list[i], viewFactory);
                    ++rowIndex;
                }
            }
        } else if (childView instanceof CellView) {
            table.insertRow(rowIndex);
            insertCell(table, rowIndex, 0, (CellView) childView, viewFactory);
            ++rowIndex;
        } else {
            list.removeAll();
            childView.getGadgets(list, viewIndex);
            for (int i = 0; i < list.size; ++i) {
                table.insertRow(rowIndex);
                insertCell(table, rowIndex, 0, list.list[i], viewFactory);
                ++rowIndex;
            }
        }

        return rowIndex;
    }

    /**
     * Inserts one row for rowView: the start label in cell 0 when present, then either the custom
     * gadget as one cell or the cells of every child view, then the end label. This is the layout
     * findInRow assumes when counting.
     */
    private static void insertRow(TableBodyVP table, int rowIndex,
                                  RowView rowView, int viewIndex,
                                  StyledViewFactory viewFactory,
                                  GadgetListImpl list) {
        table.insertRow(rowIndex);
        int cellIndex = 0;

        Gadget gadget = rowView.getStartLabelGadget();
        if (gadget != null) {
            insertCell(table, rowIndex, cellIndex, gadget, viewFactory);
            ++cellIndex;
        }

        gadget = rowView.getCustomViewGadget();
        if (gadget == null) {
            for (SubelementModel sub = rowView.getElement().getFirstSubelement();
                 sub != null; sub = sub.getNextSubelement()) {
                SubelementView subView = (SubelementView)
                    sub.getDocumentListenerData(viewIndex);
                if (subView != null) {
                    cellIndex = insertCells(table, rowIndex, cellIndex,
                                            subView, viewIndex, viewFactory, list);
                }
            }
        } else {
            insertCell(table, rowIndex, cellIndex, gadget, viewFactory);
            ++cellIndex;
        }

        gadget = rowView.getEndLabelGadget();
        if (gadget != null) {
            insertCell(table, rowIndex, cellIndex, gadget, viewFactory);
            ++cellIndex;
        }
    }

    /**
     * Inserts childView's cells into row rowIndex from cellIndex and returns the next free cell
     * index. It works like insertRows, but each label, custom gadget and child gadget becomes a
     * cell in the same row.
     */
    private static int insertCells(TableBodyVP table, int rowIndex, int cellIndex,
                                   SubelementView childView, int viewIndex,
                                   StyledViewFactory viewFactory,
                                   GadgetListImpl list) {
        if (childView instanceof GroupView) {
            GroupView groupView = (GroupView) childView;

            list.removeAll();
            groupView.getStartLabelGadgets(list);
            for (int i = 0; i < list.size; ++i) {
                insertCell(table, rowIndex, cellIndex, list.list[i], viewFactory);
                ++cellIndex;
            }

            list.removeAll();
            groupView.getCustomViewGadgets(list);
            if (list.size > 0) {
                for (int i = 0; i < list.size; ++i) {
                    insertCell(table, rowIndex, cellIndex, list.list[i], viewFactory);
                    ++cellIndex;
                }
            } else {
                for (SubelementModel sub = groupView.getElement().getFirstSubelement();
                     sub != null; sub = sub.getNextSubelement()) {
                    SubelementView subView = (SubelementView)
                        sub.getDocumentListenerData(viewIndex);
                    if (subView != null) {
                        cellIndex = insertCells(table, rowIndex, cellIndex,
                                                subView, viewIndex, viewFactory, list);
                    }
                }
            }

            list.removeAll();
            groupView.getEndLabelGadgets(list);
            for (int i = 0; i < list.size; ++i) {
                insertCell(table, rowIndex, cellIndex, list.list[i], viewFactory);
                ++cellIndex;
            }
        } else if (childView instanceof CellView) {
            insertCell(table, rowIndex, cellIndex, (CellView) childView, viewFactory);
            ++cellIndex;
        } else {
            list.removeAll();
            childView.getGadgets(list, viewIndex);
            for (int i = 0; i < list.size; ++i) {
                insertCell(table, rowIndex, cellIndex, list.list[i], viewFactory);
                ++cellIndex;
            }
        }

        return cellIndex;
    }

    /**
     * Cell views keep their own column span, row span and minimum content width.
     */
    private static void insertCell(TableBodyVP table, int rowIndex, int cellIndex,
                                   CellView cellView,
                                   StyledViewFactory viewFactory) {
        TableBody.Cell cell =
            gadgetToCell(cellView.getGadget(),
                         cellView.getColumnSpan(), cellView.getRowSpan(),
                         cellView.getMinContentWidth(), viewFactory);
        table.insertCell(rowIndex, cellIndex, cell);
    }

    /**
     * Other gadgets get a 1x1 cell. A bare ParagraphText is first put into a new ParagraphVP with
     * Box.DEFAULT_STYLE, owned by the table's view with role 1, so the cell holds a paragraph
     * container.
     */
    private static void insertCell(TableBodyVP table, int rowIndex, int cellIndex,
                                   Gadget gadget,
                                   StyledViewFactory viewFactory)  {
        if (gadget instanceof ParagraphText) {
            ParagraphVP paragraph = new ParagraphVP(Box.DEFAULT_STYLE,
                                                    table.getStyledElementView(),
                                                    1);
            paragraph.addChild(gadget);
            gadget = paragraph;
        }

        TableBody.Cell cell = gadgetToCell(gadget, 1, 1, 0, viewFactory);
        table.insertCell(rowIndex, cellIndex, cell);
    }

    // ---------------------------------------------------------------------
    // Removing rows and/or cells from the table
    // ---------------------------------------------------------------------

    private Gadget removeCells(SubelementView childView, int viewIndex) {
        // Detaches each gadget childView reports from whatever container holds it, then sweeps the
        // table for cells and rows left empty. Because the gadget list comes from childView, no
        // row or cell position is needed.
        GadgetListImpl list = new GadgetListImpl();
        childView.getGadgets(list, viewIndex);
        for (int i = 0; i < list.size; ++i) {
            Gadget gadget = list.list[i];
            gadget.parent.removeChild(gadget);
        }

        TableBodyVP table = getTable();
        sweepEmptyRows(table);
        return table; // to be processed by ViewFactory
    }

    /**
     * Finds the table body whether it is viewGadget itself or a child of the division. In the
     * division it is recognized by belonging to this view, since caption and column gadgets sit
     * beside it. A division without such a child gives null.
     */
    private TableBodyVP getTable() {
        if (viewGadget instanceof TableBodyVP) {
            return (TableBodyVP) viewGadget;
        } else {
            DivisionVP div = (DivisionVP) viewGadget;
            for (Gadget child : div.getChildren()) {
                TableBodyVP table;
                if (child instanceof TableBodyVP &&
                    (table = (TableBodyVP) child).getElementView() == this) {
                    return table;
                }
            }
        }

        return null;
    }

    /**
     * Runs backwards over rows and cells so removals do not shift indices still to be visited. A
     * cell goes only when its gadget is a container of this view with no children left, such as a
     * wrapper whose content removeCells detached. A row goes once it has no cells; empty cells of
     * other views stay.
     */
    private void sweepEmptyRows(TableBodyVP table) {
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
