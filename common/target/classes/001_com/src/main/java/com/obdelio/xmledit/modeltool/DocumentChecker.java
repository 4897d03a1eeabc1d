package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.TextModel;

import java.util.Vector;

/**
   Checks whether a DocumentModel is valid according to its DocumentType.
   A document checker consists of a structure checker and an attribute checker.
*/
public class DocumentChecker implements Traversal.Handler
{
   // The document to check.
   private DocumentModel doc;
   
   // The element structure checker.
   private ElementStructureChecker structChecker;

   // The attribute checker.
   private ElementAttributeChecker attrChecker;
   
   // Diagnostics for document. 
   private Vector diagnostics = null;

   /**
      Creates an empty document checker.  No document exists for
      checking, until one is set by calling <code>setDocument</code>.
    */

   public DocumentChecker() {
      // No document is set, so check() needs setDocument first; it reads doc.getRootElement().
      this(null);
   }

   /**
      Creates a document checker for a document.
      @param doc the document that will be checked against
        its document type.
    */

   public DocumentChecker(DocumentModel doc) {
      this.structChecker = new ElementStructureChecker();
      this.attrChecker = new ElementAttributeChecker();
      // Both checkers receive the same document as this one, and setDocument keeps all three in
      // step.
      setDocument(doc);
   }

   /**
      Causes this checker to start/stop checking an existing document.
      @param doc the document that will be checked against
        its document type.
    */

   public void setDocument(DocumentModel doc) {
      this.doc = doc;
      this.structChecker.setDocument(doc);
      this.attrChecker.setDocument(doc);
   }

   public DocumentModel getDocument() {
      return doc;
   }

   /**
    * The diagnostics vector exists only during this call; enterElement adds to it, so traversal
    * handlers must not run outside check().
    */
   public ElementCheckerDiagnostic[] check() {
      this.diagnostics = new Vector();

      Traversal.traverse(doc.getRootElement(), this);
      // Runs only after the whole tree has been visited, so every element is known to the
      // attribute checker.
      attrChecker.checkXRef(diagnostics);

      ElementCheckerDiagnostic[] ary = 
         new ElementCheckerDiagnostic[diagnostics.size()];
      diagnostics.copyInto(ary);

      this.diagnostics = null; // Release the diagnostics once copied.
      
      return ary;
   }

   
   // 
   // IMPLEMENTATION OF TRAVERSAL.HANDLER  
   //
   
   public Object enterElement(ElementModel element) {
      // The structure diagnostic for an element comes before its attribute diagnostics; the result
      // follows document order.
      ElementCheckerDiagnostic d = structChecker.check(element);
      if (d != null) {
         diagnostics.addElement(d);
      }
      attrChecker.check(element, false, diagnostics);
      return null;
   }

   public Object leaveElement(ElementModel element) {
      return null;
   }

   public Object processText(TextModel text) {
      return null;
   }
}
