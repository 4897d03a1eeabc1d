package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

public class CellView extends ParagraphView {

    // Column span, row span and minimum content width; null when all
    // of them have their default values.
    private int[] settings;

    public CellView(ElementModel model, Style style) {
        super(model, style);
    }

    @Override
    public void initView(ViewParameters param,
                         ViewParameters beforeParam, Style beforeStyle,
                         ViewParameters afterParam,  Style afterStyle,
			 StyledViewFactory factory) {

        // The array is allocated only when some value differs from its default, so plain cells
        // keep null. For example, columnSpan 2, rowSpan 1 and width 0 store {2, 1, 0}.
        if (param.columnSpan > 1 || param.rowSpan > 1 || param.width > 0) {
            settings = new int[] {param.columnSpan, param.rowSpan, param.width};
	}

	super.initView(param, beforeParam, beforeStyle, 
		       afterParam, afterStyle, 
		       factory);
    }

    /**
     * The getters fall back to the defaults when settings is null: a span of 1 and a minimum width
     * of 0.
     */
    public int getColumnSpan() {
        return (settings == null) ? 1 : settings[0];
    }

    public int getRowSpan() {
        return (settings == null) ? 1 : settings[1];
    }

    public int getMinContentWidth() {
        return (settings == null) ? 0 : settings[2];
    }

}
