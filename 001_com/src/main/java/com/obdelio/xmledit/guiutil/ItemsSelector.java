/*
 * Swing panel for picking strings: a left list holds the items still available, a right list holds
 * the chosen ones in a user-defined order, and buttons move items between the lists and reorder
 * the right one. setItems ranks the full item list in a Hashtable that ItemCompare reads, so the
 * left list stays in that rank order whenever items come back to it. Button clicks reach
 * actionPerformed, which dispatches by action command to select, unselect or move. List selection
 * changes reach valueChanged, which enables the matching buttons and clears the other list's
 * selection, so at most one list keeps a selection after each change. getItems reads the right
 * list's current order.
 */
package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.guiutil.ImageResource;

import fr.bravitec.util.QuickSort;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ItemsSelector
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    private JList unselectedList;
    private JButton selectButton;
    private JButton unselectButton;
    private JList selectedList;

    /**
     * @see #move
     */
    public static final int FIRST = 0;

    /**
     * @see #move
     */
    public static final int PREVIOUS = 1;

    /**
     * @see #move
     */
    public static final int NEXT = 2;

    /**
     * @see #move
     */
    public static final int LAST = 3;

    private JButton firstButton;
    private JButton previousButton;
    private JButton nextButton;
    private JButton lastButton;

    /**
     * Orders items by the rank stored for them in the map given by setItems; an item with no rank
     * sorts after every ranked one, e.g. ranks {b=0, a=1} plus an unknown z give b, a, z.
     */
    private static class ItemCompare implements QuickSort.Compare
    {
        private Hashtable itemOrder = null;

        public ItemCompare()
        {
        }

        public void setItemOrder(Hashtable map)
        {
            itemOrder = map;
        }

        public int compare(Object o1, Object o2)
        {
            Integer rank = (Integer)itemOrder.get(o1);
            int r1 = (rank == null) ? Integer.MAX_VALUE : rank.intValue();

            rank = (Integer)itemOrder.get(o2);
            int r2 = (rank == null) ? Integer.MAX_VALUE : rank.intValue();

            // Both ranks lie between 0 and Integer.MAX_VALUE, so the difference cannot overflow;
            // two unranked items compare equal.
            return r1 - r2;
        }
    }

    /**
     * Shared by setItems and unselect; each setItems call replaces its rank map.
     */
    private ItemCompare itemCompare = new ItemCompare();

    /**
     * A selector whose two lists have no title.
     */
    public ItemsSelector(int rows, int columns)
    {
        this(rows, columns, null, null);
    }

    /**
     * rows sets how many rows the left list shows and columns sets both lists' width through a
     * prototype cell value; the panel lays out the left list, the select/unselect buttons, then
     * the right list with its move buttons in three grid columns.
     */
    public ItemsSelector(int rows, int columns,
                         String unselectedTitle, String selectedTitle)
    {
	setLayout(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();

	JPanel panel = new JPanel(new BorderLayout(0, 2));
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
	add(panel, constraints);

        JLabel unselectedLabel = new JLabel(unselectedTitle);
        panel.add(unselectedLabel, BorderLayout.NORTH);

	unselectedList = new JList();
	unselectedList.setSelectionMode(
	    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	// The prototype is columns copies of 'x', e.g. columns 20 gives a 20-character cell width;
	// columns of 0 or less gives an empty prototype. The loop counts the parameter itself down.
	StringBuffer prototype = new StringBuffer();

	for(; columns > 0; --columns)
	    prototype.append('x');

	unselectedList.setPrototypeCellValue(prototype.toString());	
	unselectedList.setVisibleRowCount(rows);
	unselectedList.addListSelectionListener(this);

        JScrollPane scroller = new JScrollPane(unselectedList);
	panel.add(scroller, BorderLayout.CENTER);

	panel = new JPanel(new GridLayout(2, 1, 0, 10));
	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
	// The same constraints object is reused for every column, so these side insets are set for the
	// button column and reset to 0 for the right list.
	constraints.insets.left = 10;
	constraints.insets.right = 10;
	add(panel, constraints);

	selectButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "select.gif")));

	// One Insets object is shared by every button, giving each icon a 1-pixel margin.
	Insets margin = new Insets(1, 1, 1, 1);
	selectButton.setMargin(margin);
	
	selectButton.setActionCommand("select");
	selectButton.addActionListener(this);
	panel.add(selectButton);

	unselectButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "unselect.gif")));
	unselectButton.setMargin(margin);
	
	unselectButton.setActionCommand("unselect");
	unselectButton.addActionListener(this);
	panel.add(unselectButton);

	panel = new JPanel(new BorderLayout(0, 2));
	constraints.gridx = 2;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
	constraints.insets.left = 0;
	constraints.insets.right = 0;
	add(panel, constraints);

        JLabel selectedLabel = new JLabel(selectedTitle);
        panel.add(selectedLabel, BorderLayout.NORTH);

	selectedList = new JList();
	selectedList.setSelectionMode(
	    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	selectedList.setPrototypeCellValue(
	    unselectedList.getPrototypeCellValue());
	// The right list has a button row beneath it, so it shows two fewer rows than the left, but
	// never fewer than 5: rows 12 gives 10, rows 4 gives 5.
	selectedList.setVisibleRowCount(Math.max(rows - 2, 5));
	selectedList.addListSelectionListener(this);

        scroller = new JScrollPane(selectedList);
	panel.add(scroller, BorderLayout.CENTER);

	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER,
						   2, 0));
	panel.add(buttons, BorderLayout.SOUTH);

	firstButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "first.gif")));
	firstButton.setMargin(margin);
	buttons.add(firstButton);

	firstButton.setActionCommand("first");
	firstButton.addActionListener(this);

	previousButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "previous.gif")));
	previousButton.setMargin(margin);
	buttons.add(previousButton);

	previousButton.setActionCommand("previous");
	previousButton.addActionListener(this);

	nextButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "next.gif")));
	nextButton.setMargin(margin);
	buttons.add(nextButton);

	nextButton.setActionCommand("next");
	nextButton.addActionListener(this);

	lastButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "last.gif")));
	lastButton.setMargin(margin);
	buttons.add(lastButton);

	lastButton.setActionCommand("last");
	lastButton.addActionListener(this);
    }

    /**
     * list is every possible item and items the chosen ones; the right list shows items exactly as
     * given, and the left shows list minus items in rank order. Strings in items but not in list
     * have no rank, so if unselected they go to the end of the left list.
     */
    public void setItems(String[] list, boolean sortList,
			 String[] items)
    {
	// Sorting a copy leaves the caller's array in its own order.
	if(sortList && list.length > 1) {
	    String[] sortedList = new String[list.length];
	    System.arraycopy(list, 0, sortedList, 0, list.length);
	    QuickSort.sort(sortedList);
	    list = sortedList;
	}

	// Each item's rank is its index in list; for a duplicate string the later index overwrites the
	// earlier one.
	Hashtable map = new Hashtable();

	for(int i = 0; i < list.length; ++i) {
	    map.put(list[i], new Integer(i));
	}

	itemCompare.setItemOrder(map);

	String[] unselectedItems = remove(list, items);

	if(unselectedItems.length > 1)
	    QuickSort.sort(unselectedItems, itemCompare);

	unselectedList.setListData(unselectedItems);
	unselectedList.ensureIndexIsVisible(0);

	selectedList.setListData(items);
	selectedList.ensureIndexIsVisible(0);

	// Clears both selections and disables every button, since no item is selected after a reload.
	cancelSelectable();
	cancelUnselectable();
    }

    /**
     * Keeps, in their original order, the strings equal to none in removed, dropping every
     * occurrence: {a, b, c, b} minus {b} gives {a, c}. The result is trimmed only when something
     * was dropped.
     */
    private static String[] remove(String[] strings, String[] removed)
    {
	String[] newStrings = new String[strings.length];
	int count = 0; // count of unremoved strings

	for(int i = 0; i < strings.length; ++i) {
	    String string = strings[i];
	    boolean found = false;

	    for(int j = 0; j < removed.length; ++j) {
		if(string.equals(removed[j])) {
		    found = true;
		    break;
		}
	    }

	    if(!found) {
		newStrings[count++] = string;		
	    }
	}

	if(count != strings.length) {
	    String[] newStrings2 = new String[count];
	    System.arraycopy(newStrings, 0, newStrings2, 0, count);
	    newStrings = newStrings2;
	}
	
	return newStrings;
    }

    /**
     * Concatenates the two arrays, strings first, into a new array.
     */
    private static String[] append(String[] strings, String[] added)
    {
	String[] newStrings = new String[strings.length + added.length];
	System.arraycopy(strings, 0, newStrings, 0, strings.length);
	System.arraycopy(added, 0, newStrings, strings.length, added.length);
	
	return newStrings;
    }

    private void cancelUnselectable()
    {
	selectedList.clearSelection();
	itemsUnselectable(null);
    }

    private void cancelSelectable()
    {
	unselectedList.clearSelection();
	itemsSelectable(null);	
    }

    /**
     * A non-empty selection enables select and clears the right list's selection, which in turn
     * disables unselect and the move buttons.
     */
    private void itemsSelectable(int[] indices)
    {
	if(indices == null || indices.length == 0) {
	    selectButton.setEnabled(false);
	} else {
	    selectButton.setEnabled(true);
	    cancelUnselectable();
	}
    }

    /**
     * Move buttons work only with exactly one selected item: first and previous need it below the
     * top, next and last need it above the bottom. With 4 items and index 3 selected, first and
     * previous are on and next and last are off.
     */
    private void itemsUnselectable(int[] indices)
    {
	if(indices == null || indices.length == 0) {
	    unselectButton.setEnabled(false);

	    firstButton.setEnabled(false);
	    previousButton.setEnabled(false);
	    nextButton.setEnabled(false);
	    lastButton.setEnabled(false);
	} else {
	    unselectButton.setEnabled(true);
	    cancelSelectable();

	    if(indices.length == 1) {
		int index = indices[0];
		ListModel model = selectedList.getModel();
		int last = model.getSize() - 1;

		firstButton.setEnabled(index > 0);
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < last);
		lastButton.setEnabled(index < last);
	    } else {
		firstButton.setEnabled(false);
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		lastButton.setEnabled(false);
	    }
	}
    }

    public String[] getItems()
    {
	return getListData(selectedList);
    }

    /**
     * Each call builds a new array, so callers may change it; elements are cast to String because
     * both lists are only filled from String arrays.
     */
    private static String[] getListData(JList	list)
    {
	ListModel model = list.getModel();
	String items[] = new String[model.getSize()];

	for(int i = 0; i < items.length; ++i) {
	    items[i] = (String)model.getElementAt(i);
	}

	return items;
    }

    //---------------------------------------------------------------------
    // Interface ListSelectionListener
    //---------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	// Each list routes its own selection changes to the helper that enables its buttons.
	if(e.getSource() == unselectedList) {
	    itemsSelectable(unselectedList.getSelectedIndices());
	} else if(e.getSource() == selectedList) {
	    itemsUnselectable(selectedList.getSelectedIndices());
	}
    }

    //---------------------------------------------------------------------
    // Interface ActionListener
    //---------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
	// These commands are the ones set on the buttons in the constructor.
	String command = e.getActionCommand();

	if(command.equals("select")) {
	    select();
	} else if(command.equals("unselect")) {
	    unselect();
	} else if(command.equals("first")) {
	    move(FIRST);
	} else if(command.equals("previous")) {
	    move(PREVIOUS);
	} else if(command.equals("next")) {
	    move(NEXT);
	} else if(command.equals("last")) {
	    move(LAST);
	}
    }

    /**
     * Removal from the left list is by value, so every left entry equal to a chosen string leaves
     * it; the chosen items are appended to the end of the right list in ascending index order.
     */
    private void select()
    {	
	int[] indices = unselectedList.getSelectedIndices();
	
	if(indices == null || indices.length == 0)
	    return;

	String[] items = getListData(unselectedList, indices);

	String[] list = getListData(unselectedList);
	list = remove(list, items);
	unselectedList.setListData(list);

	list = getListData(selectedList);
	list = append(list, items);
	selectedList.setListData(list);

	// Scrolls to the last appended item so the user sees where the items went.
	selectedList.ensureIndexIsVisible(list.length-1);
	
	cancelSelectable();
    }

    /**
     * Returns the elements at the given indices, in the order the indices are listed.
     */
    private static String[] getListData(JList list, int[] indices)
    {
	ListModel model = list.getModel();
	String[] items = new String[indices.length];

	for(int i = 0; i < indices.length; ++i) {
	    items[i] = (String)model.getElementAt(indices[i]);
	}

	return items;
    }

    /**
     * Items going back to the left are appended and then re-sorted by rank, so each returns to its
     * place among the items ranked by setItems.
     */
    private void unselect()
    {
	int[] indices = selectedList.getSelectedIndices();
	
	if(indices == null || indices.length == 0)
	    return;

	String[] items = getListData(selectedList, indices);

	String[] list = getListData(selectedList);
	list = remove(list, items);
	selectedList.setListData(list);

	list = getListData(unselectedList);
	list = append(list, items);
	QuickSort.sort(list, itemCompare);
	unselectedList.setListData(list);

	// The new position of the last returned item is found by value, since the sort moved it.
	unselectedList.ensureIndexIsVisible(
	    StringUtil.indexOf(list, items[items.length-1]));
	
	cancelUnselectable();
    }

    /**
     * Works on the lowest selected index of the right list; the move buttons are only enabled
     * while exactly one item is selected.
     */
    private void move(int where)
    {
	int srcIndex = selectedList.getSelectedIndex();
	 
	if(srcIndex < 0)
	    return;

	// getItems returns a new array, so it can be reordered here and then set back as the list
	// data.
	String[] items = getItems();
	
	if(srcIndex >= items.length)
	    return;

	int dstIndex = srcIndex;
	
	// Clamps the target into the list: with 5 items and srcIndex 2, FIRST gives 0, PREVIOUS 1,
	// NEXT 3, LAST 4; PREVIOUS at index 0 stays at 0.
	switch(where) {
	case FIRST:
	    dstIndex = 0;
	    break;
	case PREVIOUS:
	    dstIndex = srcIndex - 1;

	    if(dstIndex < 0)
		dstIndex = 0;
	    break;
	case NEXT:
	    dstIndex = srcIndex + 1;

	    if(dstIndex >= items.length)
		dstIndex = items.length - 1;
	    break;
	case LAST:
	    dstIndex = items.length - 1;
	    break;
	}

	if(dstIndex != srcIndex) {
	    move(items, srcIndex, dstIndex);
	    selectedList.setListData(items);
	}

	// Selecting dstIndex keeps the moved item selected at its new place and scrolls it into view.
	selectedList.setSelectedIndex(dstIndex);
	selectedList.ensureIndexIsVisible(dstIndex);
    }

    /**
     * Shifts the items between the two positions by one and puts the source item at dstIndex: {a,
     * b, c, d} with 3 to 1 gives {a, d, b, c}, and 0 to 2 gives {b, c, a, d}. Equal indices leave
     * the array unchanged.
     */
    private static void move(String[] strings, int srcIndex, int dstIndex)
    {
	if(dstIndex < srcIndex) {
	    String src = strings[srcIndex];

	    for(int i = srcIndex - 1; i >= dstIndex; --i)
		strings[i+1] = strings[i];

	    strings[dstIndex] = src;
	} else if(dstIndex > srcIndex) {
	    String src = strings[srcIndex];

	    for(int i = srcIndex + 1; i <= dstIndex; ++i)
	    	strings[i-1] = strings[i];

	    strings[dstIndex] = src;
	}
    }
}
