package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.guiutil.Bitmap;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;

/**
 * The built-in one-bit icons of the styled gadgets, drawn in any pair of colors: the
 * end-of-line mark (0), the list bullets disc, circle and square (1-3), a few named icons, and
 * the patterns tiled over an empty content (22) and an empty text (23).
 */
public final class Icon
{
    public static final class Info
    {
        /** Index of this icon in {@link Icon#list}. */
        public final int icon;
        public final int width;
        public final int height;

        final String name;
        final Bitmap bitmap;

        /**
         * Each row is a string of the width of the icon, 'X' for a foreground pixel.
         */
        Info(int icon, String name, String... rows)
        {
            this.icon = icon;
            this.name = name;
            width = rows[0].length();
            height = rows.length;

            int bytesPerRow = (width + 7)/8;
            byte[] bytes = new byte[bytesPerRow*height];
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    if (rows[y].charAt(x) == 'X') {
                        bytes[y*bytesPerRow + x/8] |= 1 << (x%8);
                    }
                }
            }
            bitmap = new Bitmap(width, height, bytes);
        }
    }

    /**
     * Indexed by icon number. Entries 8 to 21 are unused (null).
     */
    public static final Info[] list = {
        new Info(0, "end-of-line",
                 "......X",
                 "......X",
                 "..X...X",
                 ".XX...X",
                 "XXXXXXX",
                 ".XX....",
                 "..X...."),
        new Info(1, "disc",
                 "..XXX..",
                 ".XXXXX.",
                 "XXXXXXX",
                 "XXXXXXX",
                 "XXXXXXX",
                 ".XXXXX.",
                 "..XXX.."),
        new Info(2, "circle",
                 "..XXX..",
                 ".X...X.",
                 "X.....X",
                 "X.....X",
                 "X.....X",
                 ".X...X.",
                 "..XXX.."),
        new Info(3, "square",
                 ".......",
                 ".XXXXX.",
                 ".XXXXX.",
                 ".XXXXX.",
                 ".XXXXX.",
                 ".XXXXX.",
                 "......."),
        new Info(4, "image",
                 "XXXXXXXXXXXXXXXX",
                 "X..............X",
                 "X..........XX..X",
                 "X.........XXXX.X",
                 "X.........XXXX.X",
                 "X..........XX..X",
                 "X..............X",
                 "X....X.........X",
                 "X...XXX........X",
                 "X..XXXXX...X...X",
                 "X.XXXXXXX.XXX..X",
                 "XXXXXXXXXXXXXX.X",
                 "XXXXXXXXXXXXXXXX",
                 "X..............X",
                 "X..............X",
                 "XXXXXXXXXXXXXXXX"),
        new Info(5, "no-image",
                 "XXXXXXXXXXXXXXXX",
                 "XX............XX",
                 "X.X..........X.X",
                 "X..X........X..X",
                 "X...X......X...X",
                 "X....X....X....X",
                 "X.....X..X.....X",
                 "X......XX......X",
                 "X......XX......X",
                 "X.....X..X.....X",
                 "X....X....X....X",
                 "X...X......X...X",
                 "X..X........X..X",
                 "X.X..........X.X",
                 "XX............XX",
                 "XXXXXXXXXXXXXXXX"),
        new Info(6, "collapsed-right",
                 ".X.......",
                 ".XX......",
                 ".XXX.....",
                 ".XXXX....",
                 ".XXXXX...",
                 ".XXXX....",
                 ".XXX.....",
                 ".XX......",
                 ".X......."),
        new Info(7, "expanded-down",
                 ".........",
                 ".........",
                 "XXXXXXXXX",
                 ".XXXXXXX.",
                 "..XXXXX..",
                 "...XXX...",
                 "....X....",
                 ".........",
                 "........."),
        null, null, null, null, null, null, null,
        null, null, null, null, null, null, null,
        new Info(22, "empty-content",
                 "X...",
                 ".X..",
                 "..X.",
                 "...X"),
        new Info(23, "empty-text",
                 "X.",
                 ".."),
    };

    private static final HashMap cache = new HashMap();

    /**
     * Same as <code>get(icon, foreground, null)</code>.
     */
    public static Image get(int icon, Color foreground)
    {
        return get(icon, foreground, null);
    }

    /**
     * Returns icon number <code>icon</code> drawn in the foreground color on the background
     * color, or on a transparent background if <code>background</code> is null.
     */
    public static synchronized Image get(int icon, Color foreground, Color background)
    {
        String key = icon + " " + foreground.getRGB() + " " +
            ((background == null) ? "" : Integer.toString(background.getRGB()));
        Image image = (Image) cache.get(key);
        if (image == null) {
            image = list[icon].bitmap.getImage(foreground, background);
            cache.put(key, image);
        }
        return image;
    }

    /**
     * Returns the icon named <code>name</code>, black on a transparent background, or null if
     * there is no such icon.
     */
    public static Image get(String name)
    {
        return get(name, Color.black, null);
    }

    /**
     * Returns the icon named <code>name</code> (e.g. "disc", "image", "collapsed-right"), or null
     * if there is no such icon.
     */
    public static Image get(String name, Color foreground, Color background)
    {
        for (int i = 0; i < list.length; ++i) {
            if (list[i] != null && list[i].name.equals(name)) {
                return get(i, foreground, background);
            }
        }
        return null;
    }
}
