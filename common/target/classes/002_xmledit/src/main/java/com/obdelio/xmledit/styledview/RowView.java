package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A block group view whose display is a row.
 */
public class RowView extends BlockGroupView {
    public RowView(Element element, Style style) {
	super(element, style);
    }

    // Public methods
    // -------------------------------------------------------------------------

    public int getDisplay() {
	// Fixed display code for every row, independent of the element and style.
	return 56;
    }
}
