/*
 * Models XML Schema simple types as chains of DataType objects linked by base. builtin lazily
 * builds each named built-in type from the PRIMITIVES and DERIVED tables, creating its base first
 * and caching the shared instance in BUILTINS. valueOf normalizes white space, then check recurses
 * to the root of the chain, where parse turns the text into a Value by kind. On the way back, each
 * level applies its own pattern, name-check, enumeration, length, range and digit facets. compare
 * orders parsed values for the range facets, and readResolve maps deserialized built-ins back to
 * the cached instances.
 */
package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A W3C XML Schema simple type. A primitive parses its lexical space; a derived type first asks
 * its base, then checks its own facets. Restriction builds derived types as copies of their base,
 * so a type restricted from IDType is still an IDType.
 */
public class DataType
    implements com.obdelio.xmledit.doctype.DataType, Serializable, Cloneable
{
    /**
     * The primitive types, in the order of their kind codes. LIST is the kind of list types.
     */
    static final String[] PRIMITIVES = {
        "string", "boolean", "decimal", "float", "double", "duration", "dateTime", "time", "date",
        "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary",
        "anyURI", "QName", "NOTATION"
    };
    /**
     * Each code is an index into PRIMITIVES, e.g. PRIMITIVES[16] is "anyURI"; LIST is 19, one past
     * the last primitive.
     */
    static final int DECIMAL = 2, FLOAT = 3, DOUBLE = 4, DURATION = 5, DATE_TIME = 6,
        HEX_BINARY = 14, BASE64_BINARY = 15, ANY_URI = 16, QNAME = 17, NOTATION = 18, LIST = 19;

    /**
     * Derived built-in types: name, base, then a facet: a digit (whiteSpace), p (pattern), c
     * (name check: 1 NMTOKEN, 2 Name, 3 NCName), L (list of base, minLength 1), or min and max
     * ("." for none).
     */
    private static final String[] DERIVED = {
        "normalizedString string 1", "token normalizedString 2",
        "language token p[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*", "NMTOKEN token c1",
        "Name token c2", "NCName Name c3", "ID NCName", "IDREF NCName", "ENTITY NCName",
        "NMTOKENS NMTOKEN L", "IDREFS IDREF L", "ENTITIES ENTITY L",
        "integer decimal p[+-]?[0-9]+", "nonPositiveInteger integer . 0",
        "negativeInteger nonPositiveInteger . -1",
        "long integer -9223372036854775808 9223372036854775807",
        "int long -2147483648 2147483647", "short int -32768 32767", "byte short -128 127",
        "nonNegativeInteger integer 0 .", "positiveInteger nonNegativeInteger 1 .",
        "unsignedLong nonNegativeInteger . 18446744073709551615",
        "unsignedInt unsignedLong . 4294967295", "unsignedShort unsignedInt . 65535",
        "unsignedByte unsignedShort . 255"
    };

    /**
     * Built-in local name to its single shared instance; filled and read only inside the
     * synchronized builtin.
     */
    private static final HashMap BUILTINS = new HashMap();

    /**
     * Index into PRIMITIVES, or LIST; it selects the branch of parse used at the root of the
     * chain.
     */
    int kind;
    /** Local name of a built-in type, null otherwise. */
    String name;
    /** Null for a primitive or a list. */
    DataType base;
    /** 0 preserve, 1 replace, 2 collapse. */
    int whiteSpace = 2;
    /**
     * 0 for none, 1 NMTOKEN, 2 Name, 3 NCName, as tested in check.
     */
    int nameCheck;
    /**
     * -1 means the facet is absent.
     */
    int length = -1, minLength = -1, maxLength = -1, totalDigits = -1, fractionDigits = -1;
    /**
     * Alternatives: a value passes when any one of them matches.
     */
    Pattern[] patterns;
    Value[] enumeration;
    /**
     * Bounds are compared through compare on their value fields, so they only bind values of the
     * same class.
     */
    Value minInclusive, maxInclusive, minExclusive, maxExclusive;

    DataType()
    {
    }

    /**
     * Returns the built-in type of given local name in the XML Schema namespace, or null.
     */
    public static synchronized DataType builtin(String name)
    {
        // A cache hit returns the shared instance, so each built-in name maps to a single object.
        DataType t = (DataType) BUILTINS.get(name);
        if (t != null) {
            return t;
        }

        // anySimpleType shares kind 0 with string and so parses like it; the loop finds a
        // primitive's index.
        int kind = name.equals("anySimpleType") ? 0 : -1;
        for (int i = 0; i < PRIMITIVES.length; ++i) {
            if (PRIMITIVES[i].equals(name)) {
                kind = i;
            }
        }
        String[] row = null;
        // Searching with the trailing space keeps "ID" from matching "IDREF NCName"; the search is
        // skipped for primitives.
        for (int i = 0; i < DERIVED.length && kind < 0; ++i) {
            if (DERIVED[i].startsWith(name + " ")) {
                row = DERIVED[i].split(" ");
            }
        }
        // An unknown name returns null and caches nothing.
        if (kind < 0 && row == null) {
            return null;
        }

        // Creating a subclass runs its static initializer, which may register the same name.
        switch (name) {
        case "string": t = new StringType(); break;
        case "anyURI": t = new AnyURIType(); break;
        case "hexBinary": t = new HexBinaryType(); break;
        case "base64Binary": t = new Base64BinaryType(); break;
        case "ID": t = new IDType(); break;
        case "IDREF": t = new IDREFType(); break;
        case "IDREFS": t = new IDREFSType(); break;
        }
        // The subclass initializer may already have registered its own instance; returning that
        // one discards t and keeps a single object per name.
        if (BUILTINS.get(name) != null) {
            return (DataType) BUILTINS.get(name);
        }

        if (kind >= 0) {
            if (t == null) {
                t = new DataType();
            }
            t.kind = kind;
            // Only kind 0 (string, anySimpleType) preserves white space; every other primitive
            // collapses it.
            t.whiteSpace = (kind == 0) ? 0 : 2;
        } else if (row.length > 2 && row[2].equals("L")) {
            if (t == null) {
                t = new ListType(null);
            }
            ((ListType) t).itemType = builtin(row[1]);
            t.minLength = 1;
        } else {
            // The base is built first, recursively; "int" builds "long", which builds "integer",
            // then "decimal".
            DataType base = builtin(row[1]);
            if (t == null) {
                t = base.copy();
            } else {
                t.kind = base.kind;
                t.whiteSpace = base.whiteSpace;
                t.base = base;
            }
            // A two-token row such as "ID NCName" adds no facet; three tokens give one facet, four
            // give a min and max.
            if (row.length == 3) {
                char c = row[2].charAt(0);
                if (c == 'p') {
                    t.patterns = new Pattern[] { Pattern.compile(row[2].substring(1)) };
                } else if (c == 'c') {
                    // "NCName Name c3" gives nameCheck 3, so the value must be an NCName.
                    t.nameCheck = row[2].charAt(1) - '0';
                } else {
                    // "token normalizedString 2" gives whiteSpace 2, collapse.
                    t.whiteSpace = c - '0';
                }
            } else if (row.length == 4) {
                // "nonPositiveInteger integer . 0" sets only maxInclusive 0. Bounds are
                // BigDecimals, the same class decimal parse yields, so compare can order them.
                if (!row[2].equals(".")) {
                    t.minInclusive = new Value(row[2], new BigDecimal(row[2]));
                }
                if (!row[3].equals(".")) {
                    t.maxInclusive = new Value(row[3], new BigDecimal(row[3]));
                }
            }
        }
        t.name = name;
        BUILTINS.put(name, t);
        return t;
    }

    /**
     * A deserialized built-in type is the shared one.
     */
    protected Object readResolve()
    {
        // Mapping back to the cached instance keeps identity checks, such as those in
        // isDerivedFrom, working after deserialization.
        return name == null ? this : builtin(name);
    }

    /**
     * Returns the local name of a built-in type, null for other types.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type this one restricts; null for a primitive or a list.
     */
    public DataType getBaseType()
    {
        return base;
    }

    /**
     * A derivation of this type without facets of its own.
     */
    DataType copy()
    {
        DataType t;
        try {
            // clone is shallow: kind, white space and subclass fields carry over, and the facets
            // are reset below. The class is Cloneable, so the catch is not expected to run.
            t = (DataType) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // Facets are cleared rather than inherited because check already applies the base's facets
        // through this link.
        t.base = this;
        t.name = null;
        t.length = t.minLength = t.maxLength = t.totalDigits = t.fractionDigits = -1;
        t.nameCheck = 0;
        t.patterns = null;
        t.enumeration = null;
        t.minInclusive = t.maxInclusive = t.minExclusive = t.maxExclusive = null;
        return t;
    }

    /**
     * Parses given lexical value, first normalizing its white space.
     *
     * @param context resolves the prefixes of QName values; may be null.
     */
    public Value valueOf(String s, PrefixToNamespace context)
        throws InvalidDataException
    {
        // Normalizing first means every facet sees the normalized text; for a collapsing type " a
        // b " is checked as "a b".
        return check(normalizeWhiteSpace(s), context);
    }

    public com.obdelio.xmledit.doctype.Data parseData(String s, PrefixToNamespace context,
                                                   UnparsedEntities entities)
        throws DataFormatException
    {
        return valueOf(s, context);
    }

    public String normalizeWhiteSpace(String s)
    {
        switch (whiteSpace) {
        case 0: return s;
        case 1: return XMLUtil.replaceWhiteSpace(s);
        default: return XMLUtil.collapseWhiteSpace(s);
        }
    }

    public Value[] getEnumeratedValues()
    {
        // Walks up the base chain to the nearest type with its own enumeration; null when none has
        // one.
        return (enumeration != null || base == null) ? enumeration : base.getEnumeratedValues();
    }

    public String getDataTypeLabel(NamespaceToPrefixes prefixes)
    {
        if (name != null) {
            String[] p = (prefixes == null) ? null : prefixes.namespaceToPrefixes(Namespace.XSD);
            // Uses the first prefix bound to the XSD namespace, falling back to "xs" when there is
            // none or it is the default prefix.
            return (p != null && p.length > 0 && p[0].length() > 0 ? p[0] : "xs") + ":" + name;
        }
        // An unnamed type is labelled by its nearest named ancestor; a chain with no name at all
        // gives "anySimpleType".
        return base != null ? base.getDataTypeLabel(prefixes) : "anySimpleType";
    }

    /**
     * Returns true if this type is given type or is derived from it.
     */
    public boolean isDerivedFrom(DataType type)
    {
        // Derivation is by identity along the base chain; in addition, any list type counts as
        // derived from an unnamed list type without base.
        return this == type || (base != null && base.isDerivedFrom(type)) ||
            (kind == LIST && type.kind == LIST && type.name == null && type.base == null);
    }

    Value check(String s, PrefixToNamespace context) throws InvalidDataException
    {
        // Recursing to the root means ancestor facets are checked before this type's own, and v is
        // always the value parsed by the primitive.
        Value v = (base != null) ? base.check(s, context) : parse(s, context);

        if (patterns != null) {
            boolean matched = false;
            for (int i = 0; i < patterns.length && !matched; ++i) {
                // Patterns match the whole normalized text, not the parsed value.
                matched = patterns[i].matcher(s).matches();
            }
            if (!matched) {
                throw invalid(s, "does not match pattern", "cvc-pattern-valid");
            }
        }
        // Name checks also run on the normalized text.
        if (nameCheck != 0 &&
            !(nameCheck == 1 ? XMLUtil.isNmtoken(s) :
              nameCheck == 2 ? XMLUtil.isName(s) : XMLUtil.isNCName(s))) {
            throw invalid(s, "is not a valid " + builtinName(), "cvc-datatype-valid");
        }
        if (enumeration != null) {
            boolean found = false;
            for (int i = 0; i < enumeration.length && !found; ++i) {
                // Enumeration compares parsed Values with equals, not the raw strings.
                found = enumeration[i].equals(v);
            }
            if (!found) {
                throw invalid(s, "is not one of the allowed values", "cvc-enumeration-valid");
            }
        }

        // Every length facet uses the Value's own length measure.
        int len = v.length();
        if (length >= 0 && len != length) {
            throw invalid(s, "must have length " + length, "cvc-length-valid");
        }
        if (minLength >= 0 && len < minLength) {
            throw invalid(s, "must have at least length " + minLength, "cvc-minLength-valid");
        }
        if (maxLength >= 0 && len > maxLength) {
            throw invalid(s, "must have at most length " + maxLength, "cvc-maxLength-valid");
        }

        // compare gives 2 for values that are not ordered, which fails every bound.
        if ((minInclusive != null && (compare(v.value, minInclusive.value) + 3) % 3 == 2) ||
            (minExclusive != null && compare(v.value, minExclusive.value) != 1) ||
            (maxInclusive != null && compare(v.value, maxInclusive.value) > 0) ||
            (maxExclusive != null && compare(v.value, maxExclusive.value) != -1)) {
            // For minInclusive, (c+3)%3 is 2 both for c = -1 (less) and c = 2 (unordered). Every
            // bound failure is reported under the same constraint name.
            throw invalid(s, "is out of range", "cvc-minInclusive-valid");
        }

        if (totalDigits >= 0 || fractionDigits >= 0) {
            // Stripping zeros first makes 123.450 count as 123.45: precision 5, scale 2, so 5
            // total and 2 fraction digits. 1200 becomes 1.2E+3 (precision 2, scale -2), giving 2 +
            // 2 + 0 = 4 total digits.
            BigDecimal d = ((BigDecimal) v.value).stripTrailingZeros();
            int scale = Math.max(d.scale(), 0);
            if ((totalDigits >= 0 && d.precision() - d.scale() + scale > totalDigits) ||
                (fractionDigits >= 0 && scale > fractionDigits)) {
                throw invalid(s, "has too many digits", "cvc-totalDigits-valid");
            }
        }
        return v;
    }

    /**
     * Returns -1, 0, 1 when a is less than, equal to, greater than b; 2 when they are not
     * ordered.
     */
    static int compare(Object a, Object b)
    {
        if (a instanceof XMLGregorianCalendar && b instanceof XMLGregorianCalendar) {
            // XMLGregorianCalendar and Duration compare with the DatatypeConstants codes -1, 0, 1
            // and 2 for indeterminate, which match this method's contract.
            return ((XMLGregorianCalendar) a).compare((XMLGregorianCalendar) b);
        }
        if (a instanceof Duration && b instanceof Duration) {
            return ((Duration) a).compare((Duration) b);
        }
        // Classes must match exactly, so a Float against a BigDecimal gives 2; signum maps
        // compareTo's magnitude to -1, 0 or 1.
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return Integer.signum(((Comparable) a).compareTo(b));
        }
        return 2;
    }

    private String builtinName()
    {
        // Climbs to the nearest named ancestor, so a restriction of NCName reports "NCName".
        return name != null ? name : base.builtinName();
    }

    static InvalidDataException invalid(String s, String reason, String constraint)
    {
        return new InvalidDataException("'" + s + "' " + reason, constraint);
    }

    Value parse(String s, PrefixToNamespace context) throws InvalidDataException
    {
        // Kinds that store no other value, such as string and anyURI, keep the lexical text as
        // their value.
        Object value = s;
        try {
            switch (kind) {
            case 1:
                // "1" and "0" are accepted alongside the words; "1" and "true" give true.
                if (!s.matches("true|false|1|0")) {
                    throw invalid(s, "is not a boolean", "cvc-datatype-valid");
                }
                value = Boolean.valueOf(s.equals("true") || s.equals("1"));
                break;
            case DECIMAL:
                // Accepts "5." and ".5" but not a lone "." or an exponent.
                if (!s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
                    throw invalid(s, "is not a decimal", "cvc-datatype-valid");
                }
                value = new BigDecimal(s);
                break;
            case FLOAT:
            case DOUBLE:
                if (!s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([Ee][+-]?[0-9]+)?|-?INF|NaN")) {
                    throw invalid(s, "is not a " + PRIMITIVES[kind], "cvc-datatype-valid");
                }
                // Java parses "Infinity", not "INF", so "-INF" becomes "-Infinity" before parsing.
                double d = Double.parseDouble(s.replace("INF", "Infinity"));
                value = (kind == FLOAT) ? (Object) Float.valueOf((float) d) : Double.valueOf(d);
                break;
            case DURATION:
                // A malformed duration raises IllegalArgumentException, which the catch below
                // reports.
                value = factory().newDuration(s);
                break;
            case HEX_BINARY:
                value = Base16.decode(s);
                break;
            case BASE64_BINARY:
                value = Base64.decode(s);
                break;
            case ANY_URI:
                // The URI is built only to validate the text; spaces are escaped first because the
                // URI constructor rejects them.
                new URI(s.replace(" ", "%20"));
                break;
            case QNAME:
            case NOTATION:
                value = Name.parse(s, false, context);
                if (value == null) {
                    throw invalid(s, "is not a QName with a declared prefix", "cvc-QName");
                }
                break;
            default:
                // Kinds 6 to 13 are the date and time types; they return their DateTimeValue
                // directly instead of wrapping the string.
                if (kind >= DATE_TIME && kind < HEX_BINARY) {
                    return DateTimeValue.parse(s, kind);
                }
            }
        } catch (IllegalArgumentException | java.net.URISyntaxException e) {
            // Errors from the number, URI and duration parsers become a datatype error naming the
            // primitive.
            throw invalid(s, "is not a valid " + PRIMITIVES[kind], "cvc-datatype-valid");
        }
        return new Value(s, value);
    }

    static DatatypeFactory factory()
    {
        try {
            // A new factory is made on each call; a configuration failure becomes an unchecked
            // exception.
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
