package com.obdelio.cssparser;

public class ValueComponent {
    // No operator.
    public final static char NONE = '\0';

    /**
     * These type codes equal the matching Scanner token codes (HEX_COLOR is HASH, IDENTIFIER is
     * IDENT), so a token code can serve as the type directly. Keep the two sets in sync.
     */
    public final static int NUMBER      = -25; // by default
    public final static int LENGTH      = -19;
    public final static int DIMENSION   = -23;
    public final static int PERCENTAGE  = -24;
    public final static int ANGLE       = -20;
    public final static int TIME        = -21;
    public final static int FREQUENCY   = -22;
    public final static int IDENTIFIER  = -8;
    public final static int STRING      = -7;
    public final static int URI         = -26;
    public final static int UNICODE_RANGE = -28;
    public final static int FUNCTION    = -27;
    public final static int HEX_COLOR   = -9;

    public char operator;
    public int type;

    public double numericValue;
    public String unit;
    public String stringValue;
    public int[] unicodeRange;
    public String functionName;
    public ValueComponent[] functionArguments;
    public int[] hexColor;	   // HEX_COLOR


    public ValueComponent() {
	operator = NONE;

	// A new component is NUMBER 0.0 with no operator until its fields are set.
	type = NUMBER; // by default

	numericValue = 0.0;
	unit = null;
	stringValue = null;
	unicodeRange = null;
	functionName = null;
	functionArguments = null;
	hexColor = null;
    }
}
