package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * The view of a comment or processing instruction styled with display block (a paragraph of its
 * own) or inline-block.
 */
public class PseudoElementView extends ParagraphTextView implements DisplayedView
{
    private final boolean inline;
    private Paragraph block; // holds this text when not inline

    public PseudoElementView(Style style, TextNode text, boolean inline)
    {
        super(style, text);
        this.inline = inline;

        if (!inline) {
            block = new Paragraph(style);
            block.addChild(this);
        }
    }

    public void getGadgets(GadgetList list, int viewIndex)
    {
        if (inline) {
            super.getGadgets(list, viewIndex);
        } else {
            list.appendGadget(block);
        }
    }

    public void getTextGadgets(GadgetList list, int viewIndex)
    {
        super.getGadgets(list, viewIndex);
    }

    public int getDisplay()
    {
        return inline ? 59 : 47;
    }

    public boolean isInlineDisplay()
    {
        return inline;
    }
}
