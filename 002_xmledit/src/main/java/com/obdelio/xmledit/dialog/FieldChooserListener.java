package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Receives the FieldChooserEvent objects of a FieldChooser.
 */
public interface FieldChooserListener extends EventListener
{
    void fieldSelected(FieldChooserEvent e);
}
