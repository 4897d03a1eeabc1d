package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.VersionNumber;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.print.PrinterGraphics;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Various utilities.
 * @exclude
 */
public final class PaintUtil
{
    /**
     * Allow alternate methods to be used for printing.
     */
    public static void setPrintGraphics(Graphics g) {
        // While set, getFontMetrics measures with this Graphics instead of a component. Passing
        // null goes back to component metrics.
        printGraphics = g;
    }

    public static Graphics getPrintGraphics() {
        return printGraphics;
    }

    /**
     * Metrics come from the print Graphics when one is set, else from c, else from a shared
     * JLabel.
     */
    public static FontMetrics getFontMetrics(Font font, Component c) {
        if (printGraphics == null) {
            // A component is needed to obtain the font metrics.
            if (c == null) {
                // One JLabel is created on first need and reused by every later call that passes a
                // null component.
                if (anyComponent == null) {
                    anyComponent = new JLabel();
                }
                c = anyComponent;
            }

            return c.getFontMetrics(font);
        } else {
            return printGraphics.getFontMetrics(font);
        }
    }

    /*
     * When set, font metrics are obtained from this print Graphics.
     */
    private static Graphics printGraphics = null;
    private static Component anyComponent = null;

    /**
     * These two are assigned only by isTextRenderingConfigured during class initialization. They
     * stay null when it returns false, and configureTextRendering never reads them then.
     */
    private static Object TEXT_ANTIALIAS_FLAG;
    private static Object FRACTIONALMETRICS_FLAG;

    /** 
     * @exclude
     */
    private static final boolean CONFIGURE_TEXT_RENDERING = 
        isTextRenderingConfigured();

    private static final boolean isTextRenderingConfigured()
    {
        if (PlatformUtil.IS_MAC_OS) {
            if (VersionNumber.getJavaVersionNumber().
                compareTo(new VersionNumber(1, 4, 2, 5)) < 0) {
                // With older Java versions, force usage of
                // RenderingHints.*OFF.
                TEXT_ANTIALIAS_FLAG = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
                FRACTIONALMETRICS_FLAG = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
                return true;
            } else {
                // Don't interfere with Mac OS.
                return false;
            }
        } else {
            String aatext = System.getProperty("swing.aatext");
            if (!"true".equals(aatext)) {
                return false;
            } else {
                // Propagate swing.aatext to Graphics2D anti-aliasing.

                TEXT_ANTIALIAS_FLAG = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
                FRACTIONALMETRICS_FLAG = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;

                // Use the desktop font hints when available.
                try {
                    // The Class objects are looked up once and cached in toolkitClass and
                    // stringClass.
                    Class c = (toolkitClass == null)? (toolkitClass=
                        classForName("java.awt.Toolkit")) : toolkitClass;
                    Method m = c.getMethod("getDesktopProperty", new Class[]{
                        (stringClass == null)? (stringClass=
                        classForName("java.lang.String")) : stringClass});

                    // Any failure here, such as a missing method or a null or non-Map result, is
                    // swallowed below and leaves antialiasing ON.
                    Map hints = (Map)
                        m.invoke(Toolkit.getDefaultToolkit(), new Object[]{
                            "awt.font.desktophints"
                    });

                    Object value = 
                        hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
                    // A desktop hint may replace ON with another antialiasing mode, but it cannot
                    // turn antialiasing off while swing.aatext is true.
                    if (value != null && 
                        value != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
                        TEXT_ANTIALIAS_FLAG = value;
                    }
                } catch (Exception e) {
                }

                return true;
            }
        }
    }

