/*
 * Builds a restricted data type by writing facets into a copy of the base type. setFacet checks
 * which facets fit the base's kind, accumulates patterns and enumeration values, and converts bad
 * facet values into InvalidTypeException. derive then checks the length bounds against each other
 * and returns the copy. Facets should therefore all be set before derive is called.
 */
package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Collects the facets of a restriction of a base type, then derives the restricted type.
 */
public final class Restriction
{
    /**
     * The copy of the base type that every setter writes into and derive returns.
     */
    private DataType type;
    /**
     * Patterns and enumeration values collected so far; each new one rebuilds the array stored on
     * type, so it always holds every value seen.
     */
    private ArrayList patterns = new ArrayList();
    private ArrayList enumeration = new ArrayList();

    public Restriction(DataType base)
    {
        type = base.copy();
    }

    /**
     * Replaces the enumeration array directly and leaves the accumulated enumeration list
     * untouched.
     */
    public void setEnumeration(Value[] values)
    {
        type.enumeration = values;
    }

    public void setMinLength(int minLength, boolean fixed)
    {
        type.minLength = minLength;
    }

    public void setMaxLength(int maxLength, boolean fixed)
    {
        type.maxLength = maxLength;
    }

    /**
     * Sets a facet given by its XML Schema name and lexical value. Patterns and enumeration
     * values accumulate.
     *
     * @param context resolves the prefixes of QName values.
     */
    public void setFacet(String facet, String value, PrefixToNamespace context)
        throws InvalidTypeException
    {
        // Facets are checked against the base recorded in the copy, not against the copy itself.
        DataType base = type.base;
        boolean number = base.kind == DataType.DECIMAL;
        // Ordered kinds are decimal, float, double, and every kind from DURATION up to but not
        // including HEX_BINARY; only these take the four bound facets.
        boolean ordered = number || base.kind == DataType.FLOAT || base.kind == DataType.DOUBLE ||
            (base.kind >= DataType.DURATION && base.kind < DataType.HEX_BINARY);
        try {
            switch (facet) {
            case "enumeration":
                enumeration.add(base.valueOf(value, context));
                type.enumeration = (Value[]) enumeration.toArray(new Value[0]);
                return;
            case "pattern":
                patterns.add(Pattern.compile(toJavaRegex(value)));
                type.patterns = (Pattern[]) patterns.toArray(new Pattern[0]);
                return;
            case "whiteSpace":
                // Index 0, 1 or 2 for preserve, replace or collapse; an unknown word gives -1,
                // which is below any current setting and so is rejected. The setting can only
                // tighten: with whiteSpace at 1, "preserve" gives 0 < 1 and throws.
                int ws = Arrays.asList("preserve", "replace", "collapse").indexOf(value.trim());
                if (ws < type.whiteSpace || base.kind != 0) {
                    throw new InvalidTypeException("whiteSpace cannot be '" + value + "'");
                }
                type.whiteSpace = ws;
                return;
            }
            // A facet name ending in "clusive" that is not one of the four, or that is used on an
            // unordered type, falls through to the integer facets below.
            if (ordered && facet.endsWith("clusive")) {
                Value v = base.valueOf(value, context);
                switch (facet) {
                case "minInclusive": type.minInclusive = v; return;
                case "maxInclusive": type.maxInclusive = v; return;
                case "minExclusive": type.minExclusive = v; return;
                case "maxExclusive": type.maxExclusive = v; return;
                }
            }
            // An unknown facet with non-numeric text fails here, so facet "foo" with value "abc"
            // reports "invalid foo 'abc': ..." rather than "does not apply".
            int n = Integer.parseInt(value.trim());
            // Length facets apply only to unordered types and digit facets only to decimal; a
            // negative n matches neither branch and reaches the final throw.
            if (n >= 0 && !ordered) {
                switch (facet) {
                case "length": type.length = n; return;
                case "minLength": type.minLength = n; return;
                case "maxLength": type.maxLength = n; return;
                }
            } else if (n >= 0 && number) {
                switch (facet) {
                case "totalDigits": type.totalDigits = n; return;
                case "fractionDigits": type.fractionDigits = n; return;
                }
            }
        } catch (InvalidDataException | PatternSyntaxException | NumberFormatException e) {
            throw new InvalidTypeException("invalid " + facet + " '" + value + "': " +
                                           e.getMessage());
        }
        throw new InvalidTypeException("facet " + facet + " does not apply to this type");
    }

    public DataType derive() throws InvalidTypeException
    {
        // A negative maxLength means it is unset, so minLength 5 with maxLength -1 passes, while
        // minLength 5 with maxLength 3 throws.
        if (type.minLength > type.maxLength && type.maxLength >= 0) {
            throw new InvalidTypeException("minLength is greater than maxLength");
        }
        return type;
    }

    /**
     * Translates the XML Schema regular expression escapes \i, \c (and their complements) to
     * Java character classes.
     */
    private static String toJavaRegex(String regex)
    {
        // i lists the name-start character ranges; c adds hyphen, dot, digits and the further name
        // characters.
        String i = "A-Za-z_:\\u00C0-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\uFFFD";
        String c = i + "\\-.0-9\\u00B7\\u0300-\\u036F";
        // Plain text replacement; each escape becomes a bracketed class, and its uppercase form
        // becomes the negated class.
        return regex.replace("\\i", "[" + i + "]").replace("\\I", "[^" + i + "]")
            .replace("\\c", "[" + c + "]").replace("\\C", "[^" + c + "]");
    }
}
