package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of DragSupport which converts the dragged object (URL or
 * File) to a DataFlavor.stringFlavor, text/plain or
 * DataFlavor.javaFileListFlavor transferable object.
 */
public class FileDragSupport extends DragSupport {
    /**
     * Shared by all instances and built once by the first constructor. FLAVORS0 (nothing) is used
     * when nothing is dragged, FLAVORS1 (text only) for a URL, and FLAVORS2 (text plus a file
     * list) when the URL maps to a file.
     */
    private static DataFlavor[] FLAVORS0 = null;
    private static DataFlavor[] FLAVORS1 = null;
    private static DataFlavor[] FLAVORS2 = null;

    private static void initFlavors() {
        FLAVORS0 = new DataFlavor[0];

        DataFlavor utf8TextFlavor = null;
        DataFlavor utf16TextFlavor = null;
        DataFlavor utf16beTextFlavor = null;
        DataFlavor utf16leTextFlavor = null;
        DataFlavor defaultTextFlavor = null;

        // If one constructor throws, that flavor and every one after it stay null, so FLAVORS1 and
        // FLAVORS2 can then hold null entries.
        try {
            utf8TextFlavor = new DataFlavor("text/plain;charset=UTF-8");
            utf16TextFlavor = new DataFlavor("text/plain;charset=UTF-16");
            utf16beTextFlavor = new DataFlavor("text/plain;charset=UTF-16BE");
            utf16leTextFlavor = new DataFlavor("text/plain;charset=UTF-16LE");
            defaultTextFlavor = new DataFlavor("text/plain;charset=" + 
                                               FileUtil.defaultEncoding());
        } catch (ClassNotFoundException e) {
            // Should never happen!
        }

        FLAVORS1 = new DataFlavor[] {
            DataFlavor.stringFlavor,
            utf8TextFlavor,
            utf16TextFlavor,
            utf16beTextFlavor,
            utf16leTextFlavor,
            defaultTextFlavor,
        };

        FLAVORS2 = new DataFlavor[] {
            DataFlavor.stringFlavor,
            utf8TextFlavor,
            utf16TextFlavor,
            utf16beTextFlavor,
            utf16leTextFlavor,
            defaultTextFlavor,
            DataFlavor.javaFileListFlavor
        };
    }

    /**
     * Creates a new drag support. 
     *
     * @param h handler which supplies the dragged object.
     *
     * @param comp the drag source component.
     */
    public FileDragSupport(Handler h, Component comp) {
        super(h, comp);
        if (FLAVORS1 == null) {
            initFlavors();
        }
    }

    private URL draggedURL = null;
    private File draggedFile = null;

    /**
     * A handler result that is not a URL is treated as null. draggedFile comes from urlToFile, and
     * the file-list flavor is offered only when it is non-null.
     */
    protected Object invokeHandler(Handler handler, Point p) {
        Object obj = super.invokeHandler(handler, p);

        if (obj != null && ! (obj instanceof URL))
            obj = null;

        if (obj != null) {
            draggedURL = (URL) obj;
            draggedFile = FileUtil.urlToFile(draggedURL);
        }

        return obj;
    }

    /**
     * Can be called at any time.
     */
    public DataFlavor[] getTransferDataFlavors() {
        if (draggedFile != null) {
            return FLAVORS2;
        } else if (draggedURL != null) {
            return FLAVORS1;
        } else {
            return FLAVORS0;
        }
    }

    /**
     * Only the flavors listed by getTransferDataFlavors produce data. Any other flavor, or a null
     * result, ends in UnsupportedFlavorException.
     */
    public Object getTransferData(DataFlavor flavor) 
        throws UnsupportedFlavorException, 
               IOException {
        Object data = null;

        if (flavor.isFlavorJavaFileListType()) {
            if (draggedFile != null) {
                List list = new ArrayList();
                list.add(draggedFile);
                data = list;
            }
        } else if (flavor.isFlavorTextType()) {
            String str = null;

            if (draggedFile != null) {
                // draggedURL is never null here, because draggedFile is only set right after it. A
                // URL with a fragment is exported whole so the "#..." part is kept. Without a
                // fragment, the plain file path is exported.
                if (draggedURL.getRef() != null) {
                    str = draggedURL.toExternalForm();
                } else {
                    str = draggedFile.getPath();
                }
            } else if (draggedURL != null) {
                str = draggedURL.toExternalForm();
            }

            if (str != null) {
                if (flavor.equals(DataFlavor.stringFlavor)) {
                    data = str;
                } else {
                    // Text flavors other than stringFlavor get bytes encoded in the flavor's
                    // charset, or in the platform default when it has none. An unknown charset
                    // name throws an IOException.
                    String charSet = flavor.getParameter("charset");
                    byte[] bytes = null;

                    if (charSet != null) {
                        bytes = str.getBytes(charSet.trim());
                    } else {
                        bytes = str.getBytes();
                    }

                    data = new ByteArrayInputStream(bytes);
                }
            }
        }

        if (data == null)
            throw new UnsupportedFlavorException(flavor);

        return data;
    }
}
