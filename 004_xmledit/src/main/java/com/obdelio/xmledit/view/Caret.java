package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A caret, optionally blinking.
 *
 * <p>A caret is drawn as a vertical line, as a solid rectangle in
 * overwrite mode, or as a small triangle when its text location has
 * no visible bounds.
 */
public class Caret extends TextLocationHighlight
    implements ActionListener
{
    /**
     * Settings of a caret.
     *
     * @see TextLocationHighlight.Settings
     */
    public static class Settings
        extends TextLocationHighlight.Settings
    {
        /**
         * Blink delay in millisec. Default is -1 (no blinking).
         */
        public int blinkDelay;

        /**
         * Only valid when {@link #blinkDelay blinkDelay} > 0.
         *
         * Default is black.
         */
        public Color blinkColor;

        /**
         * When true, no blinking is performed unless the attached {@link
         * com.obdelio.xmledit.view.DocumentView document view} returns
         * <code>true</code> for the <code>isEditable</code> and
         * <code>hasFocus</code> methods.
         *
         * Default value is false.
         *
         * @see DocumentView#hasFocus
         */
        public boolean blinkWhenEditable;

        public Settings()
        {
            color = Color.black;

            blinkDelay      = -1;
            blinkColor      = Color.black;
            blinkWhenEditable = false;
        }
    }

    /**
     * True if the text location has no visible bounds.
     */
    protected boolean hiddenLocation = false;

    /**
     * True if overwrite mode is used. Needed to move between "thin"
     * insertion caret and "thick" overwrite caret when overwrite mode
     * changes.
     *
     * @see DocumentView#getOverwriteMode
     */
    protected boolean overwriteMode = false;

    /**
     * Space used for computing the bounds of a caret in overwrite mode.
     *
     * @see DocumentView#modelToView
     */
    protected RectangleListImpl rectList = new RectangleListImpl();

    /**
     * Filled if hiddenLocation is true.
     *
     * @see #hiddenLocation
     */
    protected int[] triangleX = new int[3];
    protected int[] triangleY = new int[3];

    protected Timer blinkTimer = null;
    protected Color blinkColor = null;

    public Caret(DocumentView docView, TextLocation textLocation,
        Caret.Settings settings)
    {
        super(docView, textLocation, settings);

        // A Swing Timer keeps calling actionPerformed until stopped, which is why dispose stops
        // it. Coalescing merges ticks that queue up while the event thread is busy, so they cannot
        // pile up.
        if(settings.blinkDelay > 0) {
            blinkTimer = new Timer(settings.blinkDelay, this);
            blinkTimer.setCoalesce(true);
            blinkColor = settings.blinkColor;
            blinkTimer.start();
        }
    }

    /**
     * Action performed when {@link #blinkTimer blinkTimer} timer expires.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Nothing to blink while the caret has no height.
        if(bounds.height <= 0) {
            return;
        }

        Caret.Settings sett = (Caret.Settings)settings;
        if(sett.blinkWhenEditable && (!docView.isEditable() || !docView.hasFocus()))
        {
            return;
        }

        Graphics g = docView.getGraphics();
        if(g == null) {
            // View not displayable.
            return;
        }

        try {
            boolean useGraphics = false;
            // The colors are compared by reference and alternate on each tick. The first tick
            // restores settings.color, the next switches back to blinkColor, and so on. In
            // overwrite mode the restoring tick repaints the area rather than filling it.
            if(blinkColor == sett.blinkColor) {
                blinkColor = settings.color;
            }
            else {
                blinkColor = sett.blinkColor;
                useGraphics = true;
            }
            g.setColor(blinkColor);
            // This may actually not be a good idea at all. What if the
            // textLocation has moved but bounds has not yet been updated
            // (i.e. no paint was ever issued)? Very unlikely...

            if(hiddenLocation) {
                g.fillPolygon(triangleX, triangleY, 3);
            }
            else if(overwriteMode) {
                if(useGraphics) {
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                } else {
                    docView.repaint(bounds.x, bounds.y, bounds.width, bounds.height, false);
                }
            } else {
                g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y+bounds.height-1);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * If overwrite mode is used and {@link #textLocation text location}
     * points inside text, bounds must span the character after
     * {@link #textLocation text location}.
     */
    public Rectangle relayout()
    {
        overwriteMode = docView.getOverwriteMode();

        if(overwriteMode) {
            TextNode textNode = textLocation.getTextNode();
            int start = textLocation.getOffset();
            // Overwrite mode spans one character. At the end of the text, end is clamped to
            // textLen. For example, offset 5 in a 5-character text gives start == end, so only the
            // caret position is measured.
            int end = start + 1;
            int textLen = textNode.getTextLength();
            if(end > textLen) {
                end = textLen;
            }

            if(start == end) {
                docView.modelToView(textNode, start, bounds);
            } else {
                docView.modelToView(textNode, start, textNode, end, rectList);
                // If the single character maps to more than one rectangle, the bounds fall back to
                // the plain caret position.
                if(rectList.size == 1) {
                    Rectangle r = rectList.list[0];
                    bounds.x = r.x;
                    bounds.y = r.y;
                    bounds.width = r.width;
                    bounds.height = r.height;
                } else {
                    docView.modelToView(textNode, start, bounds);
                }
            }
        } else {
            TextNode textNode = textLocation.getTextNode();
            int offset = textLocation.getOffset();
            docView.modelToView(textNode, offset, bounds);
        }

        if(bounds.height > 0) {
            hiddenLocation = false;
            // A width of at least 1 keeps the line and any repaint area non-empty.
            if(bounds.width < 1) {
                bounds.width = 1;
            }
        } else {
            hiddenLocation = true;
            
            // We use a simple triangle to mark an hidden text location.
            // However, this triangle must appear "attached" to the
            // position of insertion of the hidden caret.

            TextNode textNode = textLocation.getTextNode();
            Rectangle r = docView.modelToVisibleView(textNode);
            // When r is null, bounds keeps its zero height, so paint and blinking both do nothing.
            if(r != null) {
                bounds.x = r.x;
                bounds.y = r.y;
                // 7x7 bounds enclose the triangle, whose vertices lie at offsets 0 and 6 from r's
                // origin.
                bounds.width = 7;
                bounds.height = 7;

                triangleX[0] = r.x;
                triangleY[0] = r.y;
                triangleX[1] = r.x + 6;
                triangleY[1] = r.y;
                triangleX[2] = r.x;
                triangleY[2] = r.y + 6;
            }
        }

        return bounds;
    }

    /**
     * If {@link #bounds bounds}.height is 0, does nothing. Otherwise,
     * draws a vertical line, or a solid rectangle in overwrite mode,
     * unless {@link #hiddenLocation hiddenLocation} is true. In the
     * latter case, draws a simple triangle.
     *
     * @see #bounds
     */
    public void paint(Graphics g)
    {
        // In overwrite mode paint draws a filled rectangle spanning the bounds.
        if(bounds.height <= 0) {
            // See relayout.
            return;
        }

        g.setColor(settings.color);

        if(hiddenLocation) {
            g.fillPolygon(triangleX, triangleY, 3);
        }
        else if(overwriteMode) {
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        else {
            g.drawLine(bounds.x, bounds.y, bounds.x, 
                       bounds.y+bounds.height-1);
        }
    }

    public void dispose()
    {
        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        super.dispose();
    }
}
