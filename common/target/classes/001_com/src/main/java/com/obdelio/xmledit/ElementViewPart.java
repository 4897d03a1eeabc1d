package com.obdelio.xmledit;

/**
 * Container of a child or descending SubelementView enclosed or partially
 * enclosed by a common ancestor ElementView.
 */
public interface ElementViewPart extends SubelementViewPart {
    /**
     * Returns the common ancestor ElementView of the enclosed or partially-enclosed
     * child or descending SubelementView.
     */
    ElementView getElementView();
}
