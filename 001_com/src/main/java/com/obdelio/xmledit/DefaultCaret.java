/*
 * Draws the text selection as filled rectangles and the caret as a one-pixel vertical line in a
 * DocumentView, and blinks the caret with a Swing Timer. refresh repaints the area painted last,
 * calls relayout to derive selectionRectList, caretRect and their bounding box nextRect from point
 * and mark, then schedules a repaint of nextRect and returns it. paintSelection fills the
 * rectangles during painting. paintCaret draws the caret line, moves nextRect into currentRect and
 * clears the layout, so the next refresh knows which area to erase. Timer ticks call
 * actionPerformed, which redraws the caret line in alternating colors only while blinkRect holds
 * the line paintCaret last drew.
 */
package com.obdelio.xmledit;

import com.obdelio.xmledit.view.RectangleListImpl;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.TextModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Default implementation of Caret.
 */
public class DefaultCaret extends Caret implements ActionListener {
    /**
     * Fill color of the selection rectangles; its setter repaints currentRect so the change shows.
     */
    private Color selectionColor;
    private Color caretColor;
    /**
     * actionPerformed toggles blinkColor between this color and caretColor on each tick.
     */
    private Color caretColor2; // used by blinking caret
    /**
     * A value of zero or less means setDocument and setBlinkDelay create no timer.
     */
    private int blinkDelay; // in millisecond

    /**
     * Filled by docView.modelToView in relayout, read by paintSelection and emptied by paintCaret.
     */
    private RectangleListImpl selectionRectList;
    /**
     * Non-empty only for a single-point selection; relayout empties it again when text is
     * selected, so no caret line is drawn then.
     */
    private Rectangle caretRect;
    /**
     * Bounding box of what is to be painted next; a width of 0 means no layout has been computed
     * since the last paintCaret.
     */
    private Rectangle nextRect;
    /**
     * Area painted last; refresh and the color setters repaint it so that stale pixels are
     * redrawn.
     */
    private Rectangle currentRect;

    private Timer blinkTimer;
    /**
     * Caret line last drawn by paintCaret; a height of -1 tells actionPerformed not to draw, and
     * it is set that way before any change that moves the caret.
     */
    private Rectangle blinkRect;
    /**
     * Compared by reference with caretColor2 in actionPerformed, so after setCaretColor2 replaces
     * the color, the next tick falls into the else branch and takes the new color.
     */
    private Color blinkColor;

    /**
     * Constructs a descriptor for the caret in the specified DocumentView.
     */
    public DefaultCaret(DocumentView docView) {
        super(docView);

        this.selectionColor = Color.gray;
        this.caretColor = Color.black;
        this.caretColor2 = Color.red;
        this.blinkDelay = 500; // milliseconds

        this.selectionRectList = new RectangleListImpl();
        this.caretRect = new Rectangle(); // empty
        this.nextRect = new Rectangle(); // empty
        this.currentRect = new Rectangle(); // empty

        this.blinkTimer = null;
        this.blinkRect = new Rectangle();
        this.blinkColor = caretColor2;
    }

    /**
     * Discards any old timer before the document changes. A new coalescing timer is created only
     * for a non-null document with blinkDelay > 0, and it starts only if the view is editable and
     * focused; otherwise setBlinking must start it.
     */
    public void setDocument(DocumentModel document) {
        blinkRect.height = -1; // not blinking
        if (blinkTimer != null) {
            blinkTimer.stop();
            blinkTimer = null;
        }

        super.setDocument(document);

        if (blinkDelay > 0 && document != null) {
            blinkTimer = new Timer(blinkDelay, this);
            // Coalescing merges queued ticks into one when the event thread lags, so the caret is
            // not toggled several times at once.
            blinkTimer.setCoalesce(true);

            if (docView.isEditable() && docView.hasFocus()) {
                blinkTimer.start();
            }
        }
    }

    /**
     * Draws straight onto the component's Graphics outside the paint cycle. Example: with
     * caretColor black and blinkColor red, a tick draws black and the next tick draws red.
     */
    public void actionPerformed(ActionEvent e) {
        if (blinkRect.height > 0) {
            Graphics g = docView.getGraphics();
            try {
                if (blinkColor == caretColor2) {
                    blinkColor = caretColor;
                } else {
                    blinkColor = caretColor2;
                }

                g.setColor(blinkColor);
                // Covers x from blinkRect.x and y from blinkRect.y to y + height - 1, the same
                // pixels paintCaret drew, so only the caret line is overwritten.
                g.drawLine(blinkRect.x, blinkRect.y,
                           blinkRect.x, blinkRect.y + blinkRect.height - 1);
            } finally {
                // Releases the Graphics taken from getGraphics even if drawing throws.
                g.dispose();
            }
        }
    }

