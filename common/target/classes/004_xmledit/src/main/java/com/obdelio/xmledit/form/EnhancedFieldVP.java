package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Graphics;

/**
 * View port of EnhancedFieldRenderer.
 */
public class EnhancedFieldVP extends ValueEditorVP {
    public EnhancedFieldVP(
        Style style, 
        StyledElementView elementView, 
        int elementChildIndex,
        ValueEditorRenderer renderer,
        Name scopeBindingName) {
        super(style, elementView, elementChildIndex, renderer, scopeBindingName);
    }

    /**
     * Only the style's border is drawn as background; the embedded Swing panel paints everything
     * else.
     */
    protected void paintBackground(Graphics g) {
        Box.drawBorder(g, style, width, height);
    }
}
