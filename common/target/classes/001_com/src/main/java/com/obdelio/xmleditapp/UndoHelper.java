package com.obdelio.xmleditapp;

import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.JMenuItem;

public final class UndoHelper {
    public Action undoAction;
    public JMenuItem undoMenuItem;
    public MessageFormat undoFormat;
    public String undoMessage;

    public String undoTypingDescription;
    public String undoTypingMessage;

    public String undoAttributeChangeDescription;
    public String undoAttributeChangeMessage;

    public Action redoAction;
    public JMenuItem redoMenuItem;
    public MessageFormat redoFormat;
    public String redoMessage;

    /**
     * Shared and overwritten by both format methods, so calls must not overlap across threads.
     */
    Object[] args = new Object[1];

    public UndoHelper() {
    }

    /**
     * undoFormat must be set first. The description fills placeholder {0}.
     */
    public String formatUndoMessage(String description) {
        args[0] = description;
        return undoFormat.format(args);
    }

    public String formatRedoMessage(String description) {
        args[0] = description;
        return redoFormat.format(args);
    }
}
