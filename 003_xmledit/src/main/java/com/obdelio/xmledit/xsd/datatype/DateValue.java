/*
 * Builds xs:date values by passing the kind code 8 to the parse and fromDate methods inherited
 * from DateTimeValue, then casting the result; the cast works only if that code yields a
 * DateValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:date value.
 */
public final class DateValue extends DateTimeValue
{
    DateValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static DateValue parseDate(String s) throws InvalidDataException
    {
        return (DateValue) parse(s, 8);
    }

    public static DateValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (DateValue) fromDate(date, omitTimeZone, timeZone, 8);
    }
}
