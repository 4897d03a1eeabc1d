package com.obdelio.xmledit.model;

/**
 * <p>An <code>AttributeDefinitionModel</code> describes an XML attribute
 * definition (an <code>&lt;!ATTLIST ...&gt;</code> declaration), usually
 * provided by an XML DTD (document type descriptor).</p>
 */

public interface AttributeDefinitionModel
{
    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>StringType</i> attribute type).</p>
     */
    public static final int CDATA = 0;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int ID = 1;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int IDREF = 2;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int IDREFS = 3;
    
    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int ENTITY = 4;
    
    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int ENTITIES = 5;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int NMTOKEN = 6;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (a <i>TokenizedType</i> attribute type).</p>
     */
    public static final int NMTOKENS = 7;

    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (an <i>EnumeratedType</i> attribute type).</p>
     */
    public static final int NOTATION = 8;
    
    /** 
     * <p>Defines the possible value of the <code>attributeType</code> parameter
     * of {@link #getAttributeType()} (an <i>EnumeratedType</i> attribute type).</p>
     */
    public static final int ENUMERATION = 9;

    /** 
     * <p>Defines the possible value of the <code>presence</code> parameter
     * of {@link #getAttributePresence()}.</p>
     */
    public static final int DEFAULTED = 0;

    /** 
     * <p>Defines the possible value of the <code>presence</code> parameter
     * of {@link #getAttributePresence()}.</p>
     */
    public static final int REQUIRED = 1;
    
    /** 
     * <p>Defines the possible value of the <code>presence</code> parameter
     * of {@link #getAttributePresence()}.</p>
     */
    public static final int IMPLIED = 2;

    /** 
     * <p>Defines the possible value of the <code>presence</code> parameter
     * of {@link #getAttributePresence()}.</p>
     */
    public static final int FIXED = 3;

    /**
     * <p>Returns the name (or name token) of the attribute.</p>
     * 
     * @return the name (or name token) of the attribute.
     */
    public String getAttributeName();
    
    /**
     * <p>Returns the type of the attribute.</p>
     * 
     * @return one of the constants {@link #CDATA}, {@link #ID},
     *         {@link #IDREF}, {@link #IDREFS}, {@link #ENTITY}, 
     *         {@link #ENTITIES}, {@link #NMTOKEN}, {@link #NMTOKENS},
     *         {@link #NOTATION} or {@link #ENUMERATION}.
     */
    public int getAttributeType();

    /**
     * <p>Returns the allowed values for the attribute when its type value is 
     * {@link #NOTATION} or {@link #ENUMERATION}.</p>
     * 
     * @return the allowed values for the attribute when its type value is 
     *         {@link #NOTATION} or {@link #ENUMERATION},
     *         <code>null</code> otherwise.
     */
    public String[] getAttributeEnumeratedValues();

    /**
     * <p>Returns the presence of the attribute.</p>
     * 
     * @return one of the constants {@link #DEFAULTED}, {@link #REQUIRED},
     *         {@link #IMPLIED} or {@link #FIXED}.
     */
    public int getAttributePresence();

    /**
     * <p>Returns the default value for the attribute.</p>
     * <p>Note: This value makes sense when the presence is 
     * {@link #DEFAULTED} or {@link #FIXED}, and must be ignored
     * otherwise.</p>
     * 
     * @return the default value for the attribute, or
     *         <code>null</code> if not defined.
     */
    public String getAttributeDefaultValue();
}