    public void setSelectionColor(Color color) {
        this.selectionColor = color;
        repaint();
    }

    /**
     * Does nothing when nothing has been painted yet, since currentRect then has width 0.
     */
    private void repaint() {
        if (currentRect.width > 0) {
            docView.repaint(currentRect.x, currentRect.y,
                            currentRect.width, currentRect.height);
        }
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setCaretColor(Color color) {
        this.caretColor = color;
        repaint();
    }

    public Color getCaretColor() {
        return caretColor;
    }

    public void setCaretColor2(Color color) {
        this.caretColor2 = color;
        repaint();
    }

    public Color getCaretColor2() {
        return caretColor2;
    }

    /**
     * Rebuilds the timer at the new delay, keeping whether a timer existed and whether it ran.
     * Example: a running 500 ms timer and setBlinkDelay(250) give a started 250 ms timer.
     * setBlinkDelay(0) discards the timer, and a later positive delay creates none, because
     * hadTimer is then false, until setDocument runs again.
     */
    public void setBlinkDelay(int delay) {
        blinkRect.height = -1; // not blinking

        boolean hadTimer;
        boolean wasRunning;

        if (blinkTimer == null) {
            hadTimer = false;
            wasRunning = false;
        } else {
            hadTimer = true;
            wasRunning = blinkTimer.isRunning();
            if (wasRunning) {
                blinkTimer.stop();
            }
            blinkTimer = null;
        }

        blinkDelay = delay;

        if (blinkDelay > 0 && hadTimer) {
            blinkTimer = new Timer(blinkDelay, this);
            blinkTimer.setCoalesce(true);

            if (wasRunning) {
                blinkTimer.start();
            }
        }
    }

    public int getBlinkDelay() {
        return blinkDelay;
    }

    /**
     * Acts only on a real change of state and only when a timer exists; each change repaints the
     * last painted area.
     */
    public void setBlinking(boolean blink) {
        if (blinkTimer != null) {
            boolean isRunning = blinkTimer.isRunning();

            if (blink && !isRunning) {
                blinkTimer.start();
                repaint();
            } else if (!blink && isRunning) {
                blinkTimer.stop();
                repaint();
            }
        }
    }

    public boolean isBlinking() {
        return blinkTimer != null && blinkTimer.isRunning();
    }

    /**
     * Returns the field itself, which refresh and paintCaret later overwrite.
     */
    public Rectangle getBounds() {
        return currentRect;
    }

    public Rectangle refresh() {
        // Keeps the timer from drawing at the old caret position until paintCaret has drawn the
        // new one.
        blinkRect.height = -1; // not blinking

        // Repaint area previously occuppied by "the caret + the selection".
        if (currentRect.width > 0) {
            docView.repaint(currentRect.x, currentRect.y,
                            currentRect.width, currentRect.height);

            // Emptied so that repaint does not schedule this stale area again before the next
            // paintCaret.
            currentRect.x = currentRect.y =
                currentRect.width = currentRect.height = 0; // empty
        }

        // Find out which rectangles to fill and which rectangle is modified
        // by the caret.
        relayout();

        // Return the area occuppied by "the caret + the selection", at next
        // rendering.
        if (nextRect.width > 0) {
            docView.repaint(nextRect.x, nextRect.y,
                            nextRect.width, nextRect.height);
        }

        return nextRect;
    }

    /**
     * Paints just the rectangles corresponding to the current selection.
     */
    public void paintSelection(Graphics g) {
        // When refresh has not run since the last paintCaret, the layout is rebuilt here, so a
        // plain repaint still shows the selection.
        if (nextRect.width <= 0) {
            relayout();
        }

        int n = selectionRectList.size;
        if (n > 0) {
            // A null clip means the whole component. A rectangle is skipped only when it lies
            // fully outside the clip: rect (10,0,5,10) with clip (20,0,10,10) fails 10 + 5 > 20
            // and is not filled.
            Rectangle clip = g.getClipBounds();

            g.setColor(selectionColor);

            Rectangle[] list = selectionRectList.list;
            for (int i = 0; i < n; ++i) {
                Rectangle rect = list[i];

                // N.B. No need to compute the intersection between rect and clip.

                if (clip == null ||
                    (rect.x < clip.x + clip.width &&
                     rect.y < clip.y + clip.height &&
                     rect.x + rect.width > clip.x &&
                     rect.y + rect.height > clip.y)) {

                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
            }
        }
    }

    /**
     * Paints just caret.
     */
    public void paintCaret(Graphics g) {
        // Paint caret (1 pixel wide vertical lines).
        if (caretRect.width > 0) {
            // caretRect is non-empty only when no text is selected, so a selection is drawn
            // without a caret line.
            g.setColor(caretColor);
            g.drawLine(caretRect.x, caretRect.y,
                       caretRect.x, caretRect.y + caretRect.height - 1);

            // Remembers the drawn line so timer ticks redraw exactly these pixels.
            blinkRect.x = caretRect.x;
            blinkRect.y = caretRect.y;
            blinkRect.width = caretRect.width;
            blinkRect.height = caretRect.height; // blinking
        } else {
            blinkRect.height = -1; // not blinking
        }

        // Hands the painted area to currentRect and clears the layout, so the next refresh erases
        // exactly this area and recomputes the rest.
        currentRect.x = nextRect.x;
        currentRect.y = nextRect.y;
        currentRect.width = nextRect.width;
        currentRect.height = nextRect.height;

        nextRect.x = nextRect.y = nextRect.width = nextRect.height = 0; // empty
        selectionRectList.removeAll();
        caretRect.x = caretRect.y = caretRect.width = caretRect.height = 0; // empty
    }

    /**
     * Resets all three layout results, then derives them from point and from mark; a null mark
     * counts as a mark at point.
     */
    private void relayout() {
        selectionRectList.removeAll();
        caretRect.x = caretRect.y = caretRect.width = caretRect.height = 0; // empty
        nextRect.x = nextRect.y = nextRect.width = nextRect.height = 0; // empty

        TextModel pointText = point.getText();
        int pointOffset = point.getOffset();

        TextModel markText;
        int markOffset;

        if (mark == null) {
            markText = pointText;
            markOffset = pointOffset;
        } else {
            markText = mark.getText();
            markOffset = mark.getOffset();
        }

        // Text is selected when mark and point differ in text object, compared by reference, or in
        // offset. With no selection and a null pointText, everything stays empty and nothing is
        // painted.
        if (markText != pointText || markOffset != pointOffset) {
            // Some text selected.
            docView.modelToView(markText, markOffset,
                                pointText, pointOffset,
                                selectionRectList);

            int n = selectionRectList.size;
            Rectangle[] list = selectionRectList.list;

            // Compute bounding rectangle of the selection rectangles.
            for (int i = 0; i < n; ++i) {
                Rectangle rect = list[i];

                // Zero-height rectangles stay in the list but are left out of the bounding box.
                if (rect.height <= 0) { // empty
                    continue;
                }

                // Widened so union counts it: (40,12,0,16) becomes (40,12,1,16).
                if (rect.width <= 0) {
                    rect.width = 1;
                }

                union(nextRect, rect);
            }

            // Caret is at point.
            docView.modelToView(pointText, pointOffset, caretRect);

            // The caret only widens the bounding box here; caretRect is then emptied so paintCaret
            // draws no line over the selection.
            if (caretRect.height > 0) { // visible caret
                // Stretch caret in order to guarantee that it's always
                // visible.
                caretRect.width = 1;

                // Compute bounding rectangle.
                union(nextRect, caretRect);

                caretRect.x = caretRect.y =
                    caretRect.width = caretRect.height = 0; // empty
            }
        } else if (pointText != null) {
            // Single point selection: just caret at point.
            docView.modelToView(pointText, pointOffset, caretRect);

            // Only a caret with positive height yields a one-pixel-wide caretRect and nextRect;
            // otherwise both stay empty.
            if (caretRect.height > 0) { // visible caret
                // Stretch caret in order to guarantee that it's always
                // visible.
                caretRect.width = 1;

                nextRect.x = caretRect.x;
                nextRect.y = caretRect.y;
                nextRect.width = caretRect.width;
                nextRect.height = caretRect.height;
            }
        }
    }

    /**
     * Computes "u = u ** r".
     */
    private static final void union(Rectangle u, Rectangle r) {
        // Adds r to u: an empty r leaves u as it is, an empty u becomes a copy of r, and otherwise
        // u grows to cover both. Example: u (0,0,10,10) and r (5,20,10,4) give r2 15, b2 24, so u
        // becomes (0,0,15,24).
        if (r.width <= 0 || r.height <= 0) { // empty
            return;
        }

        if (u.width <= 0 || u.height <= 0) { // empty
            u.x = r.x;
            u.y = r.y;
            u.width = r.width;
            u.height = r.height;
        } else {
            int x = Math.min(u.x, r.x);
            int r2 = Math.max(u.x + u.width, r.x + r.width);
            int y = Math.min(u.y, r.y);
            int b2 = Math.max(u.y + u.height, r.y + r.height);

            u.x = x;
            u.y = y;
            u.width = r2 - x;
            u.height = b2 - y;
        }
    }
}
