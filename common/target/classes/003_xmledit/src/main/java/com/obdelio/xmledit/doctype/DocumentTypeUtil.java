package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection of static methods that operate on the document types supported
 * by ObdeLio XML Editor.
 */
public final class DocumentTypeUtil
{
   // Document type
   //--------------

   public static DocumentType getDocumentType(Element elem)
   {
      // An element not attached to a document has no document type.
      Document doc = elem.getDocument();
      return doc == null ? null : getDocumentType(doc);
   }

   public static DocumentType getDocumentType(Document doc)
   {
      // The document type is stored as the "DOCUMENT_TYPE" document property. Any other kind of
      // object stored under that key makes this cast throw ClassCastException.
      return (DocumentType)
         doc.getProperty("DOCUMENT_TYPE");
   }

   // A document type is constrained if it is not null and not an
   // UnconstrainedDocumentType.
   public static boolean isConstrainedDocumentType(DocumentType dt)
   {
      return (dt != null && !(dt instanceof UnconstrainedDocumentType));
   }

   public static boolean isNamespaceAware(Document doc)
   {
      DocumentType dt = getDocumentType(doc);
      // Having no document type counts as namespace-aware. Only a DTD-based type turns namespace
      // awareness off.
      return (dt == null || !dt.isDTD());
   }
                                                                                
   public static boolean isNamespaceAware(Element elem)
   {
      DocumentType dt = getDocumentType(elem);
      return (dt == null || !dt.isDTD());
   }

   // Attributes
   //-----------

   public static String getElementAttribute(Element elem, Name an,
                                            AttributeDefaultValue defaultValue)
   {
      DocumentType dt = getDocumentType(elem);
      // Without a document type, this falls back to the element's own attribute lookup.
      return (dt == null ? elem.getAttribute(an, defaultValue) :
              dt.getElementAttribute(elem, an, defaultValue));
   }

   public static String lookupElementAttribute(Element elem, Name an,
                                            AttributeDefaultValue defaultValue)
   {
      DocumentType dt = getDocumentType(elem);
      return (dt == null ? elem.lookupAttribute(an, defaultValue) :
              dt.lookupElementAttribute(elem, an, defaultValue));
   }

   public static String getElementSpaceAttribute(Element elem)
   {
      return getElementAttribute(elem, Name.XML_SPACE, 
                                 PreserveSpaceDefaultValue.INSTANCE);
   }

   public static boolean hasPreserveSpace(Element elem)
   {
      String value =
         lookupElementAttribute(elem, Name.XML_SPACE,
                                PreserveSpaceDefaultValue.INSTANCE);
      if (value == null) {
         return false;
      } else {
         // Surrounding whitespace is ignored, so " preserve " matches. The comparison is
         // case-sensitive.
         value = value.trim(); 
         return value.equals("preserve"); 
      }
   }
                                                                                
   // Element types
   //--------------

   public static ElementType getElementType(Element elem)
   {
      DocumentType dt = getDocumentType(elem);
      return dt == null ? null : dt.getElementType(elem);
   }

   // Run-time
   //---------

   private static ArrayList fieldList = new ArrayList();
   private static Structure structure = new Structure();

   public static AttributeType getAttributeType(Element elem, Name an)
   {
      return getAttributeType(elem, an, null);
   }

   /**
    * @param required if not null, required[0] receives whether the attribute
    * is required
    */
   public static AttributeType getAttributeType(Element elem, Name an,
                                                boolean required[])
   {
      ElementType et = getElementType(elem);
      if (et == null) {
         return null;
      }

      et.getAttributeFields(an, fieldList);

      int n = fieldList.size();
      // No field means no such attribute, and one field is unambiguous. With several candidate
      // fields, the element's actual attribute structure decides.
      switch (n) {
      case 0:
         return null;

      case 1:
         return attributeType(et, (Field) fieldList.get(0), an, required);

      default:
         // Non-partial structure of the current attributes. If they do not form a valid structure,
         // no type can be chosen.
         if (!et.getAttributeStructure(elem, false, structure)) {
            return null;
         }

         int attributeFieldCount = structure.attributeFieldCount;
         Name[] attributeNames = structure.attributeNames;
         Field[] attributeFields = structure.attributeFields;

         // An attribute already present on the element resolves to the field it was matched to.
         for (int i = 0; i < attributeFieldCount; ++i) {
            if (attributeNames[i].equals(an)) {
               return attributeType(et, attributeFields[i], an, required);
            }
         }

         // Otherwise each candidate is tried as one extra field after the existing ones. For
         // example, 3 existing fields give an array of 4, with the candidate at index 3.
         Field[] fields = new Field[attributeFieldCount + 1];
         if (attributeFieldCount > 0) {
            System.arraycopy(attributeFields, 0, 
                             fields, 0, attributeFieldCount);
         }

         for (int i = 0, m = fieldList.size(); i < m; i++) {
            Field field = (Field) fieldList.get(i);

            fields[attributeFieldCount] = field;

            // Keep the first candidate field which gives a valid attribute
            // structure.
            if (et.checkAttributeStructure(fields, attributeFieldCount+1,
                                           structure.childNodeItems,
                                           structure.childNodeItemCount)) {
               return attributeType(et, field, an, required);
            }
         }

         return null;
      }
   }

