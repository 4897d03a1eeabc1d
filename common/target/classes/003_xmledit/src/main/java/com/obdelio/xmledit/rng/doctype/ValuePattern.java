package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Pattern matching a single value of a given data type.
 */
final class ValuePattern extends AnyDataPattern
{
    public Data value;
    public DataType dataType;

    public ValuePattern(Data value, DataType dataType)
    {
        this.value = value;
        this.dataType = dataType;
    }

    /**
     * Leaves value and dataType null; both must be set before hashCode, equals, toString or
     * textDeriv run.
     */
    ValuePattern()
    {
    }

    public boolean samePatternAs(Pattern p)
    {
        return this.equals(p);
    }

    public void toString(int indent, NamespaceToPrefixes nsToPrefixes,
                         StringBuffer pattSrc)
    {
        pattSrc.append(dataType.getDataTypeLabel(nsToPrefixes));
        pattSrc.append(" \"");
        pattSrc.append(value.formatData(nsToPrefixes));
        pattSrc.append('"');
    }

    /**
     * Built from the same two fields as equals, so equal patterns hash alike.
     */
    public int hashCode()
    {
        return value.hashCode() ^ dataType.hashCode();
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof ValuePattern)
        {
            ValuePattern vp = (ValuePattern) o;
            return this.value.equals(vp.value) &&
                   this.dataType.equals(vp.dataType);
        }

        return false;
    }

    /**
     * Matches only text that parses, under dataType, to a value equal to value; unparseable text
     * yields NotAllowed instead of an exception.
     */
    public Pattern textDeriv(String text,
			     PrefixToNamespace prefixToNS,
			     UnparsedEntities unparsedEntities,
			     Builder builder)
    {
        try
        {
            Data val = dataType.parseData(text, prefixToNS, unparsedEntities);
            return value.equals(val) ? EmptyPattern.INSTANCE
				     : NotAllowedPattern.INSTANCE;
        }
        catch (DataFormatException e)
        {
            return NotAllowedPattern.INSTANCE;
        }
    }
}
