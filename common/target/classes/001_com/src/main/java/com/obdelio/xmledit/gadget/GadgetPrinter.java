package com.obdelio.xmledit.gadget;

import fr.bravitec.util.QuickSort;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.RepaintManager;

/**
 * Prints pages composed of Gadget's.
 */
public class GadgetPrinter implements Printable {
    /**
     * A value of zero or less means begin() uses the toolkit's screen resolution. That value is
     * then kept for later jobs.
     */
    private double screenResolution = -1.0;
    
    private PrintInProgressObserver observer = null;
    
    private String headerBegin = null;
    private String headerMiddle = null;
    private String headerEnd = null;
    private Font headerFont = new Font("SansSerif", Font.PLAIN, 12);
    private Color headerColor = Color.black;
    private boolean underlineHeader = false;
    /**
     * A gap of zero or less becomes the header line height at the first split, and that value is
     * kept for later jobs.
     */
    private int headerGap = -1;

    private String footerBegin = null;
    private String footerMiddle = null;
    private String footerEnd = null;
    /**
     * Starts as the same Font and Color as the header; setHeaderFont or setHeaderColor later does
     * not change the footer.
     */
    private Font footerFont = headerFont;
    private Color footerColor = headerColor;
    private boolean overlineFooter = false;
    private int footerGap = -1;

    public GadgetPrinter() {
    }

    public void setObserver(PrintInProgressObserver observer) {
        this.observer = observer;
    }

    public PrintInProgressObserver getObserver() {
        return observer;
    }

    public void setScreenResolution(double res) {
        screenResolution = res;
    }

    public double getScreenResolution() {
        return screenResolution;
    }

    public void setHeaderBegin(String header) {
        headerBegin = header;
    }

    public String getHeaderBegin() {
        return headerBegin;
    }
            
    public void setHeaderMiddle(String header) {
        headerMiddle = header;
    }

    public String getHeaderMiddle() {
        return headerMiddle;
    }
            
    public void setHeaderEnd(String header) {
        headerEnd = header;
    }

    public String getHeaderEnd() {
        return headerEnd;
    }
            
    public void setHeaderFont(Font font) {
        headerFont = font;
    }

    public Font getHeaderFont() {
        return headerFont;
    }
            
    public void setHeaderColor(Color color) {
        headerColor = color;
    }

    public Color getHeaderColor() {
        return headerColor;
    }
            
    public void setHeaderUnderlined(boolean underline) {
        underlineHeader = underline;
    }

    public boolean isHeaderUnderlined() {
        return underlineHeader;
    }
            
    public void setHeaderGap(int gap) {
        headerGap = gap;
    }

    public int getHeaderGap() {
        return headerGap;
    }

    public void setFooterBegin(String footer) {
        footerBegin = footer;
    }

    public String getFooterBegin() {
        return footerBegin;
    }
            
    public void setFooterMiddle(String footer) {
        footerMiddle = footer;
    }

    public String getFooterMiddle() {
        return footerMiddle;
    }
            
    public void setFooterEnd(String footer) {
        footerEnd = footer;
    }

    public String getFooterEnd() {
        return footerEnd;
    }
            
    public void setFooterFont(Font font) {
        footerFont = font;
    }

    public Font getFooterFont() {
        return footerFont;
    }
            
    public void setFooterColor(Color color) {
        footerColor = color;
    }

    public Color getFooterColor() {
        return footerColor;
    }
            
    public void setFooterOverlined(boolean overline) {
        overlineFooter = overline;
    }

    public boolean isFooterOverlined() {
        return overlineFooter;
    }
            
    public void setFooterGap(int gap) {
        footerGap = gap;
    }

    public int getFooterGap() {
        return footerGap;
    }
            
