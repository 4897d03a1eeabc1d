package com.obdelio.xmledit.form;

import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.DateTimeValue;
import com.obdelio.xmledit.xsd.datatype.DateValue;
import com.obdelio.xmledit.xsd.datatype.GDayValue;
import com.obdelio.xmledit.xsd.datatype.GMonthDayValue;
import com.obdelio.xmledit.xsd.datatype.GMonthValue;
import com.obdelio.xmledit.xsd.datatype.GYearMonthValue;
import com.obdelio.xmledit.xsd.datatype.GYearValue;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * For dataType="date" ValueEditors.
 */
public final class DateFieldRenderer extends FormattedFieldRenderer {
    // ---
    // types
    private static final int DATE_TIME = 0;
    private static final int TIME = 1;
    private static final int DATE = 2;
    private static final int G_DAY = 3;
    private static final int G_MONTH_DAY = 4;
    private static final int G_MONTH = 5;
    private static final int G_YEAR_MONTH = 6;
    private static final int G_YEAR = 7;

    // ---
    // protected methods of superclass

    protected String getDefaultDataType() { return "date"; }

    // ---
    // methods

    private void initialize() {
        // Matching is case-insensitive, and any unrecognized dataType, including "date" itself,
        // falls through to DATE.
        if ("datetime".equalsIgnoreCase(dataType)) {
            type = DATE_TIME;
        } else if ("time".equalsIgnoreCase(dataType)) {
            type = TIME;
        } else if ("gday".equalsIgnoreCase(dataType)) {
            type = G_DAY;
        } else if ("gmonthday".equalsIgnoreCase(dataType)) {
            type = G_MONTH_DAY;
        } else if ("gmonth".equalsIgnoreCase(dataType)) {
            type = G_MONTH;
        } else if ("gyearmonth".equalsIgnoreCase(dataType)) {
            type = G_YEAR_MONTH;
        } else if ("gyear".equalsIgnoreCase(dataType)) {
            type = G_YEAR;
        } else {
            type = DATE;
        }

        // With no pattern, every fallback format prints no zone, so parse() must also write values
        // without a zone.
        if (pattern == null) {
            switch (type) {
            case DATE_TIME:
                dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, getLocale());
                break;
            case DATE:
                dateFormat =
                    DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
                break;
            case TIME:
                dateFormat =
                    DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
                break;
            case G_DAY:
                dateFormat = new SimpleDateFormat("dd", getLocale());
                break;
            case G_MONTH:
                dateFormat = new SimpleDateFormat("MM", getLocale());
                break;
            case G_MONTH_DAY:
                dateFormat = new SimpleDateFormat("MM/dd", getLocale());
                break;
            case G_YEAR:
                dateFormat = new SimpleDateFormat("yyyy", getLocale());
                break;
            default:
                dateFormat = new SimpleDateFormat("yyyy/MM", getLocale());
                break;
            }
            omitTimeZone = true;
        } else {
            dateFormat = new SimpleDateFormat(pattern, getLocale());
            // A custom pattern keeps the zone in parsed values only if the pattern itself prints
            // one.
            omitTimeZone = !containsTimeZone(pattern);
        }

        // Strict parsing rejects out-of-range fields such as month 13. parse() then returns the
        // user's text unchanged instead of rolling the date over.
        dateFormat.setLenient(false); // i.e., strict parsing.

        // Integer.MAX_VALUE means the width is sized to the current date. For example, "yyyy"
        // gives 4 + 1 = 5 columns. A non-positive value gives 20.
        if (columns == Integer.MAX_VALUE) {
            // Compute width of formated current date.
            columnCount = dateFormat.format(new Date()).length() + 1;
        } else {
            // Use columns if it makes sense.
            columnCount = (columns <= 0) ? 20 : columns; 
        }
    }

    /**
     * Looks for a z or Z that is outside quoted literal text. A doubled quote is an escaped quote
     * and does not toggle quoting. For example, "HH:mm z" gives true and "HH:mm 'z'" gives false.
     */
    private static final boolean containsTimeZone(String pattern) {
        boolean text = false;

        final int length = pattern.length();
        int i = 0;

        while (i < length) {
            char c = pattern.charAt(i);
            switch (c) {
            case '\'':
                if (i + 1 < length && pattern.charAt(i + 1) == '\'') {
                    ++i;
                } else {
                    text = !text;
                }
                break;
            case 'z':
            case 'Z':
                if (!text) {
                    return true;
                }
                break;
            }

            ++i;
        }

        return false;
    }

    // ---
    // protected methods of superclass

    protected int getColumns() {
        // Setup waits until first use and is never redone, because dateFormat is not reset.
        // dataType, pattern and columns are read at that moment only.
        if (dateFormat == null) {
            initialize();
        }
        return columnCount;
    }

    /**
     * Converts the stored XML lexical value into display text. If the collapsed text does not
     * parse for the current type, the original uncollapsed value is returned unchanged.
     */
    protected String format(String value) {
        if (dateFormat == null) {
            initialize();
        }

        Date date = null;
        String xml = XMLUtil.collapseWhiteSpace(value);

        switch (type) {
        case DATE_TIME:
            try {
                date = DateTimeValue.parseDateTime(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case DATE:
            try {
                date = DateValue.parseDate(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
         case TIME:
             try {
                date = TimeValue.parseTime(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case G_DAY:
            try {
                date = GDayValue.parseGDay(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case G_MONTH_DAY:
            try {
                date = GMonthDayValue.parseGMonthDay(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case G_MONTH:
            try {
                date = GMonthValue.parseGMonth(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case G_YEAR_MONTH:
            try {
                date = GYearMonthValue.parseGYearMonth(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        case G_YEAR:
            try {
                date = GYearValue.parseGYear(xml).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        }

        if (date != null) {
            return dateFormat.format(date);
        } else {
            return value;
        }
    }

    /**
     * Converts user text back into an XML lexical value. DateFormat.parse ignores any text after a
     * match. Unparseable input is returned untrimmed, exactly as typed.
     */
    protected String parse(String value) {
        if (dateFormat == null) {
            initialize();
        }

        String xml = value;

        try {
            Date date = dateFormat.parse(value.trim());
        
            switch (type) {
            case DATE_TIME:
                xml = DateTimeValue.fromDate(date, omitTimeZone, null).format();
                break;
            case DATE:
                xml = DateValue.fromDate(date, omitTimeZone, null).format();
                break;
            case TIME:
                xml = TimeValue.fromDate(date, omitTimeZone, null).format();
                break;
            case G_DAY:
                xml = GDayValue.fromDate(date, omitTimeZone, null).toString();
                break;
            case G_MONTH_DAY:
                xml = GMonthDayValue.fromDate(date, omitTimeZone, null).toString();
                break;
            case G_MONTH:
                xml = GMonthValue.fromDate(date, omitTimeZone, null).toString();
                break;
            case G_YEAR_MONTH:
                xml = GYearMonthValue.fromDate(date, omitTimeZone, null).toString();
                break;
            case G_YEAR:
                xml = GYearValue.fromDate(date, omitTimeZone, null).toString();
                break;
            }
        } catch(ParseException e) {
        }

        return xml;
    }

    // ---
    // fields

    private DateFormat dateFormat = null;

    private boolean omitTimeZone = false;
    private int type = -1;
    private int columnCount = -1;
}
