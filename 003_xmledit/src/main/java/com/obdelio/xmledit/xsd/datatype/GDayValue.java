/*
 * Builds xs:gDay values by handing the kind code 12 to the inherited parse and fromDate of
 * DateTimeValue and casting what they return to GDayValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:gDay value.
 */
public final class GDayValue extends DateTimeValue
{
    GDayValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static GDayValue parseGDay(String s) throws InvalidDataException
    {
        return (GDayValue) parse(s, 12);
    }

    public static GDayValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (GDayValue) fromDate(date, omitTimeZone, timeZone, 12);
    }
}
