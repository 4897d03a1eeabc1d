/*
 * Asks for a date, a time or both in a modal dialog. The constructor creates only the panes
 * requested, built from one Calendar, and createForm stacks them. setDateTime loads a clone of the
 * caller's calendar into the panes and blocks while the dialog is shown. It copies the edited
 * instant back only when ok has set accepted.
 */
package com.obdelio.xmledit.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Modal dialog box in which the user picks a date and a time.
 */
public class SetDateTimeDialog extends DialogBase
{
    private SetDatePane datePane;
    private SetTimePane timePane;
    private boolean accepted;

    public SetDateTimeDialog(Component parent, String title, Locale locale)
    {
        this(parent, title, locale, true, true);
    }

    /**
     * At least one of date or time must be true, since setDateTime focuses timePane whenever
     * datePane is null.
     */
    SetDateTimeDialog(Component parent, String title, Locale locale, boolean date,
                      boolean time)
    {
        super(parent, title, true);
        Calendar calendar = Calendar.getInstance(locale);
        if (date) {
            datePane = new SetDatePane(calendar, locale);
        }
        if (time) {
            timePane = new SetTimePane(calendar);
        }
        initialize(parent, STYLE_MODAL | STYLE_FORM_MARGINS | STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new BorderLayout(0, 5));
        if (datePane != null) {
            form.add(datePane, BorderLayout.CENTER);
        }
        if (timePane != null) {
            form.add(timePane, BorderLayout.SOUTH);
        }
        return form;
    }

    /**
     * Shows the dialog starting from calendar. Returns true and sets calendar to the date and
     * time chosen if the user clicked OK, false otherwise.
     */
    public boolean setDateTime(Calendar calendar)
    {
        // Reset so that a dialog shown again is not taken as accepted because of its earlier use.
        accepted = false;
        // The panes edit a clone, so cancelling leaves the caller's calendar unchanged.
        Calendar edited = (Calendar) calendar.clone();
        if (datePane != null) {
            datePane.setCalendar(edited);
        }
        if (timePane != null) {
            timePane.setCalendar(edited);
        }
        pack();
        setLocationRelativeTo(dialogAnchor);
        if (datePane != null) {
            datePane.focusForm();
        } else {
            timePane.focusForm();
        }
        setVisible(true);
        if (accepted) {
            // Only the instant is copied; calendar keeps its own time zone and other settings.
            calendar.setTimeInMillis(edited.getTimeInMillis());
        }
        return accepted;
    }

    public void ok()
    {
        accepted = true;
        dispose();
    }

    public void cancel()
    {
        dispose();
    }
}
