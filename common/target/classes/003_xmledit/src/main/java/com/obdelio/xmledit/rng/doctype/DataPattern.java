package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Text valid for a single data type.
 */
final class DataPattern extends AnyDataPattern {

    public DataType dataType;

    public DataPattern(DataType dataType)
    {
	this.dataType = dataType;
    }

    DataPattern() {
    }
    
    public boolean samePatternAs(Pattern other)
    {
	// There is no sub-pattern, so structural sameness reduces to an equal data type.
	return equals(other);
    }

    public int hashCode()
    {
	return dataType.hashCode();
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof DataPattern)) {
	    return false;
	}

	DataPattern a = (DataPattern) obj;
	return dataType.equals(a.dataType);
    }
    
    public void toString(int indentation,
			 NamespaceToPrefixes namespaceToPrefixes,
			 StringBuffer buf)
    {
	buf.append(dataType.getDataTypeLabel(namespaceToPrefixes));
    }

    public Pattern textDeriv(String str,
			     PrefixToNamespace prefixToNamespace,
			     UnparsedEntities unparsedEntities,
			     Builder builder)
    {
	// Only validity matters: the parsed value is discarded, and any format error rejects the text.
	try {
	    dataType.parseData(str, prefixToNamespace, unparsedEntities);
	    return EmptyPattern.INSTANCE;
	} catch (DataFormatException e) {
	    return NotAllowedPattern.INSTANCE;
	}
    }
}
