package com.obdelio.xmleditapp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AppGlassPaneClickListener extends MouseAdapter
{
    private final App app;
    private final Component glassPane;

    AppGlassPaneClickListener(App app, Component glassPane)
    {
	this.app = app;
	this.glassPane = glassPane;
    }

    /**
     * Only sets the cancel flag; nothing is stopped inside this handler.
     */
    public void mouseClicked(MouseEvent e)
    {
	// The strip's height is the indicator's height. For example, a 100x20 indicator in an 800-high
	// pane accepts clicks at x >= 100 and y >= 780.
	Dimension corner = app.invalid.getSize();
	Dimension appWin = glassPane.getSize();

	// Click in the bottom strip, right of the validity indicator.
	if ( e.getX() >= corner.width &&
	     e.getY() >= appWin.height-corner.height ) {

	    // Request cancellation of the running async command.
	    app.cancelAsyncCommand = true;
	 }
    }
}
