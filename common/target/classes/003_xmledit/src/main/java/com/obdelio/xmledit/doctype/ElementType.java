package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.List;

/**
 * Describes the different kinds of elements and attributes that may be found
 * in a document instance.
 */
public interface ElementType
{
   /**
    * getElementDefaultValue() returns a Data only for CONTENT_TYPE_DATA, and a String otherwise.
    */
   public static final int CONTENT_TYPE_EMPTY = 0;
   public static final int CONTENT_TYPE_DATA = 1;
   public static final int CONTENT_TYPE_ELEMENT_ONLY = 2;
   public static final int CONTENT_TYPE_MIXED1 = 3;
   public static final int CONTENT_TYPE_MIXED2 = 4;
   public static final int CONTENT_TYPE_OTHER = 5;

   /**
    * Bit flags combined with | for createInstance(). For example, OPTION_ADD_ATTRIBUTES |
    * OPTION_GENERATE_IDS is 3.
    */
   public static final int OPTION_ADD_ATTRIBUTES = 1;
   public static final int OPTION_GENERATE_IDS = 1 << 1;
   public static final int OPTION_ADD_CHILD_ELEMENTS = 1 << 2;
   public static final int OPTION_MAKE_CHOICES = 1 << 3;
   public static final int OPTION_FAVOR_SIMPLEST_CHOICE = 1 << 4;
   public static final int OPTION_EMPTY_ATTRIBUTES = 1 << 5;
   public static final int OPTION_AT_LEAST_ONE_CHILD_ELEMENT = 1 << 6;

   /**
    * One of the CONTENT_TYPE_XXX constants.
    */
   public int getElementContentType();

   /**
    * Returns the data type of the element.
    */
   public DataType getElementDataType();

   /**
    * Returns the fixed value of the element, if any.
    */
   public Object getElementFixedValue();

   /**
    * Returns the default value of the element, if any. When the content type
    * is CONTENT_TYPE_DATA, this is a Data; otherwise a String.
    */
   public Object getElementDefaultValue();

   /**
    * Returns the attribute fields.
    */
   public Field[] getAttributeFields();

   /**
    * Stores in <em>fields</em> the attribute fields for given attribute name.
    */
   public void getAttributeFields(Name an, List fields);

   /**
    * Returns true if the attribute described by given field is required.
    */
   public boolean isRequiredAttribute(Field field);

   /**
    * Returns the default value of given attribute.
    *
    * @return may be null.
    */
   public Data getAttributeDefaultValue(Name an);

   /**
    * Returns all the child element fields of this ElementType.
    */
   public Field[] getChildElementFields();

   /**
    * Stores in <em>fields</em> the child element fields for given element
    * name.
    */
   public void getChildElementFields(Name en, List fields);

   /**
    * Returns whether checkAttributeStructure() can be called on this element
    * type.
    */
   public boolean canCheckAttributeStructure();

   /**
    * Only the first fieldCount fields and itemCount items are considered. The arrays may be longer
    * than these counts.
    */
   public boolean checkStructure(Field[] fields, int fieldCount,
                                 Item[] items, int itemCount);

   /**
    * Call only when canCheckAttributeStructure() returns true.
    */
   public boolean checkAttributeStructure(Field[] fields, int fieldCount,
                                          Item[] items, int itemCount);

   public boolean checkElementStructure(Field[] fields, int fieldCount,
                                        Item[] items, int itemCount);

   /**
    * @param structure receives the structure.
    *
    * @return false if not valid.
    */
   public boolean getStructure(Attribute[] atts, int attCount,
                               Node[] nodes, int nodeCount,
                               boolean partial, Structure structure);

   /**
    * @param structure receives the structure.
    *
    * @return false if not valid.
    */
   public boolean getStructure(Element elem, boolean partial,
                               Structure structure);

   /**
    * Same contract as getStructure, restricted to attributes: returns false if not valid, with the
    * result stored in structure.
    */
   public boolean getAttributeStructure(Attribute[] atts, int attCount,
                                        Node[] nodes, int nodeCount,
                                        boolean partial, Structure structure);

   /**
    * @param structure receives the structure.
    *
    * @return false if not valid.
    */
   public boolean getAttributeStructure(Element elem, boolean partial,
                                        Structure structure);

   /**
    * Same contract as getStructure, restricted to child elements: returns false if not valid, with
    * the result stored in structure.
    */
   public boolean getElementStructure(Attribute[] atts, int attCount,
                                      Node[] nodes, int nodeCount,
                                      boolean partial, Structure structure);

   /**
    * @param structure receives the structure.
    *
    * @return false if not valid.
    */
   public boolean getElementStructure(Element elem, boolean partial,
                                      Structure structure);

   /**
    * field is expected to be one of this type's attribute fields, as returned by
    * getAttributeFields(an, list).
    */
   public AttributeType getAttributeType(Field field, Name an);

   public ElementType getChildElementType(Field field, Name en);

   /**
    * Returns the element type of given child element, specified with
    * <em>field</em>.
    */
   public ElementType getChildElementType(Field field, Element childElement);

   /**
    * Creates an element of this type.
    *
    * @param flags a combination of the OPTION_XXX bit flags.
    */
   public Element createInstance(Name en, int flags);
}
