/*
 * Drives a text field with a button that opens a date, date-time or time dialog, storing the value
 * as XML Schema lexical text, text in a user pattern, or seconds or milliseconds since the epoch.
 * setParameters must run first: it reads the format, pattern and locale parameters and, for the
 * pattern format only, builds the strict DateFormat that getColumns and selectDateTime then use.
 * activateButton wires the button to selectDateTime, which reads the current text in the chosen
 * format, falls back to the current time, seeds a dialog with it and writes the picked moment back
 * in the same format. hashCode and equals cover pick, format, pattern and the locale parts along
 * with the superclass state.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.SetDateDialog;
import com.obdelio.xmledit.guiutil.SetDateTimeDialog;
import com.obdelio.xmledit.guiutil.SetTimeDialog;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DateTimeValue;
import com.obdelio.xmledit.xsd.datatype.DateValue;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.TimeValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ValueEditorRenderer of the date, time and date-time pickers.
 */
public final class DatePickerRenderer
    extends EnhancedFieldRenderer implements DatePickerConstants {
    // ---
    // Parameters

    /*
        format ::=
            "standard-omit-time-zone" |
            "standard" | 
            "pattern" | 
            "seconds-since-epoch" | 
            "millis-since-epoch"

        If format="pattern", pattern and optionally language, country 
        and variant may be provided.
    */
    private byte pick;
    /**
     * One of the FORMAT_ constants below, reset to FORMAT_STANDARD_OMIT_TIME_ZONE at each
     * setParameters call.
     */
    private byte format;
    /**
     * Null when the parameter is absent; pattern is used only by the pattern format, and the three
     * strings below build the locale in getLocale.
     */
    private String pattern = null;
    private String language = null;
    private String country = null;
    private String variant = null;

    // ---

    private static final byte FORMAT_STANDARD_OMIT_TIME_ZONE = 0;
    private static final byte FORMAT_STANDARD = 1;
    private static final byte FORMAT_PATTERN = 2;
    private static final byte FORMAT_SECONDS_SINCE_EPOCH = 3;
    private static final byte FORMAT_MILLIS_SINCE_EPOCH = 4;

    // ---
    // public methods of superclass

    public int hashCode() {
        // XOR of the superclass hash with every field equals compares, skipping null strings, so
        // renderers that compare equal hash alike.
        int h = super.hashCode() ^ pick ^ format;

        if (pattern != null) {
            h ^= pattern.hashCode();
        }
        if (language != null) {
            h ^= language.hashCode();
        }
        if (country != null) {
            h ^= country.hashCode();
        }
        if (variant != null) {
            h ^= variant.hashCode();
        }

        return h;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof DatePickerRenderer) {
            // The superclass comparison comes first, so renderers differing in inherited state
            // never match.
            if (!super.equals(obj)) {
                return false;
            }

            DatePickerRenderer other = (DatePickerRenderer) obj;
            return (pick == other.pick) &&
                format == other.format &&
                MiscUtil.eq(pattern, other.pattern) &&
                MiscUtil.eq(language, other.language) &&
                MiscUtil.eq(country, other.country) &&
                MiscUtil.eq(variant, other.variant);
        } else {
            return false;
        }
    }

    // ---
    // public methods of superclass

    public void setParameters(StyleValue[] parameters,
                              Style gadgetStyle,
                              StyledViewFactory factory,
                              Element formattingContext,
                              Name gadgetElementName) {
        super.setParameters(parameters, gadgetStyle, factory,
            formattingContext, gadgetElementName);

        // Default format when no recognised format parameter appears.
        format = FORMAT_STANDARD_OMIT_TIME_ZONE;

        // Skip trailing unpaired parameter.
        int n = (parameters.length / 2) * 2;

        // Parameters come as name/value pairs at even and odd indexes; with five entries n is 4
        // and the fifth is ignored.
        for (int i = 0; i < n; i += 2) {
            StyleValue sv = parameters[i];
            // A name that is not an identifier ends the scan, so every later pair is ignored as
            // well.
            if (sv.type != StyleValue.TYPE_IDENTIFIER) {
                break;
            }

            String parameterName = sv.string;

            sv = parameters[i + 1];

            // An unknown format value leaves format as set by an earlier pair or the default;
            // names not matched in this chain are skipped by the loop.
            if ("format".equals(parameterName)) {
                String s = sv.stringValue(formattingContext);

                if ("standard".equals(s)) {
                    format = FORMAT_STANDARD;
                } else if ("standard-omit-time-zone".equals(s)) {
                    format = FORMAT_STANDARD_OMIT_TIME_ZONE;
                } else if ("pattern".equals(s)) {
                    format = FORMAT_PATTERN;
                } else if ("seconds-since-epoch".equals(s)) {
                    format = FORMAT_SECONDS_SINCE_EPOCH;
                } else if ("millis-since-epoch".equals(s)) {
                    format = FORMAT_MILLIS_SINCE_EPOCH;
                }
            } else if ("pattern".equals(parameterName)) {
                pattern = sv.stringValue(formattingContext);
            } else if ("language".equals(parameterName)) {
                language = sv.stringValue(formattingContext);
            } else if ("country".equals(parameterName)) {
                country = sv.stringValue(formattingContext);
            } else if ("variant".equals(parameterName)) {
                variant = sv.stringValue(formattingContext);
            }
        }

        // Cleared on every call so a format from an earlier configuration is not kept once the
        // format is no longer pattern.
        dateFormat = null;

        if (format == FORMAT_PATTERN) {
            if (pattern != null) {
                dateFormat = new SimpleDateFormat(pattern, getLocale());
            }

            // A pattern format without a pattern parameter falls back to the locale's SHORT style
            // matching pick, with time as the default.
            if (dateFormat == null) {
                switch (pick) {
                case PICK_DATE_TIME:
                    dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT, getLocale());
                    break;
                case PICK_DATE:
                    dateFormat =
                        DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
                    break;
                default:
                    dateFormat =
                        DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
                    break;
                }
            }

            // Strict parsing makes selectDateTime treat out-of-range text as unparseable and open
            // the dialog at the current time.
            dateFormat.setLenient(false); // i.e., "strict"
        }
    }

    // ---
    // methods

    private Locale getLocale() {
        // Builds the locale from language, language and country, or all three; a country or
        // variant without a language is ignored and the JVM default locale is used.
        Locale locale = null;

        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    locale = new Locale(language, country, variant);
                } else {
                    locale = new Locale(language, country);
                }
            } else {
                locale = new Locale(language);
            }
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    // ---
    // protected methods of superclass

    protected int getColumns() {
        // A positive columns value wins; otherwise the width is estimated from the format.
        if (columns <= 0) {
            switch (format) {
            // Fixed widths for the lexical forms; keeping the time zone adds 6 columns in each
            // case, so 25 becomes 31 for date-time and 15 becomes 21 for date or time.
            case FORMAT_STANDARD_OMIT_TIME_ZONE:
                switch (pick) {
                case PICK_DATE_TIME:
                    return 25;
                case PICK_TIME:
                    return 15;
                default:
                    return 15;
                }
            case FORMAT_STANDARD:
                switch(pick) {
                case PICK_DATE_TIME:
                    return 31;
                case PICK_TIME:
                    return 21;
                default:
                    return 21;
                }
            case FORMAT_PATTERN:
                // Width of the current time in the pattern, plus one; dateFormat is non-null here
                // because setParameters always builds it for this format.
                return dateFormat.format(new Date()).length() + 1;
            case FORMAT_SECONDS_SINCE_EPOCH:
                {
                    // Measures Double.toString of the current seconds, the same text
                    // selectDateTime writes; values of 10^7 and above print in E notation, so
                    // 1.5E9 seconds gives "1.5E9" and 6 columns.
                    double d = (double)System.currentTimeMillis() / 1000.0;
                    return Double.toString(d).length() + 1;
                }
            default: // FORMAT_MILLIS_SINCE_EPOCH
                {
                    // A 13-digit millisecond count gives 14 columns.
                    long l = System.currentTimeMillis();
                    return Long.toString(l).length() + 1;
                }
            }
        } else {
            return columns;
        }
    }

    /**
     * Each icon loads on first use and is then shared by all renderers.
     */
    private static ImageIcon dateTimeIcon = null;
    private static ImageIcon dateIcon = null;
    private static ImageIcon timeIcon = null;

    /**
     * Filled by loadClass on the first icon request and reused as the base for ImageResource
     * lookups.
     */
    static Class resourceClass;

    /**
     * Picks the icon by pick, with time as the default for any value other than date-time and
     * date.
     */
    protected Icon getButtonIcon() {
        switch (pick) {
        case PICK_DATE_TIME:
            if (dateTimeIcon == null) {
                dateTimeIcon = new ImageIcon(ImageResource.get(
                    (resourceClass != null) ? resourceClass : 
                        (resourceClass = loadClass("com.obdelio.xmledit.form.DatePickerRenderer")), 
                    "dateTime.gif"));
            }
            return dateTimeIcon;
        case PICK_DATE:
            if (dateIcon == null) {
                dateIcon = new ImageIcon(ImageResource.get(
                    (resourceClass != null) ? resourceClass : 
                        (resourceClass = loadClass("com.obdelio.xmledit.form.DatePickerRenderer")), 
                    "date.gif"));
            }
            return dateIcon;
        default:
            if (timeIcon == null) {
                timeIcon = new ImageIcon(ImageResource.get(
                    (resourceClass != null) ? resourceClass : 
                        (resourceClass = loadClass("com.obdelio.xmledit.form.DatePickerRenderer")),
                    "time.gif"));
            }
            return timeIcon;
        }
    }

    /**
     * Sets a tooltip for the picker kind and makes each click run selectDateTime on the field's
     * current text.
     */
    protected void activateButton(final ValueEditorVP editor,
                                  final JPanel panel,
                                  final JTextField textField,
                                  final JButton button) {
        String tooltipText;

        switch (pick) {
        case PICK_DATE_TIME:
            tooltipText = Msg.msg("DPR.selectDateTime");
            break;
        case PICK_DATE:
            tooltipText = Msg.msg("DPR.selectDate");
            break;
        default:
            tooltipText = Msg.msg("DPR.selectTime");
            break;
        }

        button.setToolTipText(tooltipText);
        button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String value = selectDateTime(textField);

                    // Null means the dialog was not confirmed, so the field text stays as it was
                    // and commit is not called.
                    if (value != null) {
                        textField.setText(value);
                        commit(editor, panel, true);
                    }
                }
            });
    }

    // ---
    // methods

    private String selectDateTime(JTextField textField) {
        // Reads the current text in the configured format; any parse failure leaves date null.
        String xml = textField.getText().trim();

        Date date = null;

        switch (format) {
        case FORMAT_STANDARD_OMIT_TIME_ZONE:
        case FORMAT_STANDARD:
            switch (pick) {
            case PICK_DATE_TIME:
                try {
                    date = DateTimeValue.parseDateTime(xml).toDate();
                } catch(InvalidDataException e) {
                }
                break;
            case PICK_DATE:
                try {
                    date = DateValue.parseDate(xml).toDate();
                } catch(InvalidDataException e) {
                }
                break;
            default:
                try {
                    date = TimeValue.parseTime(xml).toDate();
                } catch(InvalidDataException e) {
                }
                break;
            }
            break;
        case FORMAT_PATTERN:
            try {
                // dateFormat is non-null here since setParameters builds it whenever format is the
                // pattern format.
                date = dateFormat.parse(xml);
            } catch(ParseException e) {
            }
            break;
        case FORMAT_SECONDS_SINCE_EPOCH:
            try {
                double d = Double.parseDouble(xml);
                // Seconds may have a fraction; rint rounds to the nearest millisecond, so "1.5"
                // gives 1500 ms and "0.0004" gives 0.
                date = new Date((long) Math.rint(d * 1000.0));
            } catch(NumberFormatException e) {
            }
            break;
        case FORMAT_MILLIS_SINCE_EPOCH:
            try {
                long l = Long.parseLong(xml);
                date = new Date(l);
            } catch(NumberFormatException e) {
            }
            break;
        }

        // Empty or unparseable text starts the dialog at the current time.
        if (date == null) {
            date = new Date(); // now
        }

        Locale locale = getLocale();
        // The calendar uses the picker's locale, which is also passed to the date and date-time
        // dialogs; the time dialog gets none.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);

        switch (pick) {
        case PICK_DATE_TIME:
            // A false result from a dialog makes this method return null; otherwise the picked
            // value is read back from calendar.
            if (!new SetDateTimeDialog(textField,
                    Msg.msg("DPR.selectDateTime"),
                    locale).setDateTime(calendar)) {
                return null;
            }
            break;
        case PICK_DATE:
            if (!new SetDateDialog(textField, 
                    Msg.msg("DPR.selectDate"),
                    locale).setDate(calendar)) {
                return null;
            }
            break;
        default:
            if (!new SetTimeDialog(textField, 
                    Msg.msg("DPR.selectTime")).setTime(calendar)) {
                return null;
            }
            break;
        }

        date = calendar.getTime();

        // ---

        switch (format) {
        case FORMAT_STANDARD_OMIT_TIME_ZONE:
        case FORMAT_STANDARD:
            {
                // Both standard formats share this path and differ only in whether fromDate is
                // asked to omit the time zone.
                boolean omitTimeZone =
                    (format == FORMAT_STANDARD_OMIT_TIME_ZONE);

                switch (pick) {
                case PICK_DATE_TIME:
                    // Milliseconds are cleared for date-time and time, so a sub-second part from
                    // the parsed text or the current time is dropped; dates skip this step.
                    calendar.set(Calendar.MILLISECOND, 0);
                    date = calendar.getTime();
                    return DateTimeValue.
                        fromDate(date, omitTimeZone, null).format();
                case PICK_DATE:
                    return DateValue.
                        fromDate(date, omitTimeZone, null).format();
                default:
                    calendar.set(Calendar.MILLISECOND, 0);
                    date = calendar.getTime();
                    return TimeValue.
                        fromDate(date, omitTimeZone, null).format();
                }
            }
        case FORMAT_PATTERN:
            return dateFormat.format(date);
        case FORMAT_SECONDS_SINCE_EPOCH:
            {
                // The epoch formats keep milliseconds: 1500 ms becomes "1.5" seconds or "1500".
                long millis = date.getTime();
                double d = (double)millis / 1000.0;
                return Double.toString(d);
            }
        default: // FORMAT_MILLIS_SINCE_EPOCH
            {
                long l = date.getTime();
                return Long.toString(l);
            }
        }
    }

    /**
     * Null unless the last setParameters call chose the pattern format.
     */
    private DateFormat dateFormat;

    // ---
    // Construction

    public DatePickerRenderer(int pick) {
        // Narrowed to a byte; the PICK_ constants 0 to 2 fit.
        this.pick = (byte) pick;
    }

    // ----
    // Methods

    /**
     * Loads the named class, used to look up the button icons.
     */
    static Class loadClass(String name) {
        // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so
        // getButtonIcon needs no throws clause.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
