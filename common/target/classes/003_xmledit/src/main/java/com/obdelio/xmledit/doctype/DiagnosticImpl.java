package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

/**
 * Fields are assigned only in the constructors and never changed afterwards.
 */
public final class DiagnosticImpl
   implements Diagnostic
{
   public DiagnosticImpl(Element element, String message, int severity)
   {
      // No duplicate ID, so getDiagnosedDuplicateID() returns null for diagnostics built this way.
      this(element, message, severity, null);
   }

   public DiagnosticImpl(Element element, String message, int severity,
                         String duplicateID)
   {
      this.element = element;
      this.message = message;
      this.severity = severity;
      this.duplicateID = duplicateID;
   }

   // Diagnostic
   //-----------

   public Element getDiagnosedElement()
   {
      return element;
   }

   public String getDiagnosticMessage()
   {
      return message;
   }

   public int getDiagnosticSeverity()
   {
      return severity;
   }

   public String getDiagnosedDuplicateID()
   {
      return duplicateID;
   }

   // Private
   //--------

   private Element element;
   private String message;
   private int severity;
   private String duplicateID;
}
