package com.obdelio.xmledit.form;

/**
 * Convenient equivalent of {@link DatePickerBase} for
 * date-picker="date-time" in form-definition element, {@link Field}.
<pre>
&lt;field element="date-time"
       control="com.obdelio.xmledit.form.DateTimePicker"/&gt;
</pre>
 */
public final class DateTimePicker extends DatePickerBase {
    // ---
    // Construction

    /**
     * Constructs a DateTimePicker serving as
     * date-picker="date-time" in form-definition element,
     * {@link Field}.
     */
    public DateTimePicker() {
        // Renderer parses and writes date-time values and opens the date-time dialog.
        super(DatePickerConstants.PICK_DATE_TIME);
    }
}