    /**
     * Start printing a graphic composed of Gadget's.
     *
     * Each time this method is invoked, it produces a fresh state,
     * suitable for a new printing session. Therefore, it is possible
     * to reuse a GadgetPrinter for several printing jobs.
     */
    public void begin(Gadget gadget, PageFormat pageFormat) {
        printedGadget = gadget;
        gadgetPanel = gadget.getPanel();

        if (screenResolution <= 0.0) {
            screenResolution = gadgetPanel.getToolkit().getScreenResolution();
        }

        // Converts points (1/72 inch) to screen pixels. Example: 72 points at 96 dpi gives 96 px.
        // Width and height are truncated to int.
        pageLeft = pageFormat.getImageableX() * screenResolution / 72;
        pageTop = pageFormat.getImageableY() * screenResolution / 72;
        pageWidth = (int) (pageFormat.getImageableWidth() * screenResolution / 72);
        pageHeight = (int) (pageFormat.getImageableHeight() * screenResolution / 72);

        RootGadget rootGadget = ((GadgetHost) gadgetPanel).getRoot();
        
        // Saved so end() can restore the layout. Insets are added only to positive constraints, so
        // zero or negative values pass through unchanged.
        if (rootGadget.getChildCount() > 0) {
            rootGadget.getSizeConstraints(rootGadget.getChild(0), 
                                          savedConstraints);
            
            Insets insets = gadgetPanel.getInsets();
            if (savedConstraints.width > 0) {
                savedConstraints.width += insets.left + insets.right;
            }
            if (savedConstraints.height > 0) {
                savedConstraints.height += insets.top + insets.bottom;
            }
       
            // Relays out to the page width with an unconstrained height, so the sizes read next
            // reflect the printed layout.
            rootGadget.layout(pageWidth + insets.left + insets.right, -1);
            rootGadget.repaint();
        }

        printedWidth = printedGadget.width;
        printedHeight = printedGadget.height;

        Point point = new Point(0, 0);
        printedGadget.gadgetToPanel(point);
        printedLeft = point.x;
        printedTop = point.y;

        splitInPages();

        // Disabled for the whole job; end() turns it back on.
        RepaintManager.currentManager(gadgetPanel).setDoubleBufferingEnabled(false);

        if (observer != null) {
            // Page index -1 tells the observer that printing is starting.
            observer.printInProgress(this, -1, boundaries.length);
        }
    }

    /**
     * The body is the page minus the header line plus gap and the footer line plus gap. Example: a
     * font height of 14 gives a line of 21 and a default gap of 21, so each present band takes 42
     * px.
     */
    private void splitInPages() {
        this.bodyTop = pageTop;
        this.bodyMaxHeight = pageHeight;

        if (headerBegin != null || headerMiddle != null || headerEnd != null) {
            FontMetrics metrics = gadgetPanel.getFontMetrics(headerFont);
            int height = lineHeight(metrics);
            this.bodyMaxHeight -= height;
            this.bodyTop += height;
           
            if (headerGap <= 0) {
                headerGap = height;
            }
            this.bodyMaxHeight -= headerGap;
            this.bodyTop += headerGap;
        }

        if (footerBegin != null || footerMiddle != null || footerEnd != null) {
            FontMetrics metrics = gadgetPanel.getFontMetrics(footerFont);
            int height = lineHeight(metrics);
            this.bodyMaxHeight -= height;

            if (footerGap <= 0) {
                footerGap = height;
            }
            this.bodyMaxHeight -= footerGap;
        }

        computeBoundaries();
    }
    
    /**
     * 1.5 times the font height, rounded half to even. Example: 13 gives 19.5, which becomes 20.
     */
    private static final int lineHeight(FontMetrics metrics) {
        return (int) Math.rint(1.5 * metrics.getHeight());
    }

