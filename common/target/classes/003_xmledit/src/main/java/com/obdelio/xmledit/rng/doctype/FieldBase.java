package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.InvalidTypeException;
import com.obdelio.xmledit.xsd.datatype.ListType;
import com.obdelio.xmledit.xsd.datatype.Restriction;
import com.obdelio.xmledit.xsd.datatype.Value;

/*package*/
abstract class FieldBase extends Pattern implements Field
{
    public NameClassBase nameClass;
    public Pattern pattern;
    
    public Builder builder;

    public DataType dataType;

    // Set only when dataType is derived from a single allowed value.
    public Data fixedValue;

    protected FieldBase(NameClassBase nameClass, Pattern pattern,
                        Builder builder)
    {
        initialize(nameClass, pattern, builder);
    }
    
    /**
     * Leaves every field unset; initialize must be called before use.
     */
    protected FieldBase()
    {
    }
    
    protected void initialize(NameClassBase nameClass, Pattern pattern,
                              Builder builder)
    {
        // A field always consumes an attribute or an element, so it never matches empty content.
        this.nullable = false;
        
        this.nameClass = nameClass;
        this.pattern = pattern;
        this.builder = builder;
    }
    
    protected abstract void prepare();
    
    /**
     * Derives a simple datatype from the content pattern and falls back to ComplexDataType. With
     * no data pattern, it returns early and leaves dataType and fixedValue as they were.
     */
    protected void initDataType()
    {
        Pattern dataPattern = pattern.findDataPattern();

        if (dataPattern == null) {
            return;
        }

        dataType = null;
        fixedValue = null;

        int lengthMin;
        int lengthMax;

        Pattern p = dataPattern;

        // A list's occurrence becomes length bounds. For example, one-or-more gives lengthMin 1
        // and lengthMax Integer.MAX_VALUE.
        if (p instanceof ListPattern) {
            Occurrence occurrence = Occurrence.which(((ListPattern)p).pattern);

            p = occurrence.pattern;
            
            switch (occurrence.occurrence) {
            case 1: // optional
                lengthMin = 0;
                lengthMax = 1;
                break;
            case 2: // zero or more
                lengthMin = 0;
                lengthMax = Integer.MAX_VALUE;
                break;
            case 3: // one or more
                lengthMin = 1;
                lengthMax = Integer.MAX_VALUE;
                break;
            default:
                lengthMin = 1;
                lengthMax = 1;
                break;
            }
        } else {
            lengthMin = 1;
            lengthMax = 1;
        }

        if (p instanceof DataPattern) {
            dataType = ((DataPattern) p).dataType;
        } else if (p instanceof ValuePattern) {
            ValuePattern vp = (ValuePattern) p;

            Restriction restriction =
                new Restriction((com.obdelio.xmledit.xsd.datatype.DataType) vp.dataType);
            // A single value becomes a one-value enumeration. fixedValue is set only when that
            // derivation succeeds.
            try {
                restriction.setEnumeration(
                    new Value[] { (Value) vp.value });

                dataType = restriction.derive();
            } catch (InvalidTypeException e) {
                // Ignored.
            }

            if (dataType != null) {
                fixedValue = vp.value;
            }
        }
        else if (p instanceof ChoicePattern) {
            // Are all choices ValuePatterns of the same data type?
            PatternList choices = new PatternList();
            ((ChoicePattern) p).getChoices(choices);

            DataType dt = null;

            // Every choice must be a ValuePattern with a data type equal to the first one.
            // Otherwise dt ends null and no enumeration is derived. An empty choice list also
            // leaves dt null.
            for (int i = 0; i < choices.size; ++i) {
                if (!(choices.list[i] instanceof ValuePattern)) {
                    dt = null;
                    break;
                } else {
                    ValuePattern vp = (ValuePattern) choices.list[i];

                    if (dt == null) {
                        dt = vp.dataType;
                    } else if (!vp.dataType.equals(dt)) {
                        dt = null;
                        break;
                    }

                }
            }

            if (dt != null) {
                Value[] values = new Value[choices.size];

                for (int i = 0; i < choices.size; ++i) {
                    values[i] = (Value) ((ValuePattern) choices.list[i]).value;
                }

                Restriction restriction =
                    new Restriction((com.obdelio.xmledit.xsd.datatype.DataType) dt);
                try {
                    restriction.setEnumeration(values);

                    dataType = restriction.derive();
                } catch (InvalidTypeException e) {
                    // Ignored.
                }
            }
        }

        // Bounds other than exactly 1..1 turn the type into a list. fixedValue is cleared because
        // a list value is not the single value. For example, an optional list (0..1) becomes a
        // ListType with maxLength 1 and no minLength.
        if (dataType != null && (lengthMin != 1 || lengthMax != 1)) {
            fixedValue = null;

            dataType = new ListType(
                            (com.obdelio.xmledit.xsd.datatype.DataType) dataType);
            
            // Zero-or-more (0..MAX_VALUE) needs no length restriction.
            if (lengthMin != 0 || lengthMax != Integer.MAX_VALUE) {
                Restriction restriction =
                    new Restriction((com.obdelio.xmledit.xsd.datatype.DataType) dataType);
                try {
                    if (lengthMin != 0) {
                        restriction.setMinLength(lengthMin, false);
                    }
                    if (lengthMax != Integer.MAX_VALUE) {
                        restriction.setMaxLength(lengthMax, false);
                    }

                    dataType = restriction.derive();
                } catch (InvalidTypeException e) {
                    // Ignored.
                }
            }
        }

        // Reached when no simple type could be derived, including after an ignored
        // InvalidTypeException.
        if (dataType == null) {
            dataType = new ComplexDataType(pattern, builder);
        }
    }

    //
    // Field Interface
    //

    public Name getFieldName()
    {
        // Exactly one of getFieldName and getFieldNameClass returns non-null, depending on whether
        // the name class is a single name.
        return (nameClass instanceof SingleNameClass) ?
            ((SingleNameClass)nameClass).name : null;
    }
    
    public NameClass getFieldNameClass()
    {
        return (nameClass instanceof SingleNameClass) ?
            null : nameClass;
    }
    
    public String getFieldLabel(boolean includePrefix,
                                NamespaceToPrefixes namespaceToPrefixes)
    {
        if (nameClass instanceof SingleNameClass) {
            return ((SingleNameClass) nameClass).name.
                        format(includePrefix, namespaceToPrefixes); 
        } else {
            StringBuffer sb = new StringBuffer();
            nameClass.toLabel(includePrefix, namespaceToPrefixes, sb);
            // The label built by the name class is collapsed to single spaces.
            return XMLUtil.collapseWhiteSpace(sb.toString());
        }
    }    
}
