/*
 * Builds xs:gMonth values by handing the kind code 13 to the inherited parse and fromDate of
 * DateTimeValue and casting what they return to GMonthValue.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.Date;
import java.util.TimeZone;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An xs:gMonth value.
 */
public final class GMonthValue extends DateTimeValue
{
    GMonthValue(XMLGregorianCalendar calendar)
    {
        super(calendar);
    }

    public static GMonthValue parseGMonth(String s) throws InvalidDataException
    {
        return (GMonthValue) parse(s, 13);
    }

    public static GMonthValue fromDate(Date date, boolean omitTimeZone, TimeZone timeZone)
    {
        return (GMonthValue) fromDate(date, omitTimeZone, timeZone, 13);
    }
}
