/*
 * Shows a comment or processing instruction through the gadgets given to initView, never through
 * its own characters. initView must be called before getGadgets: until then the gadget array is
 * empty and nothing is listed. When not inline, all parts are moved, in order, into one new
 * Paragraph with the node's style, and that paragraph becomes the only gadget. The editing
 * callbacks do nothing and no control character is accepted, since no gadget shows the text.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * The view of a comment or processing instruction whose style has a content property: it shows
 * the generated parts instead of the text, inline or in a paragraph of their own.
 */
public class PseudoElementCustomView implements TextNodeView, DisplayedView
{
    private final Style style;
    private final TextNode text;
    private final boolean inline;
    /**
     * Starts empty, not null, so getGadgets lists nothing before initView runs.
     */
    private Gadget[] gadgets = new Gadget[0];

    public PseudoElementCustomView(Style style, TextNode text, boolean inline)
    {
        this.style = style;
        this.text = text;
        this.inline = inline;
    }

    public void initView(TextNodeViewPart[] parts)
    {
        // The parts are copied into a Gadget array, so storing other elements into parts
        // afterwards does not change what this view lists.
        gadgets = new Gadget[parts.length];
        System.arraycopy(parts, 0, gadgets, 0, parts.length);

        if (!inline) {
            Paragraph block = new Paragraph(style);
            for (int i = 0; i < gadgets.length; ++i) {
                block.addChild(gadgets[i]);
            }
            // The separate parts are replaced by the single block holding them.
            gadgets = new Gadget[] {block};
        }
    }

    public Node getModel()
    {
        return text;
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public void getGadgets(GadgetList list, int viewIndex)
    {
        for (int i = 0; i < gadgets.length; ++i) {
            list.appendGadget(gadgets[i]);
        }
    }

    /**
     * The text itself is not shown.
     */
    public void getTextGadgets(GadgetList list, int viewIndex)
    {
    }

    public void detachingFromModel(Document document, int viewIndex)
    {
    }

    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public void charInserted(char c, int offset)
    {
    }

    public void charDeleted(char c, int offset)
    {
    }

    public int getDisplay()
    {
        // Returns the same two codes as PseudoElementView.getDisplay, chosen by inline.
        return inline ? 59 : 47;
    }

    public boolean isInlineDisplay()
    {
        return inline;
    }
}