   private static AttributeType attributeType(
      ElementType et, Field field, Name an, boolean required[])
   {
      AttributeType at = et.getAttributeType(field, an);
      if (required != null) {
         // Only written when an array is supplied. Its length must then be at least 1.
         required[0] = et.isRequiredAttribute(field);
      }
      return at;
   }

   /**
    * @param an if null, the data type of the element itself is returned.
    */
   public static DataType getDataType(Element elem, Name an)
   {
      return (an != null ? getAttributeDataType(elem, an) :
              getElementDataType(elem));
   }

   public static DataType getElementDataType(Element elem)
   {
      ElementType et = getElementType(elem);
      return et == null ? null : et.getElementDataType();
   }

   public static DataType getAttributeDataType(Element elem, Name an)
   {
      AttributeType at = getAttributeType(elem, an);
      return at == null ? null : at.getAttributeDataType();
   }

   /**
    * @param an if null, the default value of the element itself is returned.
    *
    * @return may be null.
    */
   public static String getDefaultValue(Element elem, Name an)
   {
      return (an != null ? getAttributeDefaultValue(elem, an) :
              getElementDefaultValue(elem));
   }

   /**
    * @return may be null.
    */
   public static String getElementDefaultValue(Element elem)
   {
      ElementType et = getElementType(elem);
      if (et == null) {
         return null;
      }

      // The stored default is a Data for CONTENT_TYPE_DATA and is formatted relative to elem.
      // Otherwise it is already a String.
      if (et.getElementContentType() == et.CONTENT_TYPE_DATA) {
         Data data = (Data) et.getElementDefaultValue();
         return data == null ? null : data.formatData(elem);

      } else {
         return (String) et.getElementDefaultValue();
      }
   }

   /**
    * @return may be null.
    */
   public static String getAttributeDefaultValue(Element elem, Name an)
   {
      ElementType et = getElementType(elem);
      if (et == null) {
         return null;
      }

      Data data = et.getAttributeDefaultValue(an);
      return data == null ? null : data.formatData(elem);
   }

   // Id processing
   //--------------

   /**
    * Returns the array of document elements that have given ID. This array
    * is sorted so that not included elements are before included elements.
    */
   public static Element[] findElementById(DocumentType dt, Element elem,
                                           String ID, boolean checkIDs)
   {
      // dt must not be null here, unlike in findElement().
      Element[] matches = dt.findElementById(elem, ID, checkIDs);
      if (matches == null) {
         return null;
      }

      if (matches.length > 1) {
         // Arrays.sort on objects is stable, so elements keep their relative order within each
         // group.
         Arrays.sort(matches, sortByInclusion);
      }

      return matches;
   }

   /**
    * Collect all ids occurring in <em>elem</em> and some of its descendants.
    */
   public static void collectIds(DocumentType dt, Element elem, Map ids)
   {
      dt.collectIds(elem, ids);

      // Sorts each entry's elements inside the caller's map.
      for (Iterator i = ids.values().iterator(); i.hasNext(); ) {
         IdEntry info = (IdEntry) i.next();
         if (info.elements.length > 1) {
            Arrays.sort(info.elements, sortByInclusion);
         }
      }
   }

   // Used by...
   //    - findElementById()
   //    - collectIds()
   public static final class SortByInclusion
      implements Comparator
   {
      // Comparator
      //-----------

      public int compare(Object o1, Object o2)
      {
         Element e1 = (Element) o1;
         Element e2 = (Element) o2;

         // 0 for unmarked and 1 for marked elements. For example, marked vs unmarked gives 1, so
         // unmarked elements sort first. Elements in the same group compare equal.
         int m1 = (e1.lookupProperty("INCLUSION_MARK") ==
                   null ? 0 : 1);

         int m2 = (e2.lookupProperty("INCLUSION_MARK") ==
                   null ? 0 : 1);

         return m1 - m2;
      }
   }

