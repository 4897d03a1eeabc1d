package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Describes the type of a document: its element types, attributes and IDs.
 */
public interface DocumentType
{
   /**
    * Returns the source of this document type definition. May consist of a
    * single or multiple URLs.
    */
   public URL[] getSourceURLs();

   /**
    * Returns the prefixes preferred for the namespaces of this document
    * type.
    */
   public PrefixEntry[] getPreferredPrefixes();

   /**
    * Returns true if this document type is based on a DTD.
    */
   public boolean isDTD();

   /**
    * Checks given document.
    * 
    * @param doc document to check
    *
    * @return array of diagnostics
    */
   public Diagnostic[] checkDocument(Document doc);

   /**
    * Returns the ElementType corresponding to given element.
    */
   public ElementType getElementType(Element elem);

   /**
    * Returns the value of an attribute of given element.
    *
    * @param elem element to get attribute value of
    *
    * @param an attribute name
    *
    * @param defaultValue supplies the default value of the attribute
    *
    * @return value of attribute
    */
   public String getElementAttribute(Element elem, Name an,
                                     AttributeDefaultValue defaultValue);

   /**
    * Looks up the value of an attribute.
    *
    * @param elem element to get attribute value of
    *
    * @param an attribute name
    *
    * @param defaultValue supplies the default value of the attribute
    *
    * @return value of attribute
    *
    * @see com.obdelio.xmledit.doc.Element#lookupAttribute
    */
   public String lookupElementAttribute(Element elem, Name an,
                                         AttributeDefaultValue defaultValue);

   /**
    * Finds elements with given id.
    *
    * @param elem element where to start the search.
    *
    * @param id an id.
    *
    * @param checkIDs whether to check ids.
    * 
    * @return array of elements found or null.
    */
   public Element[] findElementById(Element elem, String id,
                                    boolean checkIDs);

   /**
    * Collects all ids in given element.
    *
    * @param elem element where to start the search.
    *
    * @param results receives the ids found; values are
    * <tt>IdEntry</tt> instances.
    */
   public void collectIds(Element elem, Map results);

   /**
    * Collects all idrefs in given element.
    *
    * @param elem element where to start the search.
    *
    * @param results receives <tt>IdRefItem</tt> instances.
    */
   public void collectIdRefs(Element elem, List results);
}
