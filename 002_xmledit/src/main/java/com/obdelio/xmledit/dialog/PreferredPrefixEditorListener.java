package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Receives the PreferredPrefixEditorEvent objects of a PreferredPrefixEditor.
 */
public interface PreferredPrefixEditorListener extends EventListener
{
    void preferredPrefixEdited(PreferredPrefixEditorEvent e);
}
