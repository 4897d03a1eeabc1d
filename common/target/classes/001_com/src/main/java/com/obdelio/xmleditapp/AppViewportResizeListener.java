package com.obdelio.xmleditapp;

import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JViewport;

/**
 * To track the viewport's width.
 */
class AppViewportResizeListener extends ComponentAdapter
{
    private final App app;
    private final JViewport viewport;
    private Dimension dim;

    AppViewportResizeListener(App app, JViewport viewport)
    {
	this.app = app;
	this.viewport = viewport;

	// One Dimension is reused for every resize, so getSize fills it instead of allocating.
	dim = new Dimension();
    }

    public void componentResized(ComponentEvent e)
    {
	// With tracking off, resizes leave the document layout untouched.
	if ( app.docPaneTracksViewportWidth ) {
	    viewport.getSize(dim);

	    // Relayout the whole document.
	    RootGadget root = app.docPane.getRoot();
	    root.layout(dim.width, -1);
	    root.repaint();
	}
    }
}
