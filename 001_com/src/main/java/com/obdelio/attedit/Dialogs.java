/*
 * Shows modal error, single-choice, list-editing and multi-choice dialogs attached to the nearest
 * desktop pane, dialog or frame of a given component. Each chooser panel is created on first use
 * and kept in a static field, so later calls reuse it after reloading its items. The choosers
 * return null on cancel. Titles and labels are read from the DialogsRes resource bundle when the
 * class loads, and each label falls back to its key string if the lookup fails.
 */
package com.obdelio.attedit;

import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.ItemsSelector;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;

public class Dialogs
{
    /**
     * Created lazily and shared by all callers; each call replaces the items before showing the
     * panel.
     */
    private static ItemSelector itemSelector = null;
    private static ItemsSelector itemsSelector = null;
    private static ListEditor listEditor = null;

    /**
     * The icons are loaded when the class initializes.
     */
    private static ImageIcon itemSelectorIcon = new ImageIcon(ImageResource.get(
        Dialogs.class, "item.gif"));
    private static ImageIcon listEditorIcon = new ImageIcon(ImageResource.get(
        Dialogs.class, "listedit.gif"));
    private static ImageIcon itemsSelectorIcon = new ImageIcon(ImageResource.get(
        Dialogs.class, "items.gif"));

    /**
     * Returns parent (or ancestor) component of the specified component. The
     * returned parent/ancestor is a JDesktopPane, a Dialog or a Frame.
     *
     * @param component Component.
     */
    public static Component findDialogParent(Component component)
    {
        // Walks up the parent chain, starting with the component itself; returns null when no
        // desktop pane, dialog or frame is found, in which case JOptionPane uses its default
        // frame.
        for ( ; component != null; component = component.getParent()) {
            if (component instanceof JDesktopPane ||
                component instanceof Dialog ||
                component instanceof Frame) {
                return component;
            }
        }

        return null;
    }

    public static void showError(Component component, String error)
    {
        component = findDialogParent(component);
        // Inside a desktop pane the dialog is shown as an internal frame rather than a separate
        // window.
        if (component instanceof JDesktopPane) {
            JOptionPane.showInternalMessageDialog(component, error,
                errorLabel, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(component, error,
                errorLabel, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the chosen item, or null on cancel or close. The items are shown sorted, and
     * selectedItem falls back to the first item when absent.
     */
    public static String selectItem(Component component, String[] items,
        String selectedItem)
    {
        if (itemSelector == null) {
            // A list 15 rows tall and 20 characters wide.
            itemSelector = new ItemSelector(15, 20);
        }

        itemSelector.setItems(items, true, selectedItem);

        int option;

        component = findDialogParent(component);
        if (component instanceof JDesktopPane) {
            option = JOptionPane.showInternalOptionDialog(component,
                itemSelector, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, itemSelectorIcon, null, null);
        } else {
            option = JOptionPane.showOptionDialog(component,
                itemSelector, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, itemSelectorIcon, null, null);
        }

        return (option == JOptionPane.OK_OPTION) ?
            itemSelector.getItem() : null;
    }

    /**
     * Returns the edited list on OK, or null otherwise. itemChecker is handed to the editor along
     * with the items.
     */
    public static String[] editList(Component component, String[] items,
        ItemChecker itemChecker)
    {
        if (listEditor == null) {
            listEditor = new ListEditor(15, 20);
        }

        listEditor.setItems(items);
        listEditor.setItemChecker(itemChecker);

        int option;

        component = findDialogParent(component);
        if (component instanceof JDesktopPane) {
            option = JOptionPane.showInternalOptionDialog(component,
                listEditor, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, listEditorIcon, null, null);
        } else {
            option = JOptionPane.showOptionDialog(component,
                listEditor, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, listEditorIcon, null, null);
        }

        return (option == JOptionPane.OK_OPTION) ? listEditor.getItems() : null;
    }

    /**
     * Returns the selected items on OK, or null otherwise.
     */
    public static String[] selectItems(Component component, String[] items,
        String[] selectedItems)
    {
        if (itemsSelector == null) {
            itemsSelector = new ItemsSelector(15, 12,
                unselectedLabel, selectedLabel);
        }

        itemsSelector.setItems(items, true, selectedItems);

        int option;

        component = findDialogParent(component);
        if (component instanceof JDesktopPane) {
            option = JOptionPane.showInternalOptionDialog(component,
                itemsSelector, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, itemsSelectorIcon, null, null);
        } else {
            option = JOptionPane.showOptionDialog(component,
                itemsSelector, browserTitleLabel, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, itemsSelectorIcon, null, null);
        }

        return (option == JOptionPane.OK_OPTION) ?
            itemsSelector.getItems() : null;
    }

//------------------------------------------------------------------

    private static String errorLabel = "error";
    /**
     * Each label starts as its bundle key and is replaced by the bundle text in the static block
     * below.
     */
    private static String browserTitleLabel = "browserTitle";
    private static String unselectedLabel = "unselected";
    private static String selectedLabel = "selected";

    static {
        // If the bundle or one key is missing, the exception stops the lookups. Labels already
        // read keep their text, and the rest keep their key strings.
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle("com.obdelio.attedit.DialogsRes");

            errorLabel = resourceBundle.getString(errorLabel);
            browserTitleLabel = resourceBundle.getString(browserTitleLabel);
            unselectedLabel = resourceBundle.getString(unselectedLabel);
            selectedLabel = resourceBundle.getString(selectedLabel);
        } catch (MissingResourceException e) {
        }
    }
}
