package com.obdelio.xmleditapp;

import java.awt.event.KeyAdapter;

/**
 * Ignores all key events.
 */
class AppKeyListener extends KeyAdapter
{
    private final App app;

    AppKeyListener(App app)
    {
	this.app = app;
    }
}
