// Stand-in for DTD of the XP parser (com.jclark.xml.parse): the declarations read from a DOCTYPE.
package com.jclark.xml.parse;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTD
{
    // Entity kinds: 0 general, 1 parameter ("#DOCTYPE" is the external subset), 2 notation.
    private final List<Map<String, Entity>> entities =
        List.of(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    public Entity getEntity(byte kind, String name) { return entities.get(kind).get(name); }

    public Enumeration<String> entityNames(byte kind)
    {
        return Collections.enumeration(entities.get(kind).keySet());
    }

    public Enumeration<String> elementTypeNames()
    {
        return Collections.enumeration(elementTypes.keySet());
    }

    public ElementType getElementType(String name) { return elementTypes.get(name); }

    // The declare methods return false when an earlier declaration binds the name (it is kept).

    public boolean declareEntity(byte kind, String name, Entity entity)
    {
        return entities.get(kind).putIfAbsent(name, entity) == null;
    }

    /** model is a content spec as SAX's DeclHandler.elementDecl gives it. */
    public boolean declareElement(String name, String model)
    {
        return elementType(name).setContentSpec(model);
    }

    /** type, mode and value as SAX's DeclHandler.attributeDecl gives them. */
    public boolean declareAttribute(String elementName, String name, String type,
                                    String mode, String value)
    {
        return elementType(elementName).addAttribute(name,
                                                     new AttributeDefinition(type, mode, value));
    }

    private ElementType elementType(String name)
    {
        return elementTypes.computeIfAbsent(name, n -> new ElementType());
    }
}
