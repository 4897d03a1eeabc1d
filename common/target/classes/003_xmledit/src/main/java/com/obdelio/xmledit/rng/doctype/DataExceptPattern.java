package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Text that the data type accepts, except text that also matches the exception pattern.
 */
final class DataExceptPattern extends AnyDataPattern {

    public DataType dataType;
    public Pattern pattern;
    
    public DataExceptPattern(DataType dataType, Pattern pattern)
    {
	this.dataType = dataType;
	this.pattern = pattern;
    }

    DataExceptPattern() {
    }
    
    public boolean samePatternAs(Pattern other)
    {
	if (other == null || !(other instanceof DataExceptPattern)) {
	    return false;
	}

	DataExceptPattern a = (DataExceptPattern) other;

	return (dataType.equals(a.dataType) &&
		Pattern.samePattern(this.pattern, a.pattern));
    }
    
    public void toString(int indentation,
			 NamespaceToPrefixes namespaceToPrefixes,
			 StringBuffer buf)
    {
    	buf.append('(');
	buf.append(dataType.getDataTypeLabel(namespaceToPrefixes));
	buf.append(" - ");

	if (indentation >= 0) {
	    buf.append('\n');
	    indent(indentation+1, buf);
	}
	
	pattern.toString((indentation >= 0) ? indentation+1 : -1,
			 namespaceToPrefixes, buf);	
	buf.append(')');		
    }

    public int hashCode()
    {
	return
	    dataType.hashCode()^System.identityHashCode(pattern);
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof DataExceptPattern)) {
	    return false;
	}

	DataExceptPattern a = (DataExceptPattern) obj;

	// The exception pattern is compared by reference here, but structurally in samePatternAs.
	return (this.dataType.equals(a.dataType) &&
		this.pattern == a.pattern);
    }

    public Pattern textDeriv(String str,
			     PrefixToNamespace prefixToNamespace,
			     UnparsedEntities unparsedEntities,
			     Builder builder)
    {
	boolean accepted;

	try {
	    dataType.parseData(str, prefixToNamespace, unparsedEntities);
	    accepted = true;
	} catch (DataFormatException e) {
	    accepted = false;
	}

	// The parsed value is discarded. Text is accepted only when it parses and the exception
	// pattern cannot end on it, meaning its derivative is not nullable.
	return
	    ((accepted &&
	      !pattern.textDeriv(
		  str, prefixToNamespace, unparsedEntities, builder).nullable) ?
	     EmptyPattern.INSTANCE : NotAllowedPattern.INSTANCE);
    }    
}
