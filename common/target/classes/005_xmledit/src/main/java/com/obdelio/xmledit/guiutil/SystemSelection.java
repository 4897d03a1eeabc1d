package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Reads and writes the toolkit's system selection. When the toolkit has none, it falls back to a
 * private string shared by the whole process.
 */
public final class SystemSelection
{
    public static boolean isSet(Component component)
    {
        // The toolkit is queried only on the first call to any method, using that call's
        // component. A null result is cached too, which fixes the private mode for good.
        if(!initialized) {
            Toolkit toolkit = component.getToolkit();
	    systemSelection = toolkit.getSystemSelection();
	    initialized = true;
        }

	boolean set = false;
	if(systemSelection == null) {
	    // put stores empty text as null, so in private mode an empty string never counts as set.
	    set = (privateSelection != null);
	} else {
	    Transferable contents = systemSelection.getContents(component);
	    set = (contents != null && 
		   contents.isDataFlavorSupported(DataFlavor.stringFlavor));
	}

	return set;
    }

    public static String get(Component component)
    {
        if(!initialized) {
            Toolkit toolkit = component.getToolkit();
	    systemSelection = toolkit.getSystemSelection();
	    initialized = true;
        }

	String selection = null;
	if(systemSelection == null) {
	    selection = privateSelection; // private selection
	} else {
	    Transferable contents = systemSelection.getContents(component);
	    if(contents != null) {
		// Contents that cannot be read as a string yield null rather than an exception.
		try {
		    selection = (String)
			contents.getTransferData(DataFlavor.stringFlavor);
		} catch(Exception ex) {
		    selection = null;
		}
	    }
	}
	
	return selection;
    }
    
    public static void put(Component component, String text)
    {
        if(!initialized) {
            Toolkit toolkit = component.getToolkit();
	    systemSelection = toolkit.getSystemSelection();
	    initialized = true;
        }

	if(systemSelection == null) {
	    // Empty text is stored as null, so isSet and get treat it as no selection.
	    if(text != null && text.length() == 0) {
		text = null;
	    }

	    privateSelection = text; // private selection
	} else {
	    StringSelection selection = new StringSelection(text);

	    systemSelection.setContents(selection, systemSelectionOwner);
	}
    }

    ///////////////////////////////////////////////////////////////////////
    // private

    private static boolean initialized = false;
    
    private static Clipboard systemSelection = null;

    private static String privateSelection = null;

    /**
     * Losing ownership to another application needs no action.
     */
    private static ClipboardOwner systemSelectionOwner = new ClipboardOwner() {
	public void lostOwnership(Clipboard clipboard, Transferable contents) 
	{
	    // do nothing
	}
    };
}