   public static final DocumentTypeUtil.SortByInclusion sortByInclusion =
      new DocumentTypeUtil.SortByInclusion();

   // XPointer processing
   //--------------------

   public static Element findElement(Document doc, ElementXPointer ep)
   {
      return findElement(doc, ep, getDocumentType(doc));
   }

   /**
    * Resolves the given element XPointer according to <em>dt</em>
    * (UnconstrainedDocumentType if null).
    */
   public static Element findElement(Document doc, ElementXPointer ep,
                                     DocumentType dt)
   {
      if (dt == null) {
         dt = UnconstrainedDocumentType.INSTANCE;
      }

      Element elem;
      int d;

      String ID = ep.getId();
      int[] desc = ep.getDescendant();
      // Without an ID, the pointer is a child sequence from the document. Step 1 is the root
      // element, and each later step is a 1-based child element index, hence the "- 1" below. For
      // example, 1/3/2 is the root, then its 3rd child element, then that element's 2nd child
      // element.
      if (ID == null) {
         // desc[0] must be 1: 1st child element of document.
         if (desc.length == 0 || desc[0] != 1) {
            return null;
         }

         elem = doc.getRootElement();
         d = 1;
      } else {
         Element[] matches = findElementById(dt, doc.getRootElement(),
                                             ID, true);
         if (matches == null) {
            return null;
         }

         // After sorting, the first match is an element without an inclusion mark whenever one
         // exists. All steps then apply from index 0.
         elem = matches[0];
         d = 0;
      }

      int k;
      for (k = d; k < desc.length; ++k) {
         elem = elem.getChildElement(desc[k] - 1);
         if (elem == null) {
            return null;
         }
      }

      return elem;
   }

   public static String[] getIds(Document doc)
   {
      return getIds(doc.getRootElement());
   }

   public static String[] getIds(Element elem)
   {
      return getIds(elem, getDocumentType(elem));
   }

   // If dt is null, dt = UnconstrainedDocumentType.INSTANCE.
   public static String[] getIds(Document doc, DocumentType dt)
   {
      return getIds(doc.getRootElement(), dt);
   }

   /**
    * Returns the IDs found in <em>elem</em>.
    *
    * @param dt if null, UnconstrainedDocumentType is used.
    *
    * @return an arrays of zero or more Strings in random order.
    */
   public static String[] getIds(Element elem, DocumentType dt)
   {
      if (dt == null) {
         dt = UnconstrainedDocumentType.INSTANCE;
      }

      // Values come out in HashMap iteration order, so the result order is unspecified.
      HashMap ids = new HashMap();
      dt.collectIds(elem, ids);
      String[] result = new String[ids.size()];

      int i = 0;
      for (Iterator iter = ids.values().iterator(); iter.hasNext(); i++) {
         IdEntry info = (IdEntry) iter.next();
         result[i] = info.id;
      }

      return result;
   }

   /**
    * One shared empty array is returned for every unconstrained call.
    */
   private static final Element[] NO_ID_REFS = new Element[0];

   /**
    * Returns the array of document elements that refer to the ID given.
    */
   public static Element[] getIdRefs(Document doc, String IDREF)
   {
      return getIdRefs(doc.getRootElement(), IDREF);
   }

   public static Element[] getIdRefs(Element elem, String IDREF)
   {
      return getIdRefs(elem, IDREF, getDocumentType(elem));
   }

   // If dt is null or unconstrained, no elements are returned.
   public static Element[] getIdRefs(Document doc, String IDREF,
                                     DocumentType dt)
   {
      return getIdRefs(doc.getRootElement(), IDREF, dt);
   }

   /**
    * Returns the array of document elements that refer to the ID given.
    *
    * @param dt if null or unconstrained, an empty array is returned.
    *
    * @return an array of zero or more Elements.
    */
   public static Element[] getIdRefs(Element elem, String IDREF,
                                     DocumentType dt)
   {
      // Returns the empty array both for null and for UnconstrainedDocumentType.
      if (!isConstrainedDocumentType(dt)) {
         return NO_ID_REFS;
      }

      ArrayList idrefItems = new ArrayList();
      dt.collectIdRefs(elem, idrefItems);

      ArrayList matches = new ArrayList();

      for (int i = 0, n = idrefItems.size(); i < n; ++i) {
         IdRefItem item = (IdRefItem) idrefItems.get(i);
         // item.idRefs may list several IDs. The element is added once for each item whose list
         // contains IDREF.
         if (StringUtil.contains(item.idRefs, IDREF)) {
            matches.add(item.element);
         }
      }

      Element[] results = new Element[matches.size()];
      matches.toArray(results);
      return results;
   }
}
