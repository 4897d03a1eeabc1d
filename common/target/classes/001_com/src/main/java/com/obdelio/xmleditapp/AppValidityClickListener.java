package com.obdelio.xmleditapp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AppValidityClickListener extends MouseAdapter
{
    private final App app;

    AppValidityClickListener(App app)
    {
	this.app = app;
    }

    /**
     * Any click on the indicator, whatever the button or count, rechecks validity.
     */
    public void mouseClicked(MouseEvent e)
    {
	app.checkValidity();
    }
}
