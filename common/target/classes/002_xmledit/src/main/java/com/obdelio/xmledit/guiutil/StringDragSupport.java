package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Drag support for plain java.lang.String.
 * 
 */
public class StringDragSupport extends DragSupport {

    /**
     * FLAVORS0 is empty and is advertised when nothing is being dragged. FLAVORS1 is built on
     * first construction and shared by all instances.
     */
    private static DataFlavor[] FLAVORS0 = null;

    private static DataFlavor[] FLAVORS1 = null;

    private static void initFlavors() {
	FLAVORS0 = new DataFlavor[0];

	DataFlavor textPlainUtf8 = null;
	DataFlavor textPlainUtf16 = null;
	DataFlavor textPlainUtf16Be = null;
	DataFlavor textPlainUtf16Le = null;
	DataFlavor textPlain = null;

	try {
	    // Without a representation class, these text/plain flavors carry an InputStream, which
	    // getTransferData supplies.
	    textPlainUtf8 = new DataFlavor("text/plain;charset=UTF-8");
	    textPlainUtf16 = new DataFlavor("text/plain;charset=UTF-16");
	    textPlainUtf16Be = new DataFlavor("text/plain;charset=UTF-16BE");
	    textPlainUtf16Le = new DataFlavor("text/plain;charset=UTF-16LE");
	    // This entry uses the platform default encoding.
	    textPlain =
		new DataFlavor("text/plain;charset=" + FileUtil.defaultEncoding());
	} catch (ClassNotFoundException e) {
	    // ignore
	}

	FLAVORS1 = new DataFlavor[] {
	    DataFlavor.stringFlavor,
	    textPlainUtf8,
	    textPlainUtf16,
	    textPlainUtf16Be,
	    textPlainUtf16Le,
	    textPlain,
	};
    }
    
    public StringDragSupport(Handler handler, Component target) {
	super(handler, target);

	if (FLAVORS1 == null)
	    initFlavors();
    }

    protected Object invokeHandler(Handler handler, Point point) {
	Object dropped = super.invokeHandler(handler, point);

	if (dropped != null) {
	    if (! (dropped instanceof String))
		dropped = null;
	}

	return dropped;
    }

    public DataFlavor[] getTransferDataFlavors() {
	if (draggedObject != null)
	    return FLAVORS1;
	else
	    return FLAVORS0;
    }

    public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
	Object data = null;

	if (flavor.isFlavorTextType()) {
	    if (draggedObject != null) {
		// The cast holds because invokeHandler turns any non-String result into null.
		String str = (String) draggedObject;

		if (flavor.equals(DataFlavor.stringFlavor))
		    data = str;
		else {
		    // The charset parameter is trimmed before use. With no charset, the platform default
		    // is used. An unsupported charset throws UnsupportedEncodingException, an IOException.
		    String enc = flavor.getParameter("charset");

		    byte[] b;
		    if (enc != null)
			b = str.getBytes(enc.trim());
		    else
			b = str.getBytes();
		    data = new ByteArrayInputStream(b);
		}
	    }
	}

	// Non-text flavors, or a request made while nothing is dragged, end here.
	if (data == null) {
	    throw new UnsupportedFlavorException(flavor);
	}

	return data;
    }
}
