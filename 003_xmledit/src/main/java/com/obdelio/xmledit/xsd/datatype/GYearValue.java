/*
 * Builds xs:gYear values by handing the kind code 10 to the inherited parse and fromDate of
 * DateTimeValue and casting what they return to GYearValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:gYear value.
 */
public final class GYearValue extends DateTimeValue
{
    GYearValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static GYearValue parseGYear(String s) throws InvalidDataException
    {
        return (GYearValue) parse(s, 10);
    }

    public static GYearValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (GYearValue) fromDate(date, omitTimeZone, timeZone, 10);
    }
}
