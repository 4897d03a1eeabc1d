package com.obdelio.xmledit.form;

/**
 * DatePickerRenderer and DatePicker constants
 */
interface DatePickerConstants {
    /**
     * Renderers narrow these to a byte. Only DATE_TIME and DATE get their own handling, and any
     * other value behaves as TIME.
     */
    static final int PICK_DATE_TIME = 0;
    static final int PICK_DATE = 1;
    static final int PICK_TIME = 2;
}
