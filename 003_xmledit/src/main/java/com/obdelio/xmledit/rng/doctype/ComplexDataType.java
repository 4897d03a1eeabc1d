package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * The data type of a field whose data content is not a single simple type: a choice of data
 * types, a list of several data types, etc. Text is valid when the content pattern (attributes
 * replaced by empty) matches it; its value is the text itself.
 */
final class ComplexDataType implements DataType
{
    private Pattern pattern;
    private Builder builder;

    public ComplexDataType(Pattern pattern, Builder builder)
    {
        this.pattern = withoutAttributeFields(pattern, builder);
        this.builder = builder;
    }

    /**
     * Returns pattern with its attribute fields replaced by empty.
     */
    static Pattern withoutAttributeFields(Pattern pattern, Builder builder)
    {
        if (pattern instanceof AttributeField) {
            return EmptyPattern.INSTANCE;
        } else if (pattern instanceof OneOrMorePattern) {
            return builder.makeOneOrMore(
                withoutAttributeFields(((OneOrMorePattern) pattern).pattern, builder));
        } else if (pattern instanceof BinaryPattern) {
            Pattern p1 = withoutAttributeFields(((BinaryPattern) pattern).pattern1, builder);
            Pattern p2 = withoutAttributeFields(((BinaryPattern) pattern).pattern2, builder);
            return (pattern instanceof ChoicePattern) ? builder.makeChoice(p1, p2) :
                (pattern instanceof GroupPattern) ? builder.makeGroup(p1, p2) :
                builder.makeInterleave(p1, p2);
        }

        return pattern;
    }

    public Data parseData(String text, PrefixToNamespace prefixToNamespace,
                          UnparsedEntities unparsedEntities)
        throws DataFormatException
    {
        if (!pattern.textDeriv(text, prefixToNamespace, unparsedEntities,
                               builder).nullable) {
            throw new DataFormatException("'" + text + "' is not a valid " +
                                          getDataTypeLabel(null));
        }

        return new TextData(text);
    }

    /**
     * Each data pattern normalizes its own text, so text is left as is.
     */
    public String normalizeWhiteSpace(String text)
    {
        return text;
    }

    public Data[] getEnumeratedValues()
    {
        return null;
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        StringBuffer buffer = new StringBuffer();
        pattern.toString(-1, namespaceToPrefixes, buffer);
        return buffer.toString();
    }

    private static final class TextData implements Data
    {
        private String text;

        public TextData(String text)
        {
            this.text = text;
        }

        public String formatData(NamespaceToPrefixes namespaceToPrefixes)
        {
            return text;
        }

        public boolean equals(Object other)
        {
            return (other instanceof TextData &&
                    ((TextData) other).text.equals(text));
        }

        public int hashCode()
        {
            return text.hashCode();
        }
    }
}
