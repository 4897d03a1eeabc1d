package com.obdelio.xmledit.styledview;

import java.awt.Font;
import java.util.HashMap;

public final class FontCache
{
    //
    // Private
    //

    private static final class Entry {
        //
        // Public
        //

        public String family;
        public int style;
        public int size;

        public Entry(String family, int style, int size) {
            this.family = family;
            this.style = style;
            this.size = size;
        }

        public boolean equals(Object what) {
            if (what != null && what instanceof Entry) {
                Entry entry = (Entry) what;
                return
                    family.equals(entry.family) &&
                    style == entry.style && size == entry.size;
            }
            return false;
        }

        /**
         * family must not be null, since equals and hashCode call it. XOR lets for example style 1
         * size 12 and style 12 size 1 collide; equals still tells them apart.
         */
        public int hashCode() {
            return family.hashCode()^style^size;
        }
    }

    /**
     * A single reused probe lets lookups allocate nothing. It must never be stored as a key, hence
     * the new Entry on put.
     */
    private Entry probe;
    private HashMap cache;

    public FontCache() {
        probe = new Entry(null, 0, 0);
        cache = new HashMap();
    }

    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------

    public Font getFont(String family, int style, int size) {
        probe.family = family;
        probe.style = style;
        probe.size = size;

        Font font = (Font)cache.get(probe);

        if (font == null) {
            font = new Font(family, style, size);
            cache.put(new Entry(family, style, size), font);
        }

        return font;
    }
}
