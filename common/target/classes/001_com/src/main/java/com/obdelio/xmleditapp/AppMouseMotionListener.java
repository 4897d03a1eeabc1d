package com.obdelio.xmleditapp;

import java.awt.event.MouseMotionAdapter;

/**
 * Ignores all mouse motion events.
 */
class AppMouseMotionListener extends MouseMotionAdapter
{
    private final App app;

    AppMouseMotionListener(App app)
    {
	this.app = app;
    }
}
