package com.obdelio.xmleditapp;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Non-modal dialog placed beside its frame the first time it is shown.
 */
public class Tool extends JDialog {
    protected Frame frame;
    private boolean topSide;
    private boolean rightSide;
    private boolean positioned;

    protected Tool(
        Frame frame, String title, boolean topSide, boolean rightSide) {

        super(frame, title, false);
        this.frame = frame;

        this.topSide = topSide;
        this.rightSide = rightSide;
        positioned = false;

        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
    }

    protected void close() {
        setVisible(false);
    }

    /**
     * Placed only once, so later shows keep wherever the user moved it.
     */
    public void showTool() {
        if (!positioned) {
            positioned = true;

            setRelativeLocation(this, frame, topSide, rightSide);
        }

        setVisible(true);
        toFront();
    }

    /**
     * Picks the side that would stick out less past the screen edge, with ties going to the
     * requested side, then clamps to the screen. A 200-wide tool beside a frame at x = 100 sticks
     * out 100 on the left.
     */
    public static void setRelativeLocation(
        Window tool, Window parent, boolean topSide, boolean rightSide) {

        Dimension dim = tool.getSize();

        Dimension screen = parent.getToolkit().getScreenSize();
        Rectangle r = parent.getBounds();

        int x, y;

        // First try to place the tool on one side of the parent frame.

        int xl = r.x - dim.width;
        int xr = r.x + r.width;

        int offl = (xl < 0) ? -xl : 0;
        int offr = (xr + dim.width > screen.width) ?
            (xr + dim.width - screen.width) : 0;

        if (rightSide) {
            x = (offr <= offl) ? xr : xl;
        } else {
            x = (offl <= offr) ? xl : xr;
        }

        // Make sure that the tool is visible on screen.

        if (x < 0) {
            x = 0;
        } else if ((x + dim.width) > screen.width) {
            x = screen.width - dim.width;
        }

        if (topSide) {
            y = r.y;
        } else {
            // Aligns the bottom edges of the tool and the parent.
            y = r.y + r.height - dim.height;
        }

        if (y < 0) {
            y = 0;
        } else if ((y + dim.height) > screen.height) {
            y = screen.height - dim.height;
        }

        tool.setLocation(x, y);
    }
}
