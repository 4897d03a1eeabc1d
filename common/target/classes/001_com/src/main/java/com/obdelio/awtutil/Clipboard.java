package com.obdelio.awtutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class Clipboard
{
    /**
     * A single owner shared by every putString call. Losing ownership needs no action.
     */
    private static ClipboardOwner clipboardOwner =
        new ClipboardOwner()
        {
            // ClipboardOwner
            //////////////////////////////////////////////////////////////////

            public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                Transferable contents)
            {
            }
        };

    /**
     * Returns true for any non-empty clipboard, not only one holding text, so getString may still
     * return null.
     */
    public static boolean containsString(Component component)
    {
        java.awt.datatransfer.Clipboard clipboard =
            component.getToolkit().getSystemClipboard();

        Transferable content = clipboard.getContents(component);
        return (content != null);
    }

    public static String getString(Component component)
    {
        java.awt.datatransfer.Clipboard clipboard =
            component.getToolkit().getSystemClipboard();

        String s = null;
        Transferable contents = clipboard.getContents(component);
        if (contents != null) {
            try {
                // Any failure, including content with no string flavor, yields null rather than an
                // exception.
                s = (String)contents.getTransferData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                s = null; // format unavailable or IO error   
            }
        }

        return s;
    }

    public static void putString(Component component, String s)
    {
        java.awt.datatransfer.Clipboard clipboard =
            component.getToolkit().getSystemClipboard();

        StringSelection ownedContents = new StringSelection(s);
        clipboard.setContents(ownedContents, clipboardOwner);
    }
}
