package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;

/**
 * Text label attached to a view with a role. The role is stored as a byte, so it must fit in
 * -128..127. All three view accessors return the same view.
 */
public class TextLabelVP extends TextLabel
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public TextLabelVP(Style style, String text,
                       StyledElementView view, int role) {
        super(style, text);
        this.view = view;
        this.role = (byte) role;
    }

    public SubelementView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }
}
