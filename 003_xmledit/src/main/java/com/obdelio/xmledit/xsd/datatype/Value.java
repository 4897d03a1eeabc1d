package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A value parsed by a DataType: its normalized lexical form and its value (a String, Boolean,
 * BigDecimal, Float, Double, Duration, XMLGregorianCalendar, byte[], Name or Value[]).
 */
public class Value implements Data, Serializable
{
    final String string;
    final Object value;

    Value(String string, Object value)
    {
        this.string = string;
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * A QName is written with the prefixes in scope; other values keep their lexical form.
     */
    public String formatData(NamespaceToPrefixes prefixes)
    {
        if (value instanceof Value[]) {
            StringBuffer buf = new StringBuffer();
            Value[] items = (Value[]) value;
            for (int i = 0; i < items.length; ++i) {
                buf.append(i > 0 ? " " : "").append(items[i].formatData(prefixes));
            }
            return buf.toString();
        }
        return (value instanceof Name) ? ((Name) value).format(false, prefixes) : string;
    }

    /**
     * Characters of a string, bytes of a binary value, items of a list; -1 otherwise.
     */
    int length()
    {
        if (value instanceof String) {
            return string.codePointCount(0, string.length());
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length;
        } else if (value instanceof Value[]) {
            return ((Value[]) value).length;
        }
        return -1;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Value)) {
            return false;
        }
        Object v = ((Value) o).value;
        if (value instanceof BigDecimal && v instanceof BigDecimal) {
            return ((BigDecimal) value).compareTo((BigDecimal) v) == 0;
        }
        return Arrays.deepEquals(new Object[] { value }, new Object[] { v });
    }

    public int hashCode()
    {
        return (value instanceof BigDecimal) ?
            ((BigDecimal) value).stripTrailingZeros().hashCode() :
            Arrays.deepHashCode(new Object[] { value });
    }

    public String toString()
    {
        return string;
    }
}
