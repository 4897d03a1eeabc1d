package com.obdelio.xmledit.styledgadget;

/**
 * A gadget (or view) drawn according to a {@link Style}.
 */
public interface Styled {
    Style getStyle();

    /**
     * Returns the top margin used when this gadget is stacked vertically. A gadget whose margins
     * collapse with those of its children computes it.
     */
    default int getMarginTop() {
        return getStyle().marginTop;
    }

    default int getMarginBottom() {
        return getStyle().marginBottom;
    }

    /**
     * Returns true when getMarginTop and getMarginBottom depend on the children, so a change in
     * a child may change them.
     */
    default boolean hasDynamicVerticalMargins() {
        return false;
    }
}
