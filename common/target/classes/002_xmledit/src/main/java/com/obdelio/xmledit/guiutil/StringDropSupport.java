package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

/**
 * Drop support for plain java.lang.String.
 * 
 */
public class StringDropSupport extends DropSupport {

    public StringDropSupport(Handler handler, Component target) {
	super(handler, target);
    }

    /**
     * If any single offered flavor is a string, text/plain or a file list, the whole offered array
     * is accepted. Null rejects the drop.
     */
    protected DataFlavor[] acceptFlavors(DataFlavor[] flavors,
					 boolean dropActionChanged) {
	for (int i = 0; i < flavors.length; ++i) {
	    DataFlavor flavor = flavors[i];

	    if ((flavor.equals(DataFlavor.stringFlavor)) ||
		(flavor.isFlavorTextType() &&
		 flavor.isMimeTypeEqual("text/plain")) ||
		(flavor.isFlavorJavaFileListType()))
		return flavors;
	}

	return null;
    }

    protected Object createDroppedObject(DataFlavor[] flavors,
					 Transferable transfer) {

	String str = null;

	// The first usable flavor in the offered order wins. The loop stops there even if extraction
	// fails, and then returns null.
	for (int i = 0; i < flavors.length; ++i) {
	    DataFlavor flavor = flavors[i];

	    if (flavor.equals(DataFlavor.stringFlavor)) {
		try {
		    str = (String) transfer.
			getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
		}

		break;
	    } else if (flavor.isFlavorTextType() &&
		       flavor.isMimeTypeEqual("text/plain")) {

		try {
		    str = loadString(flavor.getReaderForText(transfer));
		} catch (Exception e) {
		}

		break;
	    } else if (flavor.isFlavorJavaFileListType()) {
		// We got a list of File objects: use the first one.

		try {
		    List files = (List) transfer.
			getTransferData(DataFlavor.javaFileListFlavor);
		    // Only the first file's path is used. An empty list throws, the exception is
		    // swallowed, and the result is null.
		    str = ((File) files.get(0)).getPath();
		} catch (Exception e) {
		}

		break;
	    }
	}

	return str;
    }
}
