package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Adds no behavior to BlockGroupView; only its type differs.
 */
public class RowGroupView extends BlockGroupView {
 
    public RowGroupView( ElementModel element, Style style ) {
        super( element, style );
    }


}
