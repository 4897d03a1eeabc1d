package com.obdelio.xmledit.form;

/**
 * Convenient equivalent of {@link DatePickerBase} for
 * date-picker="date" in form-definition element, {@link Field}.
<pre>
&lt;field element="date"
       control="com.obdelio.xmledit.form.DatePicker"/&gt;
</pre>
 */
public final class DatePicker extends DatePickerBase {
    // ---
    // Construction

    /**
     * Constructs a DatePicker serving as
     * date-picker="date" in form-definition element,
     * {@link Field}.
     */
    public DatePicker() {
        // Renderer parses and writes date-only values and opens the date dialog.
        super(DatePickerConstants.PICK_DATE);
    }
}
