package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.TextView;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;

public class ParagraphTextView
    extends ParagraphTextViewPart
    implements TextView
{
    public ParagraphTextView(Style style, TextModel text)
    {
        super(style, text);
    }

    public SubelementModel getModel()
    {
        return (SubelementModel) text;
    }

    /**
     * A part not yet placed in a paragraph is its own only gadget. Once placed, the parent
     * paragraph lists every part it holds for this text model.
     */
    public void getGadgets(GadgetList list, int index)
    {
        if (parent == null)
            list.appendGadget(this);
        else
            ((Paragraph) parent).getParagraphTexts(text, list);
    }

    public TextModel getText()
    {
        return (TextModel) text;
    }

    /**
     * Any other control character is refused.
     */
    public boolean acceptsControlChar(char chr)
    {
        switch (chr) {
        case '\n':
        case '\t':
            // '\n' and '\t' may be inserted in the text model only
            // when style.whiteSpace is 1.
            return style.whiteSpace == 1;
        }

        return false;
    }
    
    /**
     * Requires a Paragraph parent. The paragraph is told about the edit by text model and offset,
     * not by part.
     */
    public void charInserted(char chr, int offset)
    {
        ((Paragraph) parent).charInserted(chr, text, offset);
    }

    public void charDeleted(char chr, int offset)
    {
        ((Paragraph) parent).charDeleted(chr, text, offset);
    }

    // >>> Subelement

    public SubelementView getView()
    {
	return this;
    }

    // >>> TextView

    public TextView getTextView()
    {
	return this;
    }
}
