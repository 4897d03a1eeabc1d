package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Receives the NodePathEvent objects of a NodePath.
 */
public interface NodePathListener extends EventListener
{
    void nodeSelected(NodePathEvent e);
}
