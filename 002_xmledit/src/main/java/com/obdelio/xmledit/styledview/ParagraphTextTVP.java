/*
 * Shows a fixed generated text for a comment or processing-instruction view and links the gadget
 * back to that view; both getters return the same view object.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * Generated text shown by the custom view of a comment or processing instruction.
 */
public class ParagraphTextTVP extends ParagraphText implements TextNodeViewPart
{
    private TextNodeView view;

    public ParagraphTextTVP(Style style, String text, TextNodeView view)
    {
        super(style, text);
        // Kept so the gadget can report its owning view.
        this.view = view;
    }

    public NodeView getView()
    {
        return view;
    }

    public TextNodeView getTextNodeView()
    {
        return view;
    }
}
