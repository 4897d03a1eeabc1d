package com.obdelio.xmledit.doc;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class for one-to-one inclusion marks, that is, marks of a resource
 * which is included directly into a document.
 *
 * @see InclusionMark
 */
public abstract class SimpleInclusionMark extends InclusionMark
{
   /**
    * Always true.
    */
   public boolean isResource()
   {
      return true;
   }

   /**
    * Returns a bit of information that suffices to retrieve the URL of the
    * resource referenced by this inclusion (see {@link
    * #getReferencedDocumentURL getReferencedDocumentURL}).
    *
    * @return a bit of information that suffices to retrieve the URL of the
    * resource referenced by this inclusion; may be <code>null</code>.
    *
    * @see #getReferencedDocumentURL
    * @see #setReferencedDocumentPath
    */
   public abstract String getReferencedDocumentPath();

   /**
    * Records a bit of information that suffices to retrieve later the URL of
    * the referenced resource.
    *
    * @param referencedDocumentPath bit of information (see {@link
    * #getReferencedDocumentPath getReferencedDocumentPath}) that suffices
    * to retrieve the URL of a resource referenced by this inclusion later;
    * may be <code>null</code>.
    */
   public abstract void setReferencedDocumentPath(String referencedDocumentPath);

   /**
    * Specifies the path of the element(s) that were included.
    *
    * @return the path of the included element(s).
    */
   public abstract String getIncludedElementPath();

   /**
    * Indicates whether a relative referenced document path is resolved
    * against the base URL of the parent of the included element rather
    * than against its location.
    *
    * @return <code>true</code> if the base URL is used; <code>false</code>
    * if the location is used.
    */
   public abstract boolean isXMLBaseAware();

   /***************************************************************************
    * Helpers.
    ***************************************************************************/

   /**
    * Makes up the absolute URL of the resource referenced by the one-to-one
    * inclusion that contains <code>element</code>.
    *
    * @param element an element that is included.
    *
    * @return the URL of the referenced resource, if the URL can be
    * determined; <code>null</code> otherwise.
    */
   public URL getReferencedDocumentURL(Element element)
   {
      // Null when there is no path, the parent is missing or has no base or location, or neither
      // form of the path yields a URL.
      String path = getReferencedDocumentPath();
      if (path == null) {
         return null;
      }

      URL documentLocation;
      URL resource = null;

      // An absolute URL is used as is; a MalformedURLException only means the path is relative.
      try {
         resource = new URL(path);
      } catch (MalformedURLException notAbsolute1) {
      }

      if (resource == null) {
         // Resolve the relative path against the parent.
         Tree parent = element.getParent();
         documentLocation = null;
         if (parent != null) {
            // Example: path chap1.xml resolved against location file:/doc/book.xml gives
            // file:/doc/chap1.xml.
            documentLocation = isXMLBaseAware() ? parent.getBase() :
                               parent.getLocation();
         }

         if (documentLocation != null) {
            try {
               resource = new URL(documentLocation, path);
            } catch (MalformedURLException notAbsolute2) {
            }
         }
      }

      return resource;
   }

   /***************************************************************************
    * Refreshes (from a resource) the contents of the included element(s) of
    * this mark's parent.
    ***************************************************************************/

   /**
    * Not implemented by this class.
    *
    * @exception RuntimeException always; invoke
    * {@link #updateIncludedElements(Element[], Document)
    * updateIncludedElements(Element[], Document)} instead.
    */
   public Element[] updateIncludedElements(Element[] elements)
      throws Exception
   {
      throw new RuntimeException("Not implemented. Invoke " +
         "updateIncludedElements(Element[], Document)");
   }

   /**
    * Refreshes the contents of the included element(s) using {@link
    * #findOriginalNodes findOriginalNodes} and {@link
    * #copyOriginalElements copyOriginalElements}.
    *
    * @param elements this inclusion mark's currently included top-level
    * element(s).
    * @param document the document passed to {@link #findOriginalNodes
    * findOriginalNodes}.
    *
    * @return <code>null</code> if {@link #findOriginalNodes
    * findOriginalNodes} returns <code>null</code>, an empty array if it
    * returns an empty array, otherwise the result of {@link
    * #copyOriginalElements copyOriginalElements}.
    *
    * @exception RuntimeException if one of the original nodes is not an
    * element.
    */
   public Element[] updateIncludedElements(Element[] elements,
                                           Document document)
      throws Exception
   {
      // The null and empty cases stay distinct for the caller, and copyOriginalElements is called
      // for neither.
      Node[] nodes = findOriginalNodes(document);
      if (nodes == null) {
         return null;
      }
      if (nodes.length == 0) {
         return new Element[0];
      }

      Element[] original = new Element[nodes.length];
      // Every node is checked before copying starts, so a single non-element aborts the whole
      // update with nothing copied.
      for (int i = 0; i < nodes.length; ++i) {
         if (!(nodes[i] instanceof Element)) {
            throw new RuntimeException(
               Msg.msg("updatedInclusionContainsNodes"));
         }
         original[i] = (Element) nodes[i];
      }

      return copyOriginalElements(original, elements);
   }

   /**
    * Used by this class&apos; implementation of updateIncludedElements( ).
    * Locates the current content of the resource included via this mark.
    *
    * @param document the document passed to updateIncludedElements( ).
    *
    * @return an array holding the included nodes, an empty array or
    * <code>null</code>.
    *
    * @exception Exception indicates that the resource does not exist or cannot
    * be parsed.
    *
    * @see #updateIncludedElements(Element[], Document)
    */
   public abstract Node[] findOriginalNodes(Document document)
      throws Exception;

   /**
    * Used by this class&apos; implementation of updateIncludedElements( ).
    *
    * @param original original elements.
    * @param elements currently included elements.
    *
    * @see #updateIncludedElements(Element[], Document)
    */
   public abstract Element[] copyOriginalElements(Element[] original,
                                                  Element[] elements)
      throws Exception;

   /***********************************************************************
    * Serialization.
    ***********************************************************************/

   /**
    * Implements the SerializableProperty interface :
    * This mark is replaced by a {@link LocationInfo LocationInfo}.
    */
   public Object serializingProperty(Element owner)
   {
      return LocationInfo.serializingProperty(owner, isXMLBaseAware());
   }

   /**
    * Implements the SerializableProperty interface :
    * This mark replaces a {@link LocationInfo LocationInfo}.
    */
   public boolean propertyDeserialized(Object object, Element owner)
   {
      // A missing path is passed on as an empty string. The mark adopts the returned path only
      // when the object is recognized; otherwise its path stays as it was.
      String path = getReferencedDocumentPath();
      if (path == null) {
         path = "";
      }

      path = LocationInfo.propertyDeserialized(object, owner, path,
                                               isXMLBaseAware());

      if (path != null) {
         setReferencedDocumentPath(path);
         return true;
      } else {
         return false;
      }
   }
}
