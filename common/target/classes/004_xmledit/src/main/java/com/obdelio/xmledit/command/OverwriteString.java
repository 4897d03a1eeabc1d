package com.obdelio.xmledit.command;

/**
 * insertString that overwrites instead of inserting.
 */
public class OverwriteString extends InsertString {
    public OverwriteString() {
        super(true);
    }
}
