/*
 * Wraps the W3C XML Schema datatype library of com.thaiopensource so that each datatype a RELAX NG
 * schema builds from it also carries an editor DataType. The returned library's builders feed each
 * facet both to the wrapped builder and to a Restriction of the built-in DataType of the same
 * name, and createDatatype pairs the two results in a DatatypeImpl. The static getDataType and
 * getData later recover that DataType and turn pattern values into Data, relying on ValueImpl
 * keeping the original text of each value.
 */
package com.obdelio.xmledit.rng.datatype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.InvalidTypeException;
import com.obdelio.xmledit.xsd.datatype.Restriction;
import com.obdelio.xmledit.xsd.datatype.StringType;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;

/**
 * The W3C XML Schema datatype library of RELAX NG schemas. Validation is done by the datatypes
 * of Jing; each of them is paired with the {@link DataType} of the same name, which the
 * document type uses for editing.
 */
public class LibraryFactoryImpl implements DatatypeLibraryFactory
{
    private static final String XSD_DATATYPES =
        "http://www.w3.org/2001/XMLSchema-datatypes";

    private DatatypeLibraryFactory factory =
        new com.thaiopensource.datatype.xsd.DatatypeLibraryFactoryImpl();

    /**
     * Returns null for a library other than W3C XML Schema.
     */
    public DatatypeLibrary createDatatypeLibrary(String uri)
    {
        // Any other URI, null included, gives null, since the comparison is made on the constant.
        if (!XSD_DATATYPES.equals(uri)) {
            return null;
        }

        final DatatypeLibrary library = factory.createDatatypeLibrary(uri);

        return new DatatypeLibrary() {
            public DatatypeBuilder createDatatypeBuilder(final String name)
                throws DatatypeException
            {
                final DatatypeBuilder builder = library.createDatatypeBuilder(name);
                // base is null for a name without a built-in DataType; then no restriction is kept
                // and createDatatype falls back to StringType.BASE.
                final DataType base = DataType.builtin(name);
                final Restriction restriction =
                    (base == null) ? null : new Restriction(base);

                return new DatatypeBuilder() {
                    // Set once the restriction has accepted at least one facet, so derive is only
                    // attempted when a facet was applied.
                    private boolean restricted;

                    /**
                     * A parameter which Jing accepts but the DataType does not is ignored by
                     * the DataType.
                     */
                    public void addParameter(String param, String value,
                                             final ValidationContext context)
                        throws DatatypeException
                    {
                        // The wrapped builder goes first, so a parameter it rejects throws
                        // DatatypeException before the restriction sees it.
                        builder.addParameter(param, value, context);

                        // Adapts the validation context to the PrefixToNamespace that setFacet
                        // expects; an unbound prefix maps to null.
                        PrefixToNamespace prefixes = new PrefixToNamespace() {
                            public Namespace prefixToNamespace(String prefix) {
                                String uri = context.resolveNamespacePrefix(prefix);
                                return (uri == null) ? null : Namespace.get(uri);
                            }
                        };

                        if (restriction != null) {
                            try {
                                // A facet the DataType rejects with InvalidTypeException is
                                // dropped, leaving the DataType less restricted than the
                                // validating datatype.
                                restriction.setFacet(param, value, prefixes);
                                restricted = true;
                            } catch (InvalidTypeException ignored) {}
                        }
                    }

                    public Datatype createDatatype()
                        throws DatatypeException
                    {
                        DataType dataType = (base == null) ? StringType.BASE : base;
                        if (restricted) {
                            try {
                                // If derive fails, the unrestricted base is kept; the wrapped
                                // datatype still applies every facet when validating.
                                dataType = restriction.derive();
                            } catch (InvalidTypeException ignored) {}
                        }
                        return new DatatypeImpl(builder.createDatatype(), dataType);
                    }
                };
            }

            public Datatype createDatatype(String name)
                throws DatatypeException
            {
                // With no parameters, restricted stays false, so the DataType is the plain
                // built-in one.
                return createDatatypeBuilder(name).createDatatype();
            }
        };
    }

    /**
     * Returns the DataType of a datatype of a schema: a datatype of this library or one of the
     * RELAX NG built-in datatypes, string and token.
     */
    public static DataType getDataType(Datatype datatype)
    {
        if (datatype instanceof DatatypeImpl) {
            return ((DatatypeImpl) datatype).dataType;
        }

        // Datatypes not made by this library are the RELAX NG built-ins; a class name ending in
        // TokenDatatype selects token, any other selects string.
        return DataType.builtin(datatype.getClass().getName().endsWith(
                                    "TokenDatatype") ? "token" : "string");
    }

    /**
     * Converts a value created by datatype (the value of a value pattern) to a Data of the
     * DataType of datatype.
     *
     * @return null if the DataType does not accept the value without its context.
     */
    public static Data getData(Datatype datatype, Object value)
    {
        // A ValueImpl supplies the text it was created from; other values are converted with
        // toString.
        String text = (value instanceof ValueImpl) ?
            ((ValueImpl) value).text : value.toString();

        try {
            // No prefix resolver is passed, so a value whose parsing needs its namespace context
            // can fail here, which gives null.
            return getDataType(datatype).parseData(
                text, null, UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------

    private static final class ValueImpl
    {
        /**
         * value is what the wrapped datatype created and is used for comparison and hashing; text
         * is the exact lexical form given to createValue.
         */
        public Object value;
        public String text;

        public ValueImpl(Object value, String text)
        {
            this.value = value;
            this.text = text;
        }
    }

    /**
     * A Jing datatype, with values which also keep their text.
     */
    private static final class DatatypeImpl implements Datatype
    {
        private Datatype datatype;
        public DataType dataType;

        public DatatypeImpl(Datatype datatype, DataType dataType)
        {
            this.datatype = datatype;
            this.dataType = dataType;
        }

        public boolean isValid(String text, ValidationContext context)
        {
            return datatype.isValid(text, context);
        }

        public void checkValid(String text, ValidationContext context)
            throws DatatypeException
        {
            datatype.checkValid(text, context);
        }

        public DatatypeStreamingValidator createStreamingValidator(
            ValidationContext context)
        {
            return datatype.createStreamingValidator(context);
        }

        public Object createValue(String text, ValidationContext context)
        {
            Object value = datatype.createValue(text, context);
            // A null from the wrapped datatype means invalid text and is returned as null rather
            // than wrapped.
            return (value == null) ? null : new ValueImpl(value, text);
        }

        public boolean sameValue(Object value1, Object value2)
        {
            // Both arguments must come from createValue of a DatatypeImpl or the casts throw
            // ClassCastException; comparing wrapped values lets texts such as 01 and 1 match for a
            // numeric type.
            return datatype.sameValue(((ValueImpl) value1).value,
                                      ((ValueImpl) value2).value);
        }

        public int valueHashCode(Object value)
        {
            // Hashes the wrapped value, consistent with sameValue.
            return datatype.valueHashCode(((ValueImpl) value).value);
        }

        public int getIdType()
        {
            return datatype.getIdType();
        }

        public boolean isContextDependent()
        {
            return datatype.isContextDependent();
        }
    }
}
