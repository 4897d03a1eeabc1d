package com.obdelio.xmledit.version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * @exclude
 */
public final class EvaluationKey {
    public final String productCode;
    public final String productName;
    public final String firstName;
    public final String lastName;
    public final String position;
    public final String company;
    public final String address;
    public final String country;
    public final String phone;
    public final String email;
    public final Date issued;
    public final Date expires;

    /**
     * Parsing and toString both use this format in GMT, so a parsed date formats back to the
     * signed text. The instance is public, static and shared.
     */
    public static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Reads the key as a Java properties file; load(Properties, String) does the checks.
     */
    public static final EvaluationKey load(File file, String productCode)
        throws IOException, IllegalArgumentException {

        Properties properties = new Properties();

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            properties.load(in);
        } finally {
            in.close();
        }

        return load(properties, productCode);
    }

    public static final EvaluationKey load(URL url, String productCode)
        throws IOException, IllegalArgumentException {

        Properties properties = new Properties();

        BufferedInputStream in = new BufferedInputStream(url.openStream());
        try {
            properties.load(in);
        } finally {
            in.close();
        }

        return load(properties, productCode);
    }

    /**
     * Every field must be present and non-empty, and the signature must match the text built by
     * toString. A bad key throws IllegalArgumentException; null is never returned.
     */
    public static final EvaluationKey load(Properties properties,
                                           String productCode)
        throws IllegalArgumentException {

        String _productCode = getField(properties, "EvaluationKey.productCode");
        // A null productCode accepts a key for any product.
        if (productCode != null && !productCode.equals(_productCode)) {
            throw new IllegalArgumentException("expected a key for product '" +
                                               productCode + "', found a key for product '" +
                                               _productCode + "'");
        }

        String productName = getField(properties, "EvaluationKey.productName");
        String firstName = getField(properties, "EvaluationKey.firstName");
        String lastName = getField(properties, "EvaluationKey.lastName");
        String position = getField(properties, "EvaluationKey.position");
        String company = getField(properties, "EvaluationKey.company");
        String address = getField(properties, "EvaluationKey.address");
        String country = getField(properties, "EvaluationKey.country");
        String phone = getField(properties, "EvaluationKey.phone");
        String email = getField(properties, "EvaluationKey.email");
        Date issued = getDateField(properties, "EvaluationKey.issued");
        Date expires = getDateField(properties, "EvaluationKey.expires");
        // The signature is stored as hex digits; see decodeHexBinary.
        byte[] signature = getBinaryField(properties, "EvaluationKey.signature");

        EvaluationKey key = new EvaluationKey(_productCode, productName,
                                              firstName, lastName, position,
                                              company, address, country,
                                              phone, email, issued, expires);

        // Check signature.
        boolean ok = false;
        try {
            // Failures inside Verify, such as an unusable public key or algorithm, are also turned
            // into IllegalArgumentException, so callers handle one exception type for a bad key.
            ok = Verify.verify(key.toString().getBytes("UTF-8"), signature);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot verify evaluation key: " +
                                               e);
        }
        if (!ok) {
            throw new IllegalArgumentException("evaluation key has been altered");
        }

        return key;
    }

    /**
     * Empty values are rejected like missing ones, so no field of a loaded key is null or empty.
     */
    private static String getField(Properties properties, String name)
        throws IllegalArgumentException {

        String strValue = properties.getProperty(name);
        if (strValue == null || strValue.length() == 0) {
            throw new IllegalArgumentException("missing or empty property '" +
                                               name + "'");
        }
        return strValue;
    }

    private static Date getDateField(Properties properties, String name)
        throws IllegalArgumentException {

        String strValue = getField(properties, name);

        Date value = null;
        try {
            // Dates must be in UTC as yyyy-MM-ddTHH:mm:ss followed by a literal Z.
            value = dateFormat.parse(strValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException("'" + strValue + "'" +
                                               ", invalid date value for property '" +
                                               name + "'");
        }

        return value;
    }

    private static byte[] getBinaryField(Properties properties, String name)
        throws IllegalArgumentException {

        String strValue = getField(properties, name);

        byte[] value = null;
        try {
            value = decodeHexBinary(strValue);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("'" + strValue + "'" +
                                               ", invalid binary value for property '" +
                                               name + "'");
        }

        return value;
    }

    //-----------------------------------------------------------------------

    // Value of each hex digit, indexed by (char - '0'); -1 for non-digits.
    private final static int[] fromHex = {
        0, // 0
        1, // 1
        2, // 2
        3, // 3
        4, // 4
        5, // 5
        6, // 6
        7, // 7
        8, // 8
        9, // 9
        -1, // :
        -1, // ;
        -1, // <
        -1, // =
        -1, // >
        -1, // ?
        -1, // @
        10, // A
        11, // B
        12, // C
        13, // D
        14, // E
        15, // F
        -1, // G
        -1, // H
        -1, // I
        -1, // J
        -1, // K
        -1, // L
        -1, // M
        -1, // N
        -1, // O
        -1, // P
        -1, // Q
        -1, // R
        -1, // S
        -1, // T
        -1, // U
        -1, // V
        -1, // W
        -1, // X
        -1, // Y
        -1, // Z
        -1, // [
        -1, // \
        -1, // ]
        -1, // ^
        -1, // _
        -1, // `
        10, // a
        11, // b
        12, // c
        13, // d
        14, // e
        15, // f
    };

    /**
     * Two hex digits per byte, high digit first, either case. For example "0aFF" gives {0x0A,
     * (byte) 0xFF}. An odd length or any other character throws.
     */
    private static byte[] decodeHexBinary(String s)
        throws IllegalArgumentException {

        int slen = s.length();
        if (slen%2 != 0) {
            throw new IllegalArgumentException();
        }

        byte[] out = new byte[slen/2];

        for (int i = 0, j = 0; i < slen; i += 2, j++) {
            char c1 = s.charAt(i);
            char c2 = s.charAt(i + 1);

            int f = 0;

            // The range check keeps c1 - '0' within 0..54, the bounds of fromHex.
            if ('0' <= c1 && c1 <= 'f') {
                f = fromHex[c1 - '0'];
            } else {
                throw new IllegalArgumentException();
            }

            if (f == -1) {
                throw new IllegalArgumentException();
            } else {
                f <<= 4;
            }

            if ('0' <= c2 && c2 <= 'f') {
                // An invalid second digit ORs in -1, which leaves f at -1 for the next check to
                // catch.
                f |= fromHex[c2 - '0'];
            } else {
                throw new IllegalArgumentException();
            }

            if (f == -1) {
                throw new IllegalArgumentException();
            } else {
                // f is at most 0xFF here. Values of 0x80 and above become negative bytes.
                out[j] = (byte) (f&0xFF);
            }
        }

        return out;
    }

    //-----------------------------------------------------------------------

    public EvaluationKey(String productCode,
                         String productName,
                         String firstName,
                         String lastName,
                         String position,
                         String company,
                         String address,
                         String country,
                         String phone,
                         String email,
                         Date issued,
                         Date expires) {

        this.productCode = productCode;
        this.productName = productName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.position = position;
        this.company = company;
        this.address = address;
        this.country = country;
        this.phone = phone;
        this.email = email;
        this.issued = issued;
        this.expires = expires;
    }

    /**
     * A key stays valid up to and including its exact expiry millisecond.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expires.getTime();
    }

    /**
     * Every line, including the last, ends with '\n'. Changing any label, separator or date format
     * makes existing keys fail verification.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        // The signature is checked against this text, so the order of the
        // fields must match the order used when the key was signed.

        buf.append("productCode=");
        buf.append(productCode);
        buf.append('\n');

        buf.append("productName=");
        buf.append(productName);
        buf.append('\n');

        buf.append("firstName=");
        buf.append(firstName);
        buf.append('\n');

        buf.append("lastName=");
        buf.append(lastName);
        buf.append('\n');

        buf.append("position=");
        buf.append(position);
        buf.append('\n');

        buf.append("company=");
        buf.append(company);
        buf.append('\n');

        buf.append("address=");
        buf.append(address);
        buf.append('\n');

        buf.append("country=");
        buf.append(country);
        buf.append('\n');

        buf.append("phone=");
        buf.append(phone);
        buf.append('\n');

        buf.append("email=");
        buf.append(email);
        buf.append('\n');

        buf.append("issued=");
        buf.append(dateFormat.format(issued));
        buf.append('\n');

        buf.append("expires=");
        buf.append(dateFormat.format(expires));
        buf.append('\n');

        return buf.toString();
    }
}
