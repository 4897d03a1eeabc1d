package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * Modal dialog box in which the user picks a time.
 */
public class SetTimeDialog extends SetDateTimeDialog
{
    public SetTimeDialog(Component parent, String title)
    {
        super(parent, title, Locale.getDefault(), false, true);
    }

    /**
     * Returns true and sets the time of calendar if the user clicked OK.
     */
    public boolean setTime(Calendar calendar)
    {
        return setDateTime(calendar);
    }
}
