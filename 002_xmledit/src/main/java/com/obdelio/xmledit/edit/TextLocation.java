package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;

/**
 * A mark at an offset in a text node (a text, a comment or a processing instruction), e.g. the
 * dot ("DOT") or the other end of the text selection ("MARK").
 *
 * <p>When the document changes, the location follows its characters. A location in deleted
 * text is removed, unless it is a <i>cursor</i>, which moves to the place of the deletion
 * instead (the dot is a cursor).
 */
public final class TextLocation extends Mark
{
    private TextNode text;
    private int offset;
    boolean cursor;

    TextLocation(MarkManager manager, String id, TextNode text, int offset,
                 boolean cursor)
    {
        super(manager, id);
        this.text = text;
        this.offset = offset;
        this.cursor = cursor;
    }

    public int getType()
    {
        return 1;
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * Moves this location; the offset is brought back between 0 and the text length.
     *
     * @return false if nothing has changed or if this location has been removed
     */
    public boolean moveTo(TextNode text, int offset)
    {
        if (manager == null || text == null)
            return false;
        if (offset < 0) {
            offset = 0;
        } else if (offset > text.getTextLength()) {
            offset = text.getTextLength();
        }
        if (text == this.text && offset == this.offset)
            return false;

        boolean newText = (text != this.text);
        this.text = text;
        this.offset = offset;
        manager.changed(this, 1, newText);
        return true;
    }

    /**
     * Tells whether this location comes after the other one in document order.
     */
    public boolean isAfter(TextLocation other)
    {
        return EditUtil.compare(text, offset, other.text, other.offset) > 0;
    }

    /**
     * Exchanges the positions of this location and the other one.
     */
    public void swapWith(TextLocation other)
    {
        TextNode t = text;
        int o = offset;
        MarkManager m = manager;
        if (m != null)
            m.beginBatchMarking();
        moveTo(other.text, other.offset);
        other.moveTo(t, o);
        if (m != null)
            m.endBatchMarking();
    }

    /**
     * Returns the number of characters of the text nodes of the document which precede this
     * location.
     */
    public int getPositionFromBegin()
    {
        int count = offset;
        for (TextNode t = EditUtil.previousText(text); t != null; t = EditUtil.previousText(t))
            count += t.getTextLength();
        return count;
    }

    /**
     * Returns the number of characters of the text nodes of the document which follow this
     * location.
     */
    public int getPositionFromEnd()
    {
        int count = text.getTextLength() - offset;
        for (TextNode t = EditUtil.nextText(text); t != null; t = EditUtil.nextText(t))
            count += t.getTextLength();
        return count;
    }

    /**
     * Moves this location to the position having <code>count</code> characters before it.
     *
     * @see #getPositionFromBegin
     */
    public boolean setPositionFromBegin(int count)
    {
        TextNode t = EditUtil.firstText(root());
        while (t != null) {
            int length = t.getTextLength();
            TextNode next = EditUtil.nextText(t);
            if (count <= length || next == null)
                return moveTo(t, count);
            count -= length;
            t = next;
        }
        return false;
    }

    /**
     * Moves this location to the position having <code>count</code> characters after it.
     *
     * @see #getPositionFromEnd
     */
    public boolean setPositionFromEnd(int count)
    {
        TextNode t = EditUtil.lastText(root());
        while (t != null) {
            int length = t.getTextLength();
            TextNode previous = EditUtil.previousText(t);
            if (count <= length || previous == null)
                return moveTo(t, length - count);
            count -= length;
            t = previous;
        }
        return false;
    }

    private Node root()
    {
        return (manager == null) ? null : manager.getDocument().getRootElement();
    }

    void set(TextNode text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }
}
