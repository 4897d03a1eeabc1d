// Stand-in for ElementType of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class ElementType
{
    private int contentType = -1;
    private String contentSpec;
    private final LinkedHashMap<String, AttributeDefinition> attributes = new LinkedHashMap<>();

    ElementType() {}

    /** 0 ANY, 1 mixed, 2 EMPTY, 3 element content, -1 undeclared (ATTLIST only). */
    public int getContentType() { return contentType; }

    /** "EMPTY", "ANY" or the model, e.g. "(#PCDATA|a)*" or "(a,(b|c)*)". */
    public String getContentSpec() { return contentSpec; }

    public Enumeration<String> attributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    public AttributeDefinition getAttributeDefinition(String name) { return attributes.get(name); }

    boolean setContentSpec(String model)
    {
        if (contentSpec != null) {
            return false;
        }
        contentSpec = model;
        contentType = model.equals("ANY") ? 0 : model.startsWith("(#PCDATA") ? 1
            : model.equals("EMPTY") ? 2 : 3;
        return true;
    }

    boolean addAttribute(String name, AttributeDefinition def)
    {
        return attributes.putIfAbsent(name, def) == null;
    }
}
