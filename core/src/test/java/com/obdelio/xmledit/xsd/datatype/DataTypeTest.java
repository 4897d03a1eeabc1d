/*
 * Checks XML Schema built-in data types: date and time parsing and formatting, binary encodings,
 * lexical spaces, QName resolution through a prefix map, and types derived by restriction, list
 * and union. valid counts a string as accepted when valueOf throws no InvalidDataException. check
 * asserts one accepted and one rejected form for a builtin type.
 */
package com.obdelio.xmledit.xsd.datatype;

import static org.junit.Assert.*;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;

public class DataTypeTest {
    static boolean valid(DataType t, String s) {
        try {
            // A null prefix map is passed, so the QName test supplies its own PreferredPrefix.
            t.valueOf(s, null);
            return true;
        } catch (InvalidDataException e) {
            return false;
        }
    }

    static void check(String type, String valid, String invalid) {
        assertTrue(type + " " + valid, valid(DataType.builtin(type), valid));
        assertFalse(type + " " + invalid, valid(DataType.builtin(type), invalid));
    }

    @Test
    public void parseAndFormatDateTimeValues() throws Exception {
        assertEquals("2024-02-29", DateValue.parseDate("2024-02-29").format());
        // Date.UTC takes the year minus 1900 and a zero-based month, so these arguments denote
        // 12:30 UTC, the instant that 13:30 at +01:00 names.
        assertEquals(Date.UTC(124, 2, 1, 12, 30, 0), DateTimeValue.parseDateTime("2024-03-01T13:30:00+01:00").toDate().getTime());
        // The extra 456 ms do not appear in the formatted values below.
        Date d = new Date(Date.UTC(71, 0, 31, 1, 2, 3) + 456);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        assertEquals("1971-01-31T01:02:03Z", DateTimeValue.fromDate(d, false, utc).format());
        assertEquals("1971-01-31", DateValue.fromDate(d, true, utc).format());
        assertEquals("01:02:03Z", TimeValue.fromDate(d, false, utc).format());
        // Each partial-date type keeps only its own fields of the same instant.
        assertEquals("1971 1971-01 --01 --01-31 ---31", GYearValue.fromDate(d, true, utc) + " " +
            GYearMonthValue.fromDate(d, true, utc) + " " + GMonthValue.fromDate(d, true, utc) + " " +
            GMonthDayValue.fromDate(d, true, utc) + " " + GDayValue.fromDate(d, true, utc));
        assertEquals("---05", GDayValue.parseGDay("---05").toString());
        // A one-digit month and a date with a time part are both rejected, with the constraint
        // cvc-datatype-valid.
        for (String s : new String[] { "2024-1-01", "2024-01-01T00:00:00" }) {
            try {
                DateValue.parseDate(s);
                fail(s);
            } catch (InvalidDataException e) {
                assertEquals("cvc-datatype-valid", e.getConstraint());
            }
        }
        // The hour cannot run past 24:00:00, and P1H lacks the T that must come before time parts.
        check("time", "23:59:59.5Z", "24:01:00");
        check("duration", "P1Y2MT3.5S", "P1H");
    }

    @Test
    public void binaryAndLexicalSpaces() throws Exception {
        // Decoding skips the newline and space inside the encoded text.
        assertArrayEquals("hello".getBytes(), Base64.decode("aGVs\n bG8="));
        assertEquals("aGVsbG8=", Base64.encode("hello".getBytes()));
        // Decoding accepts lowercase hex digits, and encoding writes uppercase.
        assertEquals("0AFF", Base16.encode(Base16.decode("0aff")));
        // An empty value is valid hexBinary, but an odd number of digits is not.
        check("hexBinary", "", "0aF");
        check("base64Binary", "AAEC", "A*==");
        // Padding is required. In aGVsbG9= the last character leaves nonzero unused bits, so it is
        // rejected.
        check("base64Binary", "aGVsbA==", "aGVsbA");
        check("base64Binary", "aGVsbG8=", "aGVsbG9=");
        // anyURI accepts a space but not the malformed escape %zz.
        check("anyURI", "http://a.b/c d#e", "%zz");
        check("ID", "a1", "1a");
        check("boolean", "0", "yes");
        check("decimal", "-.5", "1e3");
        check("double", "-INF", "inf");
        check("integer", "+012", "1.0");
        check("byte", "-128", "128");
        // IDREFS needs at least one token. The value is collapsed to a b and holds an array of two
        // values.
        assertFalse(valid(DataType.builtin("IDREFS"), "  "));
        Value v = DataType.builtin("IDREFS").valueOf(" a\n b ", null);
        assertEquals("a b", v.toString());
        assertEquals(2, ((Value[]) v.getValue()).length);
        // The base string type keeps white space as is, while token collapses it.
        assertEquals("  a b ", StringType.BASE.normalizeWhiteSpace("  a b "));
        assertEquals("a b", DataType.builtin("token").normalizeWhiteSpace(" a \t b "));
    }

