package com.obdelio.xmledit.styledgadget;

/**
 * A gadget made of lines of text, which can be aligned with its neighbours on its baselines.
 */
public interface TextLines {
    /**
     * Returns the y of the baseline of the first line, relative to the top of this gadget.
     */
    int getFirstBaseLine();

    /**
     * Returns the y of the baseline of the last line, relative to the top of this gadget.
     */
    int getLastBaseLine();
}
