package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.datatype.DataType;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * A complex type definition.
 */
public class ComplexType extends Type
{
    public static final int CONTENT_EMPTY = 0;
    public static final int CONTENT_SIMPLE = 1;
    public static final int CONTENT_ELEMENT_ONLY = 2;
    public static final int CONTENT_MIXED = 3;

    /**
     * xs:anyType: any attributes, any content.
     */
    public static final Type ANY;

    static {
        ComplexType any = new ComplexType(Name.get(Namespace.XSD, "anyType"), null, 2);
        Wildcard all = new Wildcard(new Namespace[0], true, Wildcard.LAX, 0, Integer.MAX_VALUE);
        any.setContent(CONTENT_MIXED, all, new Hashtable(), null);
        any.attributeWildcard = all;
        ANY = any;
    }

    int contentType;
    Particle particle;
    /** The element declarations of the particle, by name; a null type means the global one. */
    Hashtable elementDeclarations = new Hashtable();
    LinkedHashMap attributeDeclarations = new LinkedHashMap();
    Wildcard attributeWildcard;
    boolean abstract_;
    int block;

    public ComplexType(Name name, Type base, int derivation)
    {
        super(name, base, derivation, null);
    }

    /**
     * @param dataType the type of simple content, null for other content types.
     */
    public void setContent(int contentType, Particle particle, Hashtable elementDeclarations,
                           DataType dataType)
    {
        this.contentType = contentType;
        this.particle = particle;
        this.elementDeclarations = elementDeclarations;
        this.dataType = dataType;
    }

    public void setAttributes(LinkedHashMap declarations, Wildcard wildcard)
    {
        attributeDeclarations = declarations;
        attributeWildcard = wildcard;
    }

    public void setAbstract(boolean abstract_, int block)
    {
        this.abstract_ = abstract_;
        this.block = block;
    }

    /**
     * One of the CONTENT_* constants.
     */
    public int getContentType()
    {
        return contentType;
    }

    /**
     * Null for empty or simple content.
     */
    public Particle getParticle()
    {
        return particle;
    }

    /**
     * The element declarations of the particle by name; a declaration without type stands for
     * the global one.
     */
    public Hashtable getElementDeclarations()
    {
        return elementDeclarations;
    }

    public ElementDeclaration getElementDeclaration(Name name)
    {
        return (ElementDeclaration) elementDeclarations.get(name);
    }

    public Enumeration getAttributeDeclarations()
    {
        return Collections.enumeration(attributeDeclarations.values());
    }

    public AttributeDeclaration getAttributeDeclaration(Name name)
    {
        return (AttributeDeclaration) attributeDeclarations.get(name);
    }

    public Wildcard getAttributeWildcard()
    {
        return attributeWildcard;
    }

    public boolean isAbstract()
    {
        return abstract_;
    }
}
