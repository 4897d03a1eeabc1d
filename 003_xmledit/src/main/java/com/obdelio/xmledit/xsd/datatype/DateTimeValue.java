package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:dateTime value. The other date and time values extend it; each keeps only the fields of
 * its type.
 */
public class DateTimeValue extends Value
{
    DateTimeValue(XMLGregorianCalendar calendar)
    {
        super(calendar.toXMLFormat(), calendar);
    }

    /**
     * Parses a value of given kind (DataType.DATE_TIME ... gMonth).
     */
    static DateTimeValue parse(String s, int kind) throws InvalidDataException
    {
        XMLGregorianCalendar c;
        try {
            c = DataType.factory().newXMLGregorianCalendar(s);
        } catch (IllegalArgumentException e) {
            c = null;
        }
        if (c == null || !c.getXMLSchemaType().getLocalPart().equals(DataType.PRIMITIVES[kind])) {
            throw DataType.invalid(s, "is not a valid " + DataType.PRIMITIVES[kind],
                                   "cvc-datatype-valid");
        }
        return create(c, kind);
    }

    private static DateTimeValue create(XMLGregorianCalendar c, int kind)
    {
        switch (kind) {
        case 7: return new TimeValue(c);
        case 8: return new DateValue(c);
        case 9: return new GYearMonthValue(c);
        case 10: return new GYearValue(c);
        case 11: return new GMonthDayValue(c);
        case 12: return new GDayValue(c);
        case 13: return new GMonthValue(c);
        default: return new DateTimeValue(c);
        }
    }

    /**
     * Keeps the fields of given kind from date, seen in timeZone (the default time zone if null).
     */
    static DateTimeValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone, int kind)
    {
        GregorianCalendar gc =
            new GregorianCalendar(timeZone == null ? TimeZone.getDefault() : timeZone);
        gc.setTime(date);
        XMLGregorianCalendar c = DataType.factory().newXMLGregorianCalendar(gc);
        int u = DatatypeConstants.FIELD_UNDEFINED;
        // Which of year, month, day and time the kind keeps.
        String keep = new String[] { "YMDT", "T", "YMD", "YM", "Y", "MD", "D", "M" }[kind - 6];
        if (keep.indexOf('Y') < 0) c.setYear(u);
        if (keep.indexOf('M') < 0) c.setMonth(u);
        if (keep.indexOf('D') < 0) c.setDay(u);
        if (keep.indexOf('T') < 0) c.setTime(u, u, u);
        c.setMillisecond(u);
        if (omitTimeZone) c.setTimezone(u);
        return create(c, kind);
    }

    public static DateTimeValue parseDateTime(String s) throws InvalidDataException
    {
        return parse(s, 6);
    }

    public static DateTimeValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return fromDate(date, omitTimeZone, timeZone, 6);
    }

    /**
     * Fields absent from the value take those of January 1st, 1970 at 00:00, in the default time
     * zone when the value has none.
     */
    public Date toDate()
    {
        XMLGregorianCalendar c = (XMLGregorianCalendar) value;
        GregorianCalendar gc = new GregorianCalendar();
        gc.clear();
        int u = DatatypeConstants.FIELD_UNDEFINED;
        if (c.getTimezone() != u) gc.setTimeZone(c.getTimeZone(u));
        gc.set(c.getYear() == u ? 1970 : c.getYear(), c.getMonth() == u ? 0 : c.getMonth() - 1,
               c.getDay() == u ? 1 : c.getDay(), c.getHour() == u ? 0 : c.getHour(),
               c.getMinute() == u ? 0 : c.getMinute(), c.getSecond() == u ? 0 : c.getSecond());
        if (c.getMillisecond() != u) gc.set(GregorianCalendar.MILLISECOND, c.getMillisecond());
        return gc.getTime();
    }

    public String format()
    {
        return string;
    }
}
