package com.obdelio.xmledit.doc;

/**
 * Read access to a text.
 */
public interface TextAccess
{
    String getText();

    int getTextLength();

    char[] getTextChars();

    char getTextChar(int offset);
}
