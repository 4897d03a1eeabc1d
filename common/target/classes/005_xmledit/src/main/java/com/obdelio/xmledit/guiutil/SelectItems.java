package com.obdelio.xmledit.guiutil;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Choose String items from a list.
 */
public final class SelectItems
{
    /**
     * One selector and one icon are created lazily and reused by every call. Calls must not
     * overlap, and setItems must reset the selector each time.
     */
    private static ItemsSelector itemsSelector = null;
    private static ImageIcon itemsSelectorIcon = null;

    /**
     * Choose String items from a list.
     * @param owner parent component for this modal dialog. If null, a default
     *              frame is used.
     * @param title title for this modal dialog.
     * @param possibleItems the items which can be selected, displayed sorted.
     * @param selectedItems the items which must be preselected.
     * @return the selected items, sorted, or null.
     */
    public static String[] selectItems(
	Component owner,
	String title,
	String[] possibleItems,
	String[] selectedItems)
    {
	if (itemsSelector == null) {
	    itemsSelector = new ItemsSelector(15, 20);
	}
	itemsSelector.setItems(possibleItems, true, selectedItems);

	if (itemsSelectorIcon == null) {
	    itemsSelectorIcon = new ImageIcon(
		ImageResource.get(SelectItems.class, "items.gif"));
	}

	int option = JOptionPane.showOptionDialog(
	    AWTUtil.getDialogAnchor(owner),
	    itemsSelector,
	    title,
	    JOptionPane.OK_CANCEL_OPTION,
	    JOptionPane.PLAIN_MESSAGE,
	    itemsSelectorIcon,
	    null, null);

	// Both Cancel and closing the dialog give null.
	return (option == JOptionPane.OK_OPTION) ?
	    itemsSelector.getItems() : null;
    }
}
