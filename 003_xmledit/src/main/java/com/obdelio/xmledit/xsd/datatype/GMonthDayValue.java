/*
 * Builds xs:gMonthDay values by passing the kind code 11 to the parse and fromDate methods of
 * DateTimeValue; each result is cast, so that code must produce a GMonthDayValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:gMonthDay value.
 */
public final class GMonthDayValue extends DateTimeValue
{
    GMonthDayValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static GMonthDayValue parseGMonthDay(String s) throws InvalidDataException
    {
        return (GMonthDayValue) parse(s, 11);
    }

    public static GMonthDayValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (GMonthDayValue) fromDate(date, omitTimeZone, timeZone, 11);
    }
}
