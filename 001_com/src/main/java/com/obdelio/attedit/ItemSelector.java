/*
 * A scrolling single-choice list panel that Dialogs embeds in an option dialog. setItems loads the
 * list and sets the initial choice, and getItem reads the choice back.
 */
package com.obdelio.attedit;

import fr.bravitec.util.QuickSort;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ItemSelector extends JPanel
{
    public ItemSelector(int rows, int columns)
    {
        setLayout(new BorderLayout());

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype of the given number of 'x' characters fixes the cell width, so the list
        // does not size itself to its content.
        StringBuffer prototype = new StringBuffer();
        while (columns > 0) {
            prototype.append('x');
            --columns;
        }
        list.setPrototypeCellValue(prototype.toString());
        list.setVisibleRowCount(rows);

        JScrollPane scroller = new JScrollPane(list);

        add(scroller, BorderLayout.CENTER);
    }

    public void setItems(String[] items, boolean sortItems, String selectedItem)
    {
        // Sorts a copy, so the caller's array keeps its order.
        if (sortItems && items.length > 1) {
            String[] sortedItems = new String[items.length];
            System.arraycopy(items, 0, sortedItems, 0, items.length);
            QuickSort.sort(sortedItems);
            items = sortedItems;
        }

        // A requested item that is absent, or none at all, falls back to the first item, so a
        // non-empty list always opens with a selection.
        if (selectedItem != null && !StringUtil.contains(items, selectedItem)) {
            selectedItem = null;
        }

        if (selectedItem == null && items.length > 0) {
            selectedItem = items[0];
        }

        list.setListData(items);
        if (selectedItem != null) {
            // Also scrolls the list so that the selected item is visible.
            list.setSelectedValue(selectedItem, true);
        }
    }

    public String getItem()
    {
        // Returns null when nothing is selected, for example when the list is empty.
        return (String) list.getSelectedValue();
    }

    private JList list;
}
