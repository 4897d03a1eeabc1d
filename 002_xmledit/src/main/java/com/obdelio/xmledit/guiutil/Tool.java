package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * A dialog box which is not modal, placed over the window it belongs to.
 */
public abstract class Tool extends DialogBase implements ToolPosition
{
    protected Tool(Component anchor, String title)
    {
        super(anchor, title, false);
    }

    /**
     * Places the tool at position (a ToolPosition) and shows it.
     */
    public void open(int position)
    {
        pack();
        setRelativeLocation(this, dialogAnchor, position);
        onOpen();
        setVisible(true);
    }

    /**
     * Called by open before the tool is shown.
     */
    protected void onOpen()
    {
    }

    public void close()
    {
        setVisible(false);
    }

    /**
     * Escape sends cancel to a dialog box without STYLE_CLOSE_BUTTON; a tool closes.
     */
    public void cancel()
    {
        close();
    }

    /**
     * Places window at position (a ToolPosition) inside the bounds of anchor (the screen when
     * anchor is null), keeping it on the screen.
     */
    public static void setRelativeLocation(Window window, Component anchor, int position)
    {
        GraphicsConfiguration gc = window.getGraphicsConfiguration();
        Rectangle screen = (gc != null) ? gc.getBounds()
            : new Rectangle(window.getToolkit().getScreenSize());
        Rectangle r = (anchor != null && anchor.isShowing())
            ? new Rectangle(anchor.getLocationOnScreen(), anchor.getSize()) : screen;
        int column = (position - 1) % 3;
        int row = 2 - (position - 1) / 3;
        int x = r.x + column * (r.width - window.getWidth()) / 2;
        int y = r.y + row * (r.height - window.getHeight()) / 2;
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - window.getWidth()));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - window.getHeight()));
        window.setLocation(x, y);
    }
}
