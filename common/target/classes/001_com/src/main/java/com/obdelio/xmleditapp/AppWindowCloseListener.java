package com.obdelio.xmleditapp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AppWindowCloseListener extends WindowAdapter
{
    private final App app;

    AppWindowCloseListener(App app)
    {
	this.app = app;
    }

    /**
     * Window closing is routed to app.quit() instead of disposing the frame here.
     */
    public void windowClosing(WindowEvent e)
    {
	app.quit();
    }
}
