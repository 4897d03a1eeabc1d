package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * This class adds nothing to StyledTreeView; only its type marks a column.
 */
public class ColumnView extends StyledTreeView {

    public ColumnView(ElementModel model, Style style) {
        super(model, style);
    }

}