    /**
     * boundaries holds the panel y where each page starts. The first is printedTop, and the
     * do-while always yields at least one page, even for zero height.
     */
    private void computeBoundaries() {
        Atom[] atoms = groupAtoms(listAtoms());
        
        int[] ys = new int[100];
        int y_count = 0;
        
        int y = printedTop;
        int bottomY = printedTop + printedHeight;
        
        do {
            ys = addInt(ys, y_count, y);
            ++y_count;

            int maxY = y + bodyMaxHeight;

            if (maxY >= bottomY) {
                // The bottom part of printedGadget fits entirely in the last
                // page.
                y = bottomY;
            } else {
                // The bottom part of printedGadget would be printed (partly) on
                // the page following the current one => y = maxY means that
                // a 'split' operation is required.
                int ok_y = maxY;

                // Moves the break up to the top of a split atom. The returned y is always above
                // the page start, and -1 falls back to a hard break at maxY.
                y = checkBoundary(maxY, atoms, y);
                if (y < 0) {
                    y = ok_y;
                }
            }
        } while (y < bottomY);

        this.boundaries = new int[y_count];
        System.arraycopy(ys, 0, boundaries, 0, y_count);
    }

    /**
     * If y splits an atom, return its starting y. If several atoms are split,
     * the first one (i.e., the topmost one) is used.
     *
     * @param y boundary for which we want to know if it splits.
     * @param atoms all the atoms in the whole printed content, sorted
     * in ascending order by each atom's starting y.
     * @param boundary the starting y of the current page; the starting y
     * of the split atom must be greater than it in order to be valid.
     *
     * @return y if no atom is split, the starting y of the split atom
     * if valid, -1 otherwise.
     */
    private static final int checkBoundary(int y, Atom[] atoms, int boundary) {
        Atom splittingAtom = findSplitAtom(atoms, y);
        if (splittingAtom == null) {
            return y;
        }

        y = splittingAtom.y1;
        // An atom starting at or above the page start is taller than the body, so moving it whole
        // to the next page cannot help.
        if (y <= boundary) {
            // Very long atom => bypass it.
            y = -1;
        }
        
        return y;
    }
    
    /**
     * Check if y splits an atom. If several atoms are split, the first one
     * (i.e., the topmost one) is returned.
     *
     * @param atoms the sequence of atoms to scan.
     * @param y boundary check: if it's included in the scanned atoms, then it
     * gets split.
     *
     * @return The first atom which is actually split by y or null if y splits
     * no one.
     */
    private static final Atom findSplitAtom(Atom[] atoms, int y) {
        for (int i = 0, len = atoms.length; i < len; ++i) {
            Atom atom = atoms[i];
            // Atoms are sorted by y1, so no later atom can contain y.
            if (atom.y1 >= y) {
                return null;
            }
            // A break exactly at an atom's top does not split it, but one at y2 does; y2 is
            // inclusive.
            if (y > atom.y1 && y <= atom.y2) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Set ys[size] to value, growing ys if needed.
     */
    private static final int[] addInt(int[] ys, int size, int value) {
        if (size >= ys.length) {
            // The minimum of 10 covers an empty array.
            int[] tmp = new int[Math.max(10, 2 * ys.length)];
            System.arraycopy(ys, 0, tmp, 0, ys.length);
            ys = tmp;
        }
        ys[size] = value;
        return ys;
    }

    private static final class Atom {
        public int y1;
        public int y2;
        
        public Atom(int y1, int y2) {
            this.y1 = y1;
            this.y2 = y2;
        }
    }

    private Atom[] listAtoms() {
        Vector vector = new Vector();
        listAtoms(printedGadget, printedTop, vector);

        Atom[] atoms = new Atom[vector.size()];
        vector.copyInto(atoms);

        QuickSort.sort(atoms, atomCompare);
        return atoms;
    }
    
    private void listAtoms(Gadget gadget, int y0, Vector vector) {
        // Add vertical ranges of this particular gadget (if any) to vector.
        // Coordinates y1 and y2 are converted to our reference frame.
        
        int[] ranges = gadget.getNonBreakableVerticalRanges();
        if (ranges != null) {
            // A trailing odd value is ignored, and pairs with y2 < y1 are dropped. Example: {0,
            // 10, 20} yields one atom.
            for (int j = 0, limit = ((ranges.length / 2) * 2); j < limit; j += 2) {
                int y1 = ranges[j];
                int y2 = ranges[j+1];
                if (y2 >= y1) {
                    vector.addElement(new Atom(y0 + y1, y0 + y2));
                }
            }
        }

        // If gadget is a container, recursively apply to children.

        if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                // child.y is relative to its parent, so y0 accumulates into panel coordinates.
                listAtoms(child, y0 + child.y, vector);
            }
        }
    }

