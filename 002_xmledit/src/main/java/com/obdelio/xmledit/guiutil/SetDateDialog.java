package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * Modal dialog box in which the user picks a date.
 */
public class SetDateDialog extends SetDateTimeDialog
{
    public SetDateDialog(Component parent, String title, Locale locale)
    {
        super(parent, title, locale, true, false);
    }

    /**
     * Returns true and sets the date of calendar if the user clicked OK.
     */
    public boolean setDate(Calendar calendar)
    {
        return setDateTime(calendar);
    }
}
