package com.obdelio.xmledit.xmlutil;

/**
 * A parsed XPointer of the element() scheme, or a shorthand pointer (an ID).
 */
public final class ElementXPointer {
    private String id;
    private int[] descendant;

    private ElementXPointer(String id, int[] descendant) {
        this.id = id;
        this.descendant = descendant;
    }

    /**
     * Parses "<i>id</i>", "element(<i>id</i>)", "element(<i>id</i>/2/1)" or
     * "element(/1/2)".
     *
     * @return the pointer, or null if <code>spec</code> is not one of these forms
     */
    public static ElementXPointer parse(String spec) {
        spec = spec.trim();
        if (XMLUtil.isNCName(spec))
            return new ElementXPointer(spec, new int[0]);
        if (!spec.startsWith("element(") || !spec.endsWith(")"))
            return null;
        spec = spec.substring(8, spec.length()-1);

        int slash = spec.indexOf('/');
        String id = (slash < 0) ? spec : spec.substring(0, slash);
        if (id.length() == 0)
            id = null;
        else if (!XMLUtil.isNCName(id))
            return null;
        if (slash < 0)
            return new ElementXPointer(id, new int[0]);
        if (slash == spec.length()-1)
            return null;

        String[] steps = spec.substring(slash+1).split("/", -1);
        int[] descendant = new int[steps.length];
        for (int i = 0; i < steps.length; ++i) {
            try {
                descendant[i] = Integer.parseInt(steps[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (descendant[i] <= 0 || !Character.isDigit(steps[i].charAt(0)))
                return null;
        }
        return new ElementXPointer(id, descendant);
    }

    /**
     * Returns the ID, or null for a child sequence starting at the document.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the 1-based child element indexes that follow the ID (or the
     * document), possibly none.
     */
    public int[] getDescendant() {
        return descendant;
    }
}