    /**
     * @exclude
     */
    public static final void configureTextRendering(Graphics g)
    {
        // Printer output keeps its own hints. Any other g must be a Graphics2D, or the cast below
        // throws ClassCastException.
        if (!CONFIGURE_TEXT_RENDERING || (g instanceof PrinterGraphics)) {
            return;
        }
        
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING, TEXT_ANTIALIAS_FLAG);
        g2.setRenderingHint(
            RenderingHints.KEY_FRACTIONALMETRICS, FRACTIONALMETRICS_FLAG);
    }

    public static final int defaultCharWidth(FontMetrics fm)
    {
        return fm.charWidth('x');
    }

    /**
     * Falls back to the width of 'x' when the font reports zero for ch.
     */
    public static final int charWidth(FontMetrics fm, char ch)
    {
        int w = fm.charWidth(ch);
        if (w == 0) {
            w = fm.charWidth('x');
        }

        return w;
    }

    /*
     * Returns the width of the characters, tabs and CRs being counted
     * as wide as an 'x'.
     */
    public static final int charsWidth(
        FontMetrics fm, char[] data, int off, int len)
    {
        // Each run of ordinary characters is measured in a single fm.charsWidth call. For "ab\tcd"
        // the result is width("ab") + width('x') + width("cd"). NBSP is measured as an ordinary
        // character, which matches the advance drawChars gives it.
        int height = -1;
        int space = -1;
        int baseline = -1;

        int spaceBegin = off;
        int lastSpaceIndex = 0;

        int w = 0;

        int i = off;
        int limit = off + len;
        while (i < limit) {
            switch (data[i]) {
            case '\t':
            case '\r':
                if (space < 0) {
                    space = fm.charWidth('x');
                    baseline = fm.getAscent();
                    height = fm.getDescent();
                }

                if (lastSpaceIndex > 0) {
                    w += fm.charsWidth(data, spaceBegin, lastSpaceIndex);
                }
            
                w += space;

                spaceBegin = i + 1;
                lastSpaceIndex = 0;
                break;

            default:
                ++lastSpaceIndex;
                break;
            }

            ++i;
        }

        if (lastSpaceIndex > 0) {
            w += fm.charsWidth(data, spaceBegin, lastSpaceIndex);
        }

        return w;
    }

    /*
     * Draws tabs and CRs as 'x'-wide rectangles and NBSPs as a dot.
     */
    public static final void drawChars(
        Graphics g, FontMetrics fm, char[] data, int off, int len, int x, int y)
    {
        // y = baseline.

        int height = -1;
        int space = -1;
        int baseline = -1;

        int spaceBegin = off;
        int lastSpaceIndex = 0;

        int i = off;
        int limit = off + len;
        while (i < limit) {
            switch (data[i]) {
            case '\t':
            case '\r':
            case (char) 160: // &nbsp;
                if (space < 0) {
                    space = fm.charWidth('x');
                    baseline = fm.getAscent();
                    height = fm.getDescent();
                }

                if (lastSpaceIndex > 0) {
                    g.drawChars(data, spaceBegin, lastSpaceIndex, x, y);
                    x += fm.charsWidth(data, spaceBegin, lastSpaceIndex);
                }

                if (data[i] == (char)160) {
                    final int nbspWidth = fm.charWidth((char)160);
                    int midX = x + nbspWidth/2;
                    // This is the vertical middle between the line top (y - ascent) and bottom (y
                    // + descent). With ascent 12 and descent 4, midY is y - 4.
                    int midY = y + (height - baseline)/2;
                    g.drawLine(midX, midY, midX, midY); // Take it easy.
                    x += nbspWidth;
                } else {
                    // drawRect covers width+1 by height+1 pixels, so the -1s make the box exactly
                    // 'x'-wide and ascent+descent tall.
                    g.drawRect(x, y - baseline, space-1, baseline+height-1);
                    x += space;
                }

                spaceBegin = i + 1;
                lastSpaceIndex = 0;
                break;

            default:
                ++lastSpaceIndex;
                break;
            }

            ++i;
        }

        if (lastSpaceIndex > 0) {
            g.drawChars(data, spaceBegin, lastSpaceIndex, x, y);
        }
    }

    /**
     * Same as drawChars, but assumes a monospaced font.
     */
    public static final void drawChars2(
        Graphics g, FontMetrics fm, char[] data, int off, int len, int x, int y)
    {
        // y = baseline.

        int space = -1;
        int baseline = -1;
        int height = -1;

        int spaceBegin = off;
        int lastSpaceIndex = 0;

        int i = off;
        int limit = off + len;
        while (i < limit) {
            switch (data[i]) {
            case '\t':
            case '\r':
            case (char) 160: // &nbsp;
                if (space < 0) {
                    space = fm.charWidth('x');
                    baseline = fm.getAscent();
                    height = fm.getDescent();
                }

                if (lastSpaceIndex > 0) {
                    g.drawChars(data, spaceBegin, lastSpaceIndex, x, y);
                    // Advances by the 'x' width per character, which matches the drawn text only
                    // with a monospaced font.
                    x += space*lastSpaceIndex;
                }

                if (data[i] == (char)160) {
                    // Unlike drawChars, an NBSP takes the 'x' width here, which keeps the
                    // monospaced grid.
                    int midX = x + space/2;
                    int midY = y + (height - baseline)/2;
                    g.drawLine(midX, midY, midX, midY); // Take it easy.
                } else {
                    g.drawRect(x, y - baseline, space-1, baseline+height-1);
                }

                x += space;

                spaceBegin = i + 1;
                lastSpaceIndex = 0;
                break;

            default:
                ++lastSpaceIndex;
                break;
            }

            ++i;
        }

        if (lastSpaceIndex > 0) {
            g.drawChars(data, spaceBegin, lastSpaceIndex, x, y);
        }
    }

    /**
     * Wraps ClassNotFoundException in an Error, which the catch (Exception) in
     * isTextRenderingConfigured does not swallow.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Never happen.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // java.lang.String
    static Class stringClass;

    // java.awt.Toolkit
    static Class toolkitClass;
}
