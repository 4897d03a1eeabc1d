package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * Collects the text ranges found between two positions of a document.
 */
public final class TextCollector
{
    /**
     * Replaces the contents of <code>list</code> by the ranges, in document order, of the
     * characters found between the two positions, which may be given in any order. Empty ranges
     * are skipped.
     *
     * @return 1 if the first position comes before the second one, 2 if it comes after it, 0
     * if both are the same
     */
    public int collect(TextNode text1, int offset1, TextNode text2, int offset2,
                       TextRangeList list)
    {
        list.removeAll();

        int order = EditUtil.compare(text1, offset1, text2, offset2);
        if (order == 0)
            return 0;
        if (order > 0) {
            TextNode t = text1;
            text1 = text2;
            text2 = t;
            int o = offset1;
            offset1 = offset2;
            offset2 = o;
        }

        if (text1 == text2) {
            list.append(text1, offset1, offset2 - offset1);
        } else {
            if (offset1 < text1.getTextLength())
                list.append(text1, offset1, text1.getTextLength() - offset1);
            for (TextNode t = EditUtil.nextText(text1); t != null && t != text2;
                 t = EditUtil.nextText(t)) {
                if (t.getTextLength() > 0)
                    list.append(t, 0, t.getTextLength());
            }
            if (offset2 > 0)
                list.append(text2, 0, offset2);
        }

        return (order < 0) ? 1 : 2;
    }
}