    @Test
    public void qNamesUseThePrefixesInScope() throws Exception {
        // Parsing resolves prefix a to urn:a, and the unmapped prefix b is invalid. Formatting
        // uses whatever prefix the given map holds for that namespace, z here.
        PreferredPrefix prefixes = new PreferredPrefix();
        prefixes.add(Namespace.get("urn:a"), "a");
        Value v = DataType.builtin("QName").valueOf("a:x", prefixes);
        assertSame(Name.get(Namespace.get("urn:a"), "x"), v.getValue());
        assertFalse(valid(DataType.builtin("QName"), "b:x"));
        prefixes = new PreferredPrefix();
        prefixes.add(Namespace.get("urn:a"), "z");
        assertEquals("z:x", v.formatData(prefixes));
    }

    @Test
    public void restrictionKeepsTheClassAndChecksFacets() throws Exception {
        // The derived type keeps the IDType class. The enumeration check applies after " a " is
        // collapsed to a.
        Restriction r = new Restriction(IDType.BASE);
        r.setEnumeration(new Value[] { IDType.BASE.valueOf("a", null) });
        DataType id = r.derive();
        assertTrue(id instanceof IDType);
        assertTrue(valid(id, " a "));
        assertFalse(valid(id, "b"));

        r = new Restriction(DataType.builtin("decimal"));
        r.setFacet("minExclusive", "0", null);
        r.setFacet("maxInclusive", "100", null);
        r.setFacet("fractionDigits", "2", null);
        r.setFacet("enumeration", "1.5", null);
        r.setFacet("enumeration", "100.00", null);
        DataType price = r.derive();
        // 1.50 and 100 equal the enumerated 1.5 and 100.00 numerically. 2 is within range but
        // fails the enumeration.
        assertTrue(valid(price, "1.50") && valid(price, "100"));
        assertFalse(valid(price, "2"));
        // The enumerated values keep the lexical forms they were given.
        assertEquals("[1.5, 100.00]", Arrays.toString(price.getEnumeratedValues()));
        // A further restriction of price with maxExclusive 100 removes 100.
        r = new Restriction(price);
        r.setFacet("maxExclusive", "100", null);
        assertFalse(valid(r.derive(), "100"));

        // A value matching either pattern is accepted: x-1 matches the name pattern and 12 the
        // digit pattern. -x matches neither, and abcd exceeds maxLength 3.
        r = new Restriction(StringType.BASE);
        r.setFacet("pattern", "\\i\\c*", null);
        r.setFacet("pattern", "[0-9]+", null);
        r.setFacet("maxLength", "3", null);
        DataType s = r.derive();
        assertTrue(valid(s, "x-1") && valid(s, "12"));
        assertFalse(valid(s, "-x") || valid(s, "abcd"));
        // The anonymous derived type reports the label of its built-in base.
        assertEquals("xs:string", s.getDataTypeLabel(null));

        // On a list type, the length facets count items. An empty list (0 items) is rejected, as
        // is any invalid item.
        DataType dates = new ListType(DataType.builtin("date"));
        r = new Restriction(dates);
        r.setMinLength(1, false);
        r.setMaxLength(2, false);
        DataType two = r.derive();
        assertTrue(valid(two, "2024-01-01 2024-01-02"));
        assertFalse(valid(two, "") || valid(two, "2024-01-01 x"));

        // Each facet is refused for int. length does not apply to int, totalDigits cannot be
        // negative, and ( is not a valid pattern. int also refuses the whiteSpace value preserve.
        for (String[] bad : new String[][] { { "length", "2" }, { "totalDigits", "-1" },
                                             { "pattern", "(" }, { "whiteSpace", "preserve" } }) {
            try {
                new Restriction(DataType.builtin("int")).setFacet(bad[0], bad[1], null);
                fail(bad[0]);
            } catch (InvalidTypeException expected) {
            }
        }
        // keep is not a whiteSpace value, so even string refuses it.
        try {
            new Restriction(StringType.BASE).setFacet("whiteSpace", "keep", null);
            fail("whiteSpace keep");
        } catch (InvalidTypeException expected) {
        }
        // A union accepts a value valid for any member: 12 as int, and a single date as the list
        // type two.
        UnionType u = new UnionType(new DataType[] { DataType.builtin("int"), two });
        assertTrue(valid(u, "12") && valid(u, "2024-01-01"));
        assertFalse(valid(u, "x"));
    }
}
