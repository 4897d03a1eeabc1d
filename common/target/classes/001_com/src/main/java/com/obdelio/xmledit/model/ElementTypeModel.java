package com.obdelio.xmledit.model;

import java.util.Enumeration;

/**
 * <p>Defines the behavior of an element declaration (<code>&lt;!ELEMENT ...&gt;
 * </code> records in DTD's).</p>
 */
public interface ElementTypeModel
{
    /**
     * Defines the possible value of the <code>contentType</code> parameter
     * of {@link #getElementContentType()}.
     * <pre>
     * &lt;!ELEMENT foo EMPTY&gt;
     * </pre>
     */
    public static final int EMPTY = 0;
    
    /**
     * Defines the possible value of the <code>contentType</code> parameter
     * of {@link #getElementContentType()}.
     * <pre>
     * &lt;!ELEMENT foo ANY&gt;
     * </pre>
     */
    public static final int ANY = 1;

    /**
     * Defines the possible value of the <code>contentType</code> parameter
     * of {@link #getElementContentType()}.
     * <pre>
     * &lt;!ELEMENT foo (#PCDATA | bar | other)*&gt;
     * </pre>
     */
    public static final int MIXED = 2;

    /**
     * Defines the possible value of the <code>contentType</code> parameter
     * of {@link #getElementContentType()}.
     * <pre>
     * &lt;!ELEMENT foo (thing2?, (thing1, thing1)+, thing3*)&gt;
     * </pre>
     */
    public static final int ELEMENT = 3;

    /**
     * <p>Defines the possible value of the <code>contentType</code> parameter
     * of {@link #getElementContentType()} for undeclared element types.</p>
     */
    public static final int UNDECLARED = 4;

    /**
     * <p>Returns name of this element type.</p>
     * 
     * @return the name of this element type.
     */
    public String getElementTypeName();
    
    /**
     * <p>Returns the content type of this element type.</p>
     * 
     * @return one of the constants {@link #EMPTY}, {@link #ANY}, {@link #MIXED},
     *         {@link #ELEMENT} or {@link #UNDECLARED}.
     */
    public int getElementContentType();
    
    /**
     * <p>Returns the element types allowed in the mixed content of this
     * declaration.</p>
     * 
     * @return the element types allowed in the mixed content of this
     *         element type, or <code>null</code> if there are none.
     */
    public ElementTypeModel[] getMixedElementTypes();          
    
    /**
     * <p>Returns the content specification of this declaration.</p>
     * 
     * @return the children content specification of this element type, or
     *         <code>null</code> if there is no such content.
     */
    public ElementContentModel getElementContent();

    /**
     * <p>Returns the attribute definition corresponding to the given attribute
     * name.</p>
     * 
     * @param attrname the name of an attribute definition.
     * @return The attribute definition corresponding to <code>attrname</code>
     * or <code>null</code>.
     */
    public AttributeDefinitionModel getAttributeDefinition(String attrname);

    /**
     * <p>Returns the number of attribute definitions for this element.</p>
     * 
     * @return the number of attribute definitions for this element.
     */
    public int getAttributeDefinitionCount();
    
    /**
     * <p>Returns an enumeration of the attribute definitions for this element.</p>
     * 
     * @return an enumeration of the attribute definitions for this element.
     */
    public Enumeration getAttributeDefinitions();
}
