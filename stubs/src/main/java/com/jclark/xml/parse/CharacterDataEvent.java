// Stand-in for CharacterDataEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class CharacterDataEvent
{
    private final char[] chars;
    private final int start;
    private final int length;

    public CharacterDataEvent(char[] chars, int start, int length)
    {
        this.chars = chars;
        this.start = start;
        this.length = length;
    }

    public int getLengthMax() { return length; }

    /** Copies the characters to buf at off and returns their count. */
    public int copyChars(char[] buf, int off)
    {
        System.arraycopy(chars, start, buf, off, length);
        return length;
    }
}
