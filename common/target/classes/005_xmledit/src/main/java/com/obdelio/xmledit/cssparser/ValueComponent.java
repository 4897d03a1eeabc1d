package com.obdelio.xmledit.cssparser;

/**
 * An element of an encoded value.
 */
public class ValueComponent implements Cloneable
{
    /**
     *  Operator.
     */
    public static final char NONE	= '\0';

    /**
     * Type codes are negative. ParserEx compares scanner tokens directly with FUNCTION and
     * IDENTIFIER, so these values share the token numbering.
     */
    public static final int NUMBER		= -25;
    public static final int LENGTH		= -19;
    public static final int DIMENSION		= -23;
    public static final int PERCENTAGE		= -24;
    public static final int ANGLE		= -20;
    public static final int TIME		= -21;
    public static final int FREQUENCY		= -22;
    public static final int IDENTIFIER		= -8;
    public static final int STRING		= -7;
    public static final int URI			= -26;
    public static final int UNICODE_RANGE	= -28;
    public static final int FUNCTION		= -27;
    public static final int HEX_COLOR		= -9;

    public static final int QUALIFIED_NAME	= -31;

    //--------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------

    /**
     * Operator of this component: an operator character or NONE.
     */
    public char operator = NONE;

    /**
     * A new component is a NUMBER until its type is set.
     */
    public int type = NUMBER;

    public double numericValue = 0.0;

    public String unit = null;

    /**
     * Content of a STRING, an IDENTIFIER or an URI token.
     */
    public String stringValue = null;

    /**
     * Prefix of a QUALIFIED_NAME token.
     */
    public String prefix = null;

    /**
     * Start and end codepoints of a unicode-range.
     */
    public int[] unicodeRange = null;

    /**
     * Name of a function (without the ending '(' character).
     */
    public String functionName = null;

    public ValueComponent[] functionArguments = null;

    /**
     * RGB value of a HEX_COLOR.
     */
    public int[] hexColor = null;

    /**
     * Shallow copy: arrays such as functionArguments stay shared, so callers replace the field on
     * the copy rather than edit its elements. The catch cannot be reached because the class
     * implements Cloneable.
     */
    public ValueComponent copy()
    {
	try {
	    return (ValueComponent) clone();
	} catch (CloneNotSupportedException e) {
	    // Never get here though.
	    return null;
	}
    }
}
