package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

/**
 * Represents an inconsistency in a document instance (that is either a
 * validation error, a semantic warning, an invalid reference, etc).
 */
public interface Diagnostic
{
   /**
    * Severity levels. getDiagnosticSeverity() lists them from SEVERITY_INVALID_STRUCTURE (5) down
    * to SEVERITY_NONE (0), so their numeric order follows that listing.
    */
   public static final int SEVERITY_NONE = 0;
   public static final int SEVERITY_SEMANTIC_WARNING = 1;
   public static final int SEVERITY_SEMANTIC_ERROR = 2;
   public static final int SEVERITY_INVALID_REFERENCE = 3;
   public static final int SEVERITY_INVALID_DATA = 4;
   public static final int SEVERITY_INVALID_STRUCTURE = 5;

   /**
    * Returns the inconsistent element.
    */
   public Element getDiagnosedElement();

   /**
    * Returns a description of this inconsistency.
    */
   public String getDiagnosticMessage();

   /**
    * Returns the severity level: <tt>SEVERITY_INVALID_STRUCTURE</tt>,
    * <tt>SEVERITY_INVALID_DATA</tt>, <tt>SEVERITY_INVALID_REFERENCE</tt>,
    * <tt>SEVERITY_SEMANTIC_ERROR</tt>, <tt>SEVERITY_SEMANTIC_WARNING</tt>
    * or <tt>SEVERITY_NONE</tt>.
    */
   public int getDiagnosticSeverity();

   /**
    * Returns the duplicate ID reported by this diagnostic, if any.
    *
    * @return result may be null
    */
   public String getDiagnosedDuplicateID();
}
