package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * This class provides access to the X11 primary selection clipboard, if one
 * is available.
 *
 *
 *<p>
 *
 * If one is available, the X11 primary selection clipboard is also
 * returned by {@link java.awt.Toolkit#getSystemSelection()}. On Windows (and
 * on a Mac), this method returns <code>null</code> so
 *</p>
 *
 *
 *<pre>
 *String selection = SystemSelection.get(component);
 *if (selection == null) {
 *    selection = privateSelection;
 *}
 *</pre>
 *
 *
 *<p>
 *
 * can be rewritten
 *</p>
 *
 *
 *<pre>
 *String selection = SystemSelection.get(component);
 *</pre>
 *
 */
public final class SystemSelection
{
    /**
     * The toolkit is asked for its system selection only once, by whichever public method runs
     * first, using that call's component. A null answer is cached too, so the private field then
     * stays in use for the rest of the run.
     */
    private static boolean initialized = false;
    private static java.awt.datatransfer.Clipboard systemSelection = null;
    private static String privateSelection = null;
    
    /**
     * Losing ownership needs no action, because nothing local is kept once the string has been
     * handed to the system selection.
     */
    private static final ClipboardOwner SYSTEM_SELECTION_OWNER = 
        new ClipboardOwner()
        {
            public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, 
                                      Transferable contents)
            {
            }
        };

    /**
     * Determines whether there is something in the X11 primary selection
     * clipboard.
     *
     * @return true if there is something in the X11 primary selection
     * clipboard.
     */
    public static boolean isSet(Component context)
    {
        if (!initialized) {
            systemSelection =
                context.getToolkit().getSystemSelection();
            initialized = true;
        }

        if (systemSelection == null) {
            // Because put stores an empty string as null, an empty private selection reports false
            // here.
            return (privateSelection != null);
        } else {
            Transferable contents = 
                Clipboard.getContents(systemSelection, context);
            
            // Only text counts: contents offered solely in other flavors report false.
            return (contents != null &&
                    contents.isDataFlavorSupported(DataFlavor.stringFlavor));
        }
    }

    /**
     * Gets from the X11 primary selection clipboard.
     *
     * @return the data associated with the X11 primary selection clipboard
     * (almost certainly a String) or <code>null</code>, if the selection
     * clipboard is empty. On Windows (and on a Mac), this method returns
     * the private selection stored by {@link #put}.
     */
    public static String get(Component context)
    {
        if (!initialized) {
            systemSelection =
                context.getToolkit().getSystemSelection();
            initialized = true;
        }

        if (systemSelection == null) {
            return privateSelection;
        } else {
            String string = null;

            Transferable contents = 
                Clipboard.getContents(systemSelection, context);
            if (contents != null) {
                try {
                    // A failed conversion is reported as null, the same as an empty selection.
                    string = (String) 
                        contents.getTransferData(DataFlavor.stringFlavor);
                } catch (Exception ex) {
                    // IOException, UnsupportedFlavorException.
                    string = null;
                }
            }

            return string;
        }
    }

    /**
     * Stores <code>string</code> in the X11 primary selection clipboard.
     *
     * @param string the string to store in the X11 primary selection
     * clipboard. On Windows (and on a Mac), this string is kept as a private
     * selection instead, an empty string being stored as <code>null</code>.
     */
    public static void put(Component context, String string)
    {
        if (!initialized) {
            systemSelection =
                context.getToolkit().getSystemSelection();
            initialized = true;
        }
        
        if (systemSelection == null) {
            // Normalizing "" to null makes isSet false and get null for it, matching an empty
            // selection.
            if (string != null && string.length() == 0) {
                string = null;
            }
            privateSelection = string;
        } else {
            StringSelection selection = new StringSelection(string);
            Clipboard.setContents(systemSelection, selection,
                                  SYSTEM_SELECTION_OWNER);
        }
    }
}
