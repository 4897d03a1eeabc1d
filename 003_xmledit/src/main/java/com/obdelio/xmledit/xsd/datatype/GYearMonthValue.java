/*
 * Builds xs:gYearMonth values by passing the kind code 9 to the parse and fromDate methods of
 * DateTimeValue; each result is cast, so that code must produce a GYearMonthValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:gYearMonth value.
 */
public final class GYearMonthValue extends DateTimeValue
{
    GYearMonthValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static GYearMonthValue parseGYearMonth(String s) throws InvalidDataException
    {
        return (GYearMonthValue) parse(s, 9);
    }

    public static GYearMonthValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (GYearMonthValue) fromDate(date, omitTimeZone, timeZone, 9);
    }
}
