package com.obdelio.xmledit.dialog;

import java.util.EventObject;

public class FieldChooserEvent extends EventObject
{
    private FieldChoice choice;

    public FieldChooserEvent(FieldChooser fd, FieldChoice choice)
    {
        super(fd);
        // choice is null when the user cancelled.
        this.choice = choice;
    }

    public FieldChooser getFieldChooser()
    {
        return (FieldChooser) source;
    }
    
    public FieldChoice getChoice()
    {
        return choice;
    }
}
