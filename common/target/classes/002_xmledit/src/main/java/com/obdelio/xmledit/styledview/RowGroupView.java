package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A block group view whose display is a row group.
 */
public class RowGroupView extends BlockGroupView {
    public RowGroupView(Element element, Style style) {
	super(element, style);
    }

    // Public methods
    // -------------------------------------------------------------------------

    public int getDisplay() {
	// Fixed display code for every row group, independent of the element and style.
	return 53;
    }
}
