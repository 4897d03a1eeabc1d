package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Receives the AttributeEditorEvent objects of a AttributeEditor.
 */
public interface AttributeEditorListener extends EventListener
{
    void attributeEdited(AttributeEditorEvent e);
}
