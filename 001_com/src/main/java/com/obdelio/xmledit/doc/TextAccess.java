package com.obdelio.xmledit.doc;

/**
 * <p>Text-reading API.</p>
 */

public interface TextAccess
{
    /**
     * <p>Returns the content of this text as a <code>String</code>.</p>
     * 
     * @return a <code>String</code> obtained by concatenating
     * all that characters that constitute this text.
     */
    public String getText();

    /**
     * <p>Returns the number of characters of this text.</p>
     * 
     * @return the number of characters of this text.
     */
    public int getTextLength();

    /**
     * <p>Returns the content of this text as an array of <code>char</code>.</p> 
     * 
     * @return a <code>char[]</code> containing the
     *         characters that constitute this text.
     */
    public char[] getTextChars();   

    /**
     * <p>Returns the character at the specified offset in this text.</p>
     * <p>Note: The index of the first character is 0. If this text is not modified
     * concurrently, <code>getTextChar(k)</code> is equivalent to <code>getText().
     * charAt(k)</code>.</p>
     * 
     * @param offset position of a character in text.
     * @return the character at <code>offset</code>.
     */
    public char getTextChar(int offset);   
}
