package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Implementation of DropSupport which converts a transferable DataFlavor
 * object to a java.net.URL, if possible.
 */
public class FileDropSupport extends DropSupport {
    /**
     * Slots in acceptedFlavors. DropSupport passes the array back to createDroppedObject, which
     * reads the same slots.
     */
    private static final int JAVA_FILE_LIST = 0;
    private static final int TEXT_PLAIN = 1;
    private static final int STRING = 2;

    /**
     * This one array is cleared, filled and returned on every acceptFlavors call, so the caller
     * always gets the same instance.
     */
    private DataFlavor[] acceptedFlavors = new DataFlavor[3];

    /**
     * Creates a new drop support. 
     *
     * @param h handler which will be called when an object has been 
     * dropped.
     *
     * @param comp the drop target component.
     */
    public FileDropSupport(Handler h, Component comp) {
        super(h, comp);
    }

    /**
     * Implementation: we accept the following flavors:
     * javaFileListFlavor, stringFlavor, text/plain.
     */
    protected DataFlavor[] acceptFlavors(DataFlavor[] flavors, boolean full) {
        // Clears the slots left over from the previous call.
        for (int i = 0; i < acceptedFlavors.length; ++i) {
            acceptedFlavors[i] = null;
        }

        boolean accepted = false;

        for (int i = 0; i < flavors.length; ++i) {
            DataFlavor flavor = flavors[i];

            // A later file-list or string flavor overwrites an earlier one. For text/plain, only
            // the first match is kept.
            if (flavor.isFlavorJavaFileListType()) {
                acceptedFlavors[JAVA_FILE_LIST] = flavor;
                accepted = true;
            } else if (flavor.equals(DataFlavor.stringFlavor)) {
                acceptedFlavors[STRING] = flavor;
                accepted = true;
            } else if (flavor.isFlavorTextType() &&
                       acceptedFlavors[TEXT_PLAIN] == null &&
                       flavor.isMimeTypeEqual("text/plain")) {
                acceptedFlavors[TEXT_PLAIN] = flavor;
                accepted = true;
            }

            if (accepted && !full)
                break;
        }

        return accepted ? acceptedFlavors : null;
    }

    /**
     * Create an object out of the data present in transferable.
     */
    protected Object createDroppedObject(DataFlavor[] flavors, 
                                         Transferable transferable) {
        URL url = null;

        // Let's try the string and text flavors first...

        if (url == null && 
            (flavors[STRING] != null || flavors[TEXT_PLAIN] != null)) {
            String data = null;

            if (flavors[STRING] != null) {
                try {
                    data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                } catch (Exception e) {
                    // Whatever.
                    data = null;
                }
            } else {
                try {
                    data = loadString(flavors[TEXT_PLAIN].getReaderForText(transferable));
                } catch (Exception e) {
                    // Whatever.
                    data = null;
                }
            }

            if (data != null) {
                url = FileUtil.urlOrFile(data, true, true);
            }
        }

        if (url == null && flavors[JAVA_FILE_LIST] != null) {
            File file = null;

            try {
                List list = (List)
                    transferable.getTransferData(DataFlavor.javaFileListFlavor);
                // Only the first file is used. An empty list throws, which is caught, so file
                // stays null.
                file = (File) list.get(0);
            } catch (Exception e) {
                // Whatever.
                file = null;
            }

            if (file != null && file.exists()) {
                url = FileUtil.fileToURL(file);
            }
        }

        return url;
    }
}
