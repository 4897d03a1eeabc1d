/*
 * Builds xs:time values by passing the kind code 7 to the parse and fromDate methods of
 * DateTimeValue, then casting the result, so that code must yield a TimeValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:time value.
 */
public final class TimeValue extends DateTimeValue
{
    TimeValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static TimeValue parseTime(String s) throws InvalidDataException
    {
        return (TimeValue) parse(s, 7);
    }

    public static TimeValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (TimeValue) fromDate(date, omitTimeZone, timeZone, 7);
    }
}
