package com.obdelio.xmledit.spell;

/**
 * A very simple implementation of the CharSequence interface.
 */
public final class SimpleCharSequence implements CharSequence {
    /**
     * The array is stored as is, not copied, so later changes to it show through.
     */
    private char[] chars;
    private int offset;
    private int length;

    /**
     * Leaves chars null; initialize() must be called before any other method.
     */
    public SimpleCharSequence() {
    }

    public SimpleCharSequence(char[] chars) {
        initialize(chars, 0, chars.length);
    }

    public SimpleCharSequence(char[] chars, int offset, int length) {
        initialize(chars, offset, length);
    }

    public void initialize(char[] chars) {
        initialize(chars, 0, chars.length);
    }

    /**
     * No bounds are checked here; offset + length must stay within chars.
     */
    public void initialize(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    // ------------------------------------------------------------------------
    // CharSequence
    // ------------------------------------------------------------------------

    public char[] getChars() {
        // Returns the whole backing array, not just the offset/length window.
        return chars;
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        // The index is relative to offset and is not checked against length. For example, offset 3
        // with index 2 reads chars[5].
        return chars[offset + index];
    }

    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end < start || end > length)
            throw new IndexOutOfBoundsException();

        // The subsequence shares the same array, with its offset shifted by start.
        return new SimpleCharSequence(chars, offset + start, end - start);
    }

    public String toString() {
        return new String(chars, offset, length);
    }
}
