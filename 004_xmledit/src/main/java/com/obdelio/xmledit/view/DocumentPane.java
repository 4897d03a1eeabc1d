/*
 * Swing panel whose root gadget is a DocumentView. setBounds lays the whole view out again
 * whenever the panel's width changes. As Scrollable, the panel always follows the viewport width,
 * so text is laid out to the visible width. It follows the viewport height only while its content
 * is shorter than the viewport.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.JGadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * The Swing component hosting a {@link DocumentView}. Put it in a JScrollPane: its views are
 * laid out to the width of the viewport.
 */
public class DocumentPane extends JGadgetPanel implements Scrollable
{
    /**
     * Starts at -1 so that the first setBounds always triggers a layout, even at width 0.
     */
    private int layoutWidth = -1;

    public DocumentPane()
    {
        setBackground(Color.white);
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // Tab and Shift+Tab are key bindings, not focus moves.
        setFocusTraversalKeysEnabled(false);
        // Gives the gadget-level focus to the DocumentView from the start.
        root.requestFocus();
    }

    protected RootGadget createRootGadget()
    {
        return new DocumentView(this);
    }

    public DocumentView getDocumentView()
    {
        return (DocumentView) root;
    }

    public void setToolTipEnabled(boolean enabled)
    {
        if (enabled) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // Only a change of width relays out; a change of height alone only moves the bounds.
        if (width != layoutWidth) {
            layoutWidth = width;
            // The layout is constrained by width only, with -1 passed as the height.
            root.layout(width, -1, true);
            // The highlights are laid out again at the next paint.
            root.repaint(true);
        }
    }

    // Scrollable ------------------------------------------------------------

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
    {
        // One scroll step is one line of the pane's font.
        return getFontMetrics(getFont()).getHeight();
    }

    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
    {
        // A block step scrolls by one whole visible page in the given direction.
        return (orientation == SwingConstants.HORIZONTAL) ? visible.width : visible.height;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        // While the content is shorter than the viewport, the pane stretches to fill it; once
        // taller, it keeps its preferred height and scrolls.
        return getParent() instanceof JViewport &&
            getParent().getHeight() > getPreferredSize().height;
    }
}
