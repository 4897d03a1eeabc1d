package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * This class adds nothing to ParagraphView; only its type marks a caption.
 */
public class CaptionView extends ParagraphView {

    public CaptionView(ElementModel model, Style style) {
        super(model, style);
    }

}