    private static class AtomCompare implements QuickSort.Compare {
        public int compare(Object o1, Object o2) {
            return ((Atom) o1).y1 - ((Atom) o2).y1;
        }
    }
    private static AtomCompare atomCompare = new AtomCompare();

    private Atom[] groupAtoms(Atom[] atoms) {
        Vector vector = new Vector();

        // Join overlapping elements.

        Atom atom = null;

        for (int i = 0; i < atoms.length; ++i) {
            Atom current = atoms[i];

            // Requires input sorted by y1. Touching atoms merge too: [0,10] [10,15] [20,30]
            // becomes [0,15] [20,30]. New Atom objects keep the sorted input unchanged.
            if (atom == null || current.y1 > atom.y2) {
                // Add atom to vector.
                atom = new Atom(current.y1, current.y2);
                vector.addElement(atom);
            } else {
                // Merge current and atom.
                atom.y2 = Math.max(current.y2, atom.y2);
            }
        }

        Atom[] result = new Atom[vector.size()];
        vector.copyInto(result);
        return result;
    }

    // --------------------------------------------------------------------

    /**
     * Implements the Printable interface: prints the page having
     * the specified index.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) 
            throws PrinterException {
        // Valid only between begin() and end(); end() sets boundaries to null.
        if (pageIndex >= boundaries.length) {
            return NO_SUCH_PAGE;
        }

        // An observer returning false aborts the job through the exception.
        if (observer != null && 
            ! observer.printInProgress(this, pageIndex, boundaries.length)) {
            throw new PrintCanceledException(this);
        }

        Graphics2D g2 = (Graphics2D) g;

        // Converts screen pixels back to points. Example: at 96 dpi the scale is 0.75.
        double scale = 72.0d / screenResolution;
        g2.scale(scale, scale);
        // Only x is shifted here; each band adds and removes its own y offset.
        g2.translate(pageLeft, 0.0);

        if (headerBegin != null || headerMiddle != null || headerEnd != null) {
            g2.setColor(headerColor);
            g2.setFont(headerFont);
            FontMetrics metrics = g2.getFontMetrics();
            int y = metrics.getAscent();

            g2.translate(0.0, pageTop);
            if (headerBegin != null) {
                String text = substituteVars(headerBegin, pageIndex, boundaries.length);
                g2.drawString(text, 0, y);
            }
            if (headerMiddle != null) {
                String text = substituteVars(headerMiddle, pageIndex, boundaries.length);
                int x = (pageWidth - metrics.stringWidth(text))/2;
                g2.drawString(text, x, y);
            }
            if (headerEnd != null) {
                String text = substituteVars(headerEnd, pageIndex, boundaries.length);
                int x = pageWidth - metrics.stringWidth(text);
                g2.drawString(text, x, y);
            }

            if (underlineHeader) {
                // The rule sits on the last pixel row of the header line, above the gap.
                y = lineHeight(metrics) - 1;
                g2.drawLine(0, y, pageWidth - 1, y);
            }
            g2.translate(0.0, -pageTop);
        }

        if (footerBegin != null || footerMiddle != null ||
            footerEnd != null) {
            g2.setColor(footerColor);
            g2.setFont(footerFont);
            FontMetrics metrics = g2.getFontMetrics();
            int height = lineHeight(metrics);
            int y = height - metrics.getDescent();

            // The footer takes the last line height of the imageable area; its gap lies above it,
            // inside the height taken from the body.
            g2.translate(0.0, pageTop + pageHeight - height);
            if (overlineFooter) {
                g2.drawLine(0, 0, pageWidth - 1, 0);
            }

            if (footerBegin != null) {
                String text = substituteVars(footerBegin, pageIndex, boundaries.length);
                g2.drawString(text, 0, y);
            }
            if (footerMiddle != null) {
                String text = substituteVars(footerMiddle, pageIndex, boundaries.length);
                int x = (pageWidth - metrics.stringWidth(text))/2;
                g2.drawString(text, x, y);
            }
            if (footerEnd != null) {
                String text = substituteVars(footerEnd, pageIndex, boundaries.length);
                int x = pageWidth - metrics.stringWidth(text);
                g2.drawString(text, x, y);
            }
            g2.translate(0.0, -(pageTop + pageHeight - height));
        }

        int y = boundaries[pageIndex];

        // Maps this page's starting boundary to bodyTop.
        g2.translate(-printedLeft, bodyTop - y);
        // The last page runs to the bottom of the printed gadget rather than to a next boundary.
        int h = pageIndex + 1 < boundaries.length ?
                      boundaries[pageIndex+1] - y : 
                      printedTop + printedHeight - y;
        // g is the same object as g2, so this clip is in panel coordinates after the translation.
        // The whole panel is printed, and the clip limits it to this page's slice.
        g.setClip(printedLeft, y, printedWidth, h);
        gadgetPanel.print(g);
                
        return PAGE_EXISTS;
    }

    private static final String substituteVars(String s, int pageIndex, int pageCount) {
        if (s.indexOf('%') < 0) {
            return s;
        }

        StringBuffer sb = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(s, "%", true);

        boolean percent = false;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            int length = token.length();
            char c = token.charAt(0);
            switch(c) {
              case '%':
                if (percent) {
                    percent = false;
                    sb.append('%');
                } else {
                    percent = true;
                }
                break;

              case 'C':
              case 'I':
                if (percent) {
                    percent = false;
                    String repl;

                    switch(c) {
                      case 'C':
                        repl = Integer.toString(pageCount);
                        break;
                      case 'I':
                        repl = Integer.toString(1 + pageIndex);
                        break;
                      default:
                        repl = "???";
                        break;
                    }

                    sb.append(repl);
                    if (length > 1) {
                        // Only the first letter of the token is the variable: "%Ix" gives "1x".
                        sb.append(token.substring(1));
                    }
                } else {
                    sb.append(token);
                }
                break;

              default:
                if (percent) {
                    percent = false;
                    sb.append('%');
                }

                sb.append(token);
                break;
            }
        }

        // A trailing % is kept as is.
        if (percent) {
            sb.append('%');
        }

        return sb.toString();
    }

    /**
     * Restores the layout and the double buffering changed by begin.
     */
    public void end() {
        RepaintManager.currentManager(gadgetPanel).setDoubleBufferingEnabled(true);
        
        RootGadget rootGadget = ((GadgetHost) gadgetPanel).getRoot();
       
        if (rootGadget.getChildCount() > 0) {
            // Restores the constraints saved by begin(), with insets included.
            rootGadget.layout(savedConstraints.width, savedConstraints.height);
            rootGadget.repaint();
        }

        if (observer != null) {
            // A page index equal to the page count tells the observer that printing has ended.
            observer.printInProgress(this, boundaries.length, boundaries.length);
        }

        boundaries = null;
    }

    private Gadget printedGadget;
    private Container gadgetPanel;
    
    private double pageLeft;
    private double pageTop;
    private int pageWidth;
    private int pageHeight;
    private Dimension savedConstraints = new Dimension();

    private int printedLeft;
    private int printedTop;
    private int printedWidth;
    private int printedHeight;

    private double bodyTop;

    private int bodyMaxHeight;
    
    private int[] boundaries;
}
