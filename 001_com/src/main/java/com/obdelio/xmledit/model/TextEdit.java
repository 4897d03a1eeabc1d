package com.obdelio.xmledit.model;

import com.obdelio.xmledit.doc.TextAccess;

/**
 * <p>Text-editing API.</p>
 */

public interface TextEdit extends TextAccess
{
    /**
     * <p>Sets the content of this text.</p>
     *
     * @param newString the new content of the text.
     */
    public void setText(String newString);

    /**
     * <p>Inserts a string into this text.</p>
     * 
     * @param offset insertion position (character offset).
     * @param newString string to be inserted at <code>offset</code>.
     */
    public void insertText(int offset, String newString);

    /**
     * <p>Adds a string at the end of this text.</p>
     * 
     * @param newString string to be appended at the end of text.
     */
    public void appendText(String newString);

    /**
     * <p>Deletes a substring from this text.</p>
     * 
     * @param offset offset of substring to delete from this text.
     * @param length length of substring to delete from this text.
     */
    public void deleteText(int offset, int length);

    /**
     * <p>Replaces a substring of this text with a string.</p>
     * 
     * @param offset offset of substring to replace from this text.
     * @param length length of substring to replace from this text.
     * @param newString string to be inserted in place of the 
     * substring to replace.
     */
    public void replaceText(int offset, int length, String newString);
}
