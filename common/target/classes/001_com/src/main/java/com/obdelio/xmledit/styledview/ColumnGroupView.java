package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * This class adds nothing to StyledTreeView; only its type marks a column group.
 */
public class ColumnGroupView extends StyledTreeView {

    public ColumnGroupView(ElementModel model, Style style) {
        super(model, style);
    }

}
