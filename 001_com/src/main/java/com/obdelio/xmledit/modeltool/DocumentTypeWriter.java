/*
 * Serialises a document type as DTD text: notation declarations first, then unparsed entity
 * declarations, then element and attribute-list declarations, ending with a newline and a flush.
 * The file and stream overloads put an XML text declaration ahead of the same output. Element
 * types are written depth first, so any type named inside a content model or mixed list is
 * declared before the type that uses it. A name table shared across that walk ensures each type is
 * written once.
 */
package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.NotationModel;
import com.obdelio.xmledit.model.UnparsedEntityModel;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public class DocumentTypeWriter
{
   public static void writeDocumentType(DocumentTypeModel docType,
					String filename,
					boolean writeURL)
      throws IOException, UnsupportedEncodingException
   {
      // The stream is closed in finally even when writing fails; "UTF8" is the Java encoding name,
      // from which the XML encoding name is looked up.
      BufferedOutputStream os =
	 new BufferedOutputStream(new FileOutputStream(filename));
      try {
	 writeDocumentType(docType, os, "UTF8", writeURL);
      } finally {
	 os.close();
      }
   }

   public static void writeDocumentType(DocumentTypeModel docType,
					OutputStream os,
					String javaEncoding,
					boolean writeURL)
      throws IOException, UnsupportedEncodingException
   {
      // Compute XML encoding name corresponding to Java encoding name.
      String xmlEncoding = XMLUtil.javaToIANAEncoding(javaEncoding);
      if (xmlEncoding == null) {
	 throw new UnsupportedEncodingException("don't know the XML encoding name for Java encoding '" + javaEncoding + "'");
      }

      // Set the "Java encoding".
      Writer wr = new OutputStreamWriter(os, javaEncoding);

      // Write the text declaration.
      writeTextDeclaration(null, xmlEncoding, wr);

      // Write the document type declaration.
      writeDocumentType(docType, wr, writeURL);
   }

   public static void writeDocumentType(DocumentTypeModel docType, Writer wr,
					boolean writeURL)
      throws IOException
   {
      // Notations.

      Enumeration notations = docType.getNotations();
      while (notations.hasMoreElements()) {
	 NotationModel notation = (NotationModel) notations.nextElement();

	 writeNotation(notation, wr, writeURL);
      }

      // Unparsed entities.

      Enumeration unparsedEntities = docType.getUnparsedEntities();
      while (unparsedEntities.hasMoreElements()) {
	 UnparsedEntityModel unparsedEntity =
	    (UnparsedEntityModel) unparsedEntities.nextElement();

	 writeUnparsedEntity(unparsedEntity, wr, writeURL);
      }

      // Element types.

      Hashtable eltTypeTable = new Hashtable();
      // The table starts empty on each call, so a type reached both from this enumeration and from
      // another type's content is written only once.
      Enumeration eltTypes = docType.getElementTypes();
      while (eltTypes.hasMoreElements()) {
	 ElementTypeModel eltType = (ElementTypeModel) eltTypes.nextElement();

	 writeElementTypeTree(eltType, wr, eltTypeTable);
      }

      wr.write('\n');

      // The stream overload never closes its writer, so this flush is what pushes the writer's
      // buffered characters through to the underlying stream.
      wr.flush();
   }

   /* Handy String constants, used by writeTextDeclaration methods below.
   */
   private static final String XMLCLOSE = "?>\n";
   private static final String XMLENC = " encoding='";
   private static final String XMLVERSION = " version='";
   private static final String XML = "<?xml";

   public static void writeTextDeclaration(String version, 
                                           String encoding, 
                                           Writer wr) 
      throws IOException
   {
      // Example: version "1.0" and encoding "UTF-8" give <?xml version='1.0' encoding='UTF-8'?>
      // plus a newline; a null version leaves the version attribute out.
      wr.write(XML);
      if (version != null)
         {
         wr.write(XMLVERSION);
         wr.write(version);
         wr.write('\'');
         }
      wr.write(XMLENC);
      wr.write(encoding);
      wr.write('\'');
      wr.write(XMLCLOSE);

   }

   public static void writeNotation(NotationModel notation,
				    Writer wr,
				    boolean writeURL)
      throws IOException
   {
      wr.write("<!NOTATION ");

      wr.write(notation.getNotationName());

      String id = notation.getNotationPublicId();
      // writeURL picks the notation's URL instead of its system identifier as the location written
      // after the public identifier.
      String url = (writeURL) ? (notation.getNotationURL()) :
	 (notation.getNotationSystemId());
      DocumentWriter.writeExternalId(id, url, wr);

      wr.write(">\n");
   }

   public static void writeUnparsedEntity(UnparsedEntityModel entity,
					  Writer wr,
					  boolean writeURL)
      throws IOException
   {
      wr.write("<!ENTITY ");

      wr.write(entity.getUnparsedEntityName());

      String id = entity.getUnparsedEntityPublicId();
      String url = (writeURL) ? (entity.getUnparsedEntityURL()) :
	    (entity.getUnparsedEntitySystemId());
      DocumentWriter.writeExternalId(id, url, wr);

      // The NDATA clause goes on its own line after the external identifier and names the notation
      // of the entity's data.
      wr.write("\nNDATA ");
      String notation = entity.getUnparsedEntityNotationName();
      wr.write(notation);

      wr.write(">\n");
   }

   private static void writeElementTypeTree(ElementTypeModel eltType,
					    Writer wr,
					    Hashtable eltTypeTable)
      throws IOException
   {
      // Skip element types which have already been written.
      String name = eltType.getElementTypeName();
      // The name is recorded before recursing, so a content model that refers back to this type,
      // directly or through others, stops here instead of recursing without end.
      if (eltTypeTable.get(name) != null) {
	 return;
      }
      eltTypeTable.put(name, name);

      // First write all element types used within the declaration
      // of the element type given as argument, then the element type itself.

      int type = eltType.getElementContentType();
      // Content-type codes are 0 EMPTY, 1 ANY, 2 mixed, 3 element content and 4 undefined; any
      // other code writes nothing.
      switch (type) {
      case 0: // EMPTY
      case 1: // ANY
      case 4: // undefined
	 writeElementType(eltType, wr);
	 break;
      case 2: // mixed
	 {
	    ElementTypeModel eltTypes[] = eltType.getMixedElementTypes();

	    for (int i = 0; i < eltTypes.length; ++i) {
	       writeElementTypeTree(eltTypes[i], wr, eltTypeTable);
	    }
	    writeElementType(eltType, wr);
	 }
	 break;
      case 3: // element content
	 {
	    ElementContentModel eltContent = eltType.getElementContent();
	    writeElementContentTree(eltContent, wr, eltTypeTable);
	    writeElementType(eltType, wr);
	 }
	 break;
      default:
	 break;
      }
   }

   private static void writeElementContentTree(ElementContentModel eltContent,
					       Writer wr,
					       Hashtable eltTypeTable)
      throws IOException
   {
      int list = eltContent.getListType();

      // List type 0 is a single element name; any other value is a list whose members are walked
      // recursively.
      if (list == 0) {
	 // eltContent given as argument is a Name.

	 writeElementTypeTree(eltContent.getElementType(),
			      wr, eltTypeTable);
      } else {
	 // eltContent given as argument is a Cp.

	 ElementContentModel eltContents[] = eltContent.getList();

	 for (int i = 0; i < eltContents.length; ++i) {
	    writeElementContentTree(eltContents[i], wr, eltTypeTable);
	 }
      }
   }

   public static void writeElementType(ElementTypeModel eltType, Writer wr)
      throws IOException
   {
      // Write the element declaration.

      /* If element is not defined in DTD, skip it. */
      int type = eltType.getElementContentType(); 
      // Type 4 skips the ELEMENT declaration, but the ATTLIST below is still written when the type
      // has attribute definitions.
      if (type != 4) {
	 wr.write("<!ELEMENT ");

	 String name = eltType.getElementTypeName();
	 wr.write(name);
	 wr.write(' ');

	 switch (type) {
	 case 0:
	    wr.write("EMPTY");
	    break;
	 case 1:
	    wr.write("ANY");
	    break;
	 case 2: // mixed
	    {
	       ElementTypeModel eltTypes[] = eltType.getMixedElementTypes();

	       // Example: mixed types x and y give (#PCDATA|x|y)*, while no types give (#PCDATA) with
	       // no star, and the break goes straight to the closing >.
	       wr.write("(#PCDATA");
	       if (eltTypes.length == 0) {
		  wr.write(')');
		  break;
	       }

	       for (int i = 0; i < eltTypes.length; ++i) {
		  wr.write('|');
		  wr.write(eltTypes[i].getElementTypeName());
	       }
	       wr.write(")*");
	    }
	    break;
	 case 3: // element content
	    {
	       ElementContentModel eltContent = eltType.getElementContent();

	       // A single name needs enclosing parentheses; a list writes its own.
	       boolean top = eltContent.getListType() == 0;

	       // Example: a single name p occurring exactly once becomes (p), and with zero or more
	       // occurrences it becomes (p*).
	       if (top) {
		  wr.write('(');
	       }

	       writeElementContent(eltContent, wr);

	       if (top) {
		  wr.write(')');
	       }
	    }
	    break;
	 default:
	    break;
	 }
	 wr.write(">\n");
      }
      // Write the attribute list declaration (ATTLIST).

      if (eltType.getAttributeDefinitionCount() > 0) {
	 // Each definition goes on its own line indented by two spaces, with the closing > on a line
	 // of its own.
	 wr.write("<!ATTLIST ");

	 wr.write(eltType.getElementTypeName());

	 wr.write('\n');

	 Enumeration attrDefs = eltType.getAttributeDefinitions();
	 while (attrDefs.hasMoreElements()) {
	    wr.write("  ");
	    AttributeDefinitionModel attrDef =
	       (AttributeDefinitionModel) attrDefs.nextElement();
	    writeAttributeDefinition(attrDef, wr);
	    wr.write('\n');
	 }

	 wr.write(">\n");
      }
   }

   private static void writeElementContent(ElementContentModel eltContent,
					   Writer wr)
      throws IOException
   {
      int listType = eltContent.getListType();

      if (listType != 0) {
	 // List type 1 joins members with | as a choice; every other non-zero type joins them with ,
	 // as a sequence.
	 char separator = (listType == 1) ? '|' : ',';

	 ElementContentModel eltContents[] = eltContent.getList();
	 wr.write('(');
	 writeElementContent(eltContents[0], wr);
	 for (int i = 1; i < eltContents.length; ++i) {
	    wr.write(separator);
	    writeElementContent(eltContents[i], wr);
	 }
	 wr.write(')');
      } else {
	 String name = eltContent.getElementType().getElementTypeName();
	 wr.write(name);
      }

      int minOcc = eltContent.getMinOccurences();
      int maxOcc = eltContent.getMaxOccurences();

      // Suffix rule: min 0 and max 1 gives ?, min 0 with another max gives *, a non-zero min with
      // max other than 1 gives +, and otherwise no suffix; a sequence of a and b with min 0 and
      // max 1 is written (a,b)?.
      if (minOcc == 0) {
	 if (maxOcc == 1) { // optional
	    wr.write('?');
	 } else { // zero or more
	    wr.write('*');
	 }
      } else {
	 if (maxOcc != 1) { // one or more
	    wr.write('+');
	 }
	 // else exactly once
      }
   }

   private static void writeAttributeDefinition(AttributeDefinitionModel attrDef,
						Writer wr)
      throws IOException
   {
      wr.write(attrDef.getAttributeName());
      wr.write(' ');

      int type = attrDef.getAttributeType();

      // Codes 0 to 7 map to single keywords; code 8 writes NOTATION and falls through to 9 for the
      // value list, so values a and b give NOTATION (a|b).
      switch (type) {
      case 0:
	 wr.write("CDATA");
	 break;
      case 1:
	 wr.write("ID");
	 break;
      case 2:
	 wr.write("IDREF");
	 break;
      case 3:
	 wr.write("IDREFS");
	 break;
      case 4:
	 wr.write("ENTITY");
	 break;
      case 5:
	 wr.write("ENTITIES");
	 break;
      case 6:
	 wr.write("NMTOKEN");
	 break;
      case 7:
	 wr.write("NMTOKENS");
	 break;
      case 8: // notation
	 wr.write("NOTATION ");
	 // no break;
      case 9: // enumeration
	 {
	    String values[] = attrDef.getAttributeEnumeratedValues();
	    wr.write('(');
	    wr.write(values[0]);
	    for (int i = 1; i < values.length; ++i) {
	       wr.write('|');
	       wr.write(values[i]);
	    }
	    wr.write(')');
	 }
	 break;
      default:
	 break;
      }

      int presence = attrDef.getAttributePresence();

      // Presence codes 1, 2 and 3 map to #REQUIRED, #IMPLIED and #FIXED; any other code writes no
      // keyword.
      switch (presence) {
      case 1:
	 wr.write(" #REQUIRED");
	 break;
      case 2:
	 wr.write(" #IMPLIED");
	 break;
      case 3:
	 wr.write(" #FIXED ");
	 break;
      default:
	 break;
      }

      String defaultValue = attrDef.getAttributeDefaultValue();
      // A null default writes nothing; otherwise the value is passed through XMLUtil.qxml and
      // written after a space.
      if (defaultValue != null) {
	 wr.write(' ');
	 wr.write(XMLUtil.qxml(defaultValue));
      }
   }
}
