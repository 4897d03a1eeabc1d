// Stand-in for AttributeDefinition of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class AttributeDefinition
{
    private static final List<String> TYPES = List.of("CDATA", "ID", "IDREF", "IDREFS", "ENTITY",
                                                      "ENTITIES", "NMTOKEN", "NMTOKENS");
    private final int type;
    private final boolean required;
    private final String defaultValue;
    private ArrayList<String> allowedValues;

    AttributeDefinition(String type, String mode, String value)
    {
        int open = type.indexOf('(');

        if (open < 0) {
            this.type = TYPES.indexOf(type);
        } else {
            this.type = (open == 0) ? 8 : 9;
            allowedValues = new ArrayList<>();
            for (String v : type.substring(open + 1, type.lastIndexOf(')')).split("\\|")) {
                allowedValues.add(v);
            }
        }
        required = "#REQUIRED".equals(mode) || "#FIXED".equals(mode);
        defaultValue = value;
    }

    /**
     * 0 CDATA, 1 ID, 2 IDREF, 3 IDREFS, 4 ENTITY, 5 ENTITIES, 6 NMTOKEN, 7 NMTOKENS,
     * 8 enumeration, 9 NOTATION.
     */
    public int getType() { return type; }

    /** True for #REQUIRED, and for #FIXED (which has a default value). */
    public boolean isRequired() { return required; }

    public String getDefaultValue() { return defaultValue; }

    /** The default value as it may be written back in a declaration. */
    public String getDefaultUnnormalizedValue()
    {
        return (defaultValue == null) ? null
            : defaultValue.replace("&", "&amp;").replace("<", "&lt;");
    }

    /** The values of an enumeration or NOTATION type, else null. */
    public Enumeration<String> allowedValues()
    {
        return (allowedValues == null) ? null : Collections.enumeration(allowedValues);
    }
}
