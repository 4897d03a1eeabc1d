/*
 * Swing panel for editing an ordered list of strings, with a text field and remove, add and cancel
 * buttons above a single-selection list and four reorder buttons below it. Selecting an item shows
 * it read-only in the field and enables remove plus the movement buttons that fit its position.
 * With no selection the field is editable and add is the only enabled button. Each edit swaps in a
 * whole new String array as list data, then either calls cancel to reset or reselects the moved
 * item, so itemSelected keeps field and buttons in step with the selection.
 */
package com.obdelio.attedit;

import com.obdelio.xmledit.guiutil.ImageResource;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListEditor extends JPanel
    implements ActionListener, ListSelectionListener
{
    // public

        public static final int FIRST = 0;
        /**
         * Together with FIRST these are the direction codes move(int) accepts; any other value
         * leaves dstIndex equal to srcIndex, so the item is only reselected.
         */
        public static final int PREVIOUS = 1;
        public static final int NEXT = 2;
        public static final int LAST = 3;

        /**
         * When null, add accepts any entry that is non-empty after trimming.
         */
        private ItemChecker itemChecker = null;

    // components

        private JTextField field;
        private JButton removeButton;
        private JButton addButton;
        private JButton cancelButton;
        private JList list;
        private JButton firstButton, previousButton, nextButton, lastButton;

    /**
     * rows sets how many list rows show; columns sets the list width through a prototype cell of
     * that many 'x' characters, so the width follows the list's font.
     */
    public ListEditor(int rows, int columns)
    {
        setLayout(new BorderLayout(0, 2));

        JPanel form = new JPanel(new GridBagLayout());
        add(form, BorderLayout.NORTH);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;

        field = new JTextField();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        form.add(field, constraints);
        // Pressing Enter in the field sends the same "add" command as the add button, and
        // actionPerformed honours it only while the add button is enabled.
        field.setActionCommand("add");
        field.addActionListener(this);

        removeButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "remove.gif")));
        // One Insets object is shared as the margin of all seven buttons.
        Insets margin = new Insets(1, 1, 1, 1);
        removeButton.setMargin(margin);
        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        // GridBagLayout keeps its own copy of the constraints on each add, so the same object is
        // reused and only the cell and spacing change; this 2-pixel left gap also applies to the
        // add and cancel buttons.
        constraints.insets.left = 2;
        form.add(removeButton, constraints);
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);

        addButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "add.gif")));
        addButton.setMargin(margin);
        constraints.gridx++;
        form.add(addButton, constraints);
        addButton.setActionCommand("add");
        addButton.addActionListener(this);

        cancelButton = new JButton(new ImageIcon(
            ImageResource.get(getClass(), "cancel.gif")));
        cancelButton.setMargin(margin);
        constraints.gridx++;
        form.add(cancelButton, constraints);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        StringBuffer prototype = new StringBuffer();
        // Counts the parameter down to build the prototype, e.g. columns 20 gives twenty 'x'
        // characters; zero or negative gives an empty prototype.
        for (; columns > 0; --columns)
        {
            prototype.append('x');
        }
        list.setPrototypeCellValue(prototype.toString());
        list.setVisibleRowCount(rows);        
        list.addListSelectionListener(this);
        JScrollPane scroller = new JScrollPane(list);
        add(scroller, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        add(buttons, BorderLayout.SOUTH);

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
     * Sets the checker used when adding a new item, i.e. when the user
     * presses the 'add' button.
     *
     * @param itemChecker a new item is added <em>if,</em>
     * and only <em>if,</em> itemChecker.checkItem(item)
     * returns true. When null all new items are accepted.
     */
    public void setItemChecker(ItemChecker itemChecker)
    {
        this.itemChecker = itemChecker;
    }

    /**
     * Returns the checker used when adding a new item.
     *
     * @return a new item is added <em>if,</em>
     * and only <em>if,</em> itemChecker.checkItem(item)
     * returns true. When null all new items are accepted.
     */
    public ItemChecker getItemChecker()
    {
        return itemChecker;
    }

    /**
     * Sets items.
     */
    public void setItems(String[] items)
    {
        // Replacing the data scrolls back to the top and then resets field and buttons to the
        // no-selection state.
        list.setListData(items);
        list.ensureIndexIsVisible(0);
        cancel();
    }

    private void cancel()
    {
        // Clearing the selection makes valueChanged see index -1, which it ignores, so the reset
        // is done here by calling itemSelected(-1) directly.
        list.clearSelection();
        itemSelected(-1);
    }

    /**
     * An index inside the list shows that item; any other index resets to entry mode. For example
     * with 3 items, index 0 disables first and previous and enables next and last, index 2 does
     * the reverse, and a single item disables all four.
     */
    private void itemSelected(int index)
    {
        ListModel model = list.getModel();
        int last = model.getSize()-1;

        if (index >= 0 && index <= last) {
            field.setText((String)model.getElementAt(index));
            field.setEditable(false);

            removeButton.setEnabled(true);
            addButton.setEnabled(false);

            firstButton.setEnabled(index > 0);
            previousButton.setEnabled(index > 0);
            nextButton.setEnabled(index < last);
            lastButton.setEnabled(index < last);
        } else {
            field.setText("");
            field.setEditable(true);

            removeButton.setEnabled(false);
            addButton.setEnabled(true);

            firstButton.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
        }
    }

    /**
     * Builds a fresh array from the model on each call, so remove and move can rearrange it
     * without touching the list's current data.
     */
    public String[] getItems()
    {
        return getListData(list);
    }

    private static String[] getListData(JList list)
    {
        ListModel model = list.getModel();
        String[] items = new String[model.getSize()];

        for (int i = 0; i < items.length; ++i) {
            // The cast holds because every setListData call in this class passes a String array.
            items[i] = (String)model.getElementAt(i);
        }

        return items;
    }

    // ListSelectionListener
    //////////////////////////////////////////////////////////////////////

    public void valueChanged(ListSelectionEvent e)
    {
        int index = list.getSelectedIndex();
        // A cleared selection reports -1 and is skipped; cancel resets the field on its own.
        if (index >= 0) {
            itemSelected(index);
        }
    }

    // ActionListener
    //////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if (command.equals("add")) {
            // Keeps Enter in the read-only field from appending the selected item a second time.
            if (addButton.isEnabled()) {
                add();
            }
        } else if (command.equals("remove")) {
            remove();
        } else if (command.equals("cancel")) {
            cancel();
        } else if (command.equals("first")) {
            move(FIRST);
        } else if (command.equals("previous")) {
            move(PREVIOUS);
        } else if (command.equals("next")) {
            move(NEXT);
        } else if (command.equals("last")) {
            move(LAST);
        }
    }

    private void remove()
    {
        int index = list.getSelectedIndex();
        if (index < 0) {
            return;
        }

        String[] items = getItems();
        if (index >= items.length) {
            return;
        }

        // The array without the selected entry becomes the new data, and cancel then leaves
        // nothing selected.
        list.setListData(StringUtil.removeAt(items, index));
        cancel();
    }

    private void add()
    {
        // Surrounding blanks are dropped; an empty or rejected entry beeps and selects the text
        // for retyping, leaving the list as it was.
        String newItem = field.getText().trim();

        if (newItem.length() == 0 || 
            (itemChecker != null && !itemChecker.checkItem(newItem))) {

            field.getToolkit().beep();
            field.selectAll();
            field.requestFocus();
            return;
        }

        // The new item always goes at the end; the list scrolls to it and cancel empties the field
        // for the next entry.
        String[] newItems = StringUtil.append(getItems(), newItem);

        list.setListData(newItems);
        list.ensureIndexIsVisible(newItems.length-1);
        cancel();
    }

    /**
     * Moves the selected item to a clamped target. For example with 5 items and index 4 selected,
     * NEXT gives 5, clamped to 4, so only the selection is refreshed; FIRST from index 3 gives 0.
     */
    private void move(int where)
    {
        int srcIndex = list.getSelectedIndex();
        if (srcIndex < 0) {
            return;
        }

        String[] items = getItems();
        if (srcIndex >= items.length) {
            return;
        }

        int dstIndex = srcIndex;

        switch (where) {
        case FIRST:
            dstIndex = 0;
            break;

        case PREVIOUS:
            dstIndex = srcIndex-1;
            if (dstIndex < 0) {
                dstIndex = 0;
            }
            break;

        case NEXT:
            dstIndex = srcIndex+1;
            if (dstIndex >= items.length) {
                dstIndex = items.length-1;
            }
            break;

        case LAST:
            dstIndex = items.length-1;
            break;
        }

        // Data is replaced only when the position changes; replacing the model clears the
        // selection, and the reselection below fires valueChanged so itemSelected refreshes field
        // and buttons.
        if (dstIndex != srcIndex) {
            move(items, srcIndex, dstIndex);
            list.setListData(items);
        }

        list.setSelectedIndex(dstIndex);
        list.ensureIndexIsVisible(dstIndex);
    }

    /**
     * Rotates the range between the two indices in place. For example [a,b,c,d] with src 3 and dst
     * 1 becomes [a,d,b,c], and with src 0 and dst 2 becomes [b,c,a,d]; equal indices change
     * nothing.
     */
    private static void move(String[] strings, int srcIndex, int dstIndex)
    {
        if (dstIndex < srcIndex) {
            String src = strings[srcIndex];
            for (int i = srcIndex-1; i >= dstIndex; --i) {
                strings[i+1] = strings[i];
            }

            strings[dstIndex] = src;
        } else if (dstIndex > srcIndex) {
            String src = strings[srcIndex];
            for (int i = srcIndex+1; i <= dstIndex; ++i) {
                strings[i-1] = strings[i];
            }

            strings[dstIndex] = src;
        }
    }
}
