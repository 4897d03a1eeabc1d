package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * A node holding character data: {@link Text}, {@link Comment} or
 * {@link ProcessingInstruction}. Changes of the data are sent to the listeners
 * of the document as {@link TextEvent}s.
 */
public abstract class TextNode extends Node implements TextAccess
{
    /** The characters, exactly as many as the text length. */
    protected char[] chars;

    protected TextNode(String text)
    {
        chars = text.toCharArray();
    }

    protected TextNode(char[] chars, int offset, int length)
    {
        this.chars = new char[length];
        System.arraycopy(chars, offset, this.chars, 0, length);
    }

    public String getText()
    {
        return new String(chars);
    }

    /**
     * Returns the characters themselves (not a copy).
     */
    public char[] getTextChars()
    {
        return chars;
    }

    public int getTextLength()
    {
        return chars.length;
    }

    /**
     * Tells whether this text contains only XML white space (or nothing).
     */
    public boolean isXMLSpace()
    {
        for (int i = chars.length-1; i >= 0; --i) {
            if (!XMLUtil.isXMLSpace(chars[i]))
                return false;
        }
        return true;
    }

    public char getTextChar(int offset)
    {
        return chars[offset];
    }

    /**
     * Replaces all the text (a replacement event, or none if the text is unchanged).
     */
    public void setText(String text)
    {
        if (chars.length == 0) {
            if (text.length() > 0)
                insertText(0, text);
        } else if (text.length() == 0) {
            deleteText(0, chars.length);
        } else if (!text.equals(getText())) {
            replaceText(0, chars.length, text);
        }
    }

    public void insertText(int offset, String text)
    {
        char[] newChars = new char[chars.length + text.length()];
        System.arraycopy(chars, 0, newChars, 0, offset);
        text.getChars(0, text.length(), newChars, offset);
        System.arraycopy(chars, offset, newChars, offset + text.length(),
                         chars.length - offset);
        chars = newChars;
        notify(0, offset, null, text);
    }

    public void deleteText(int offset, int length)
    {
        String old = new String(chars, offset, length);
        char[] newChars = new char[chars.length - length];
        System.arraycopy(chars, 0, newChars, 0, offset);
        System.arraycopy(chars, offset + length, newChars, offset,
                         newChars.length - offset);
        chars = newChars;
        notify(2, offset, old, null);
    }

    public void replaceText(int offset, int length, String text)
    {
        String old = new String(chars, offset, length);
        char[] newChars = new char[chars.length - length + text.length()];
        System.arraycopy(chars, 0, newChars, 0, offset);
        text.getChars(0, text.length(), newChars, offset);
        System.arraycopy(chars, offset + length, newChars, offset + text.length(),
                         chars.length - offset - length);
        chars = newChars;
        notify(1, offset, old, text);
    }

    private void notify(int id, int offset, String oldString, String newString)
    {
        Document doc = getDocument();
        if (doc != null)
            doc.textNotification(this, id, offset, oldString, newString);
    }

    // XNode

    public String data()
    {
        return getText();
    }
}
