package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

/**
 * Access functions for elements (with and without document schema).<p>
 * <ul>
 * <li> getDocumentType
 * <li> getElementType
 * <li> getElementAttributeDefinition
 * <li> getElementAttribute (value + default)
 * <li> getIntAttribute
 * <li> getLanguage
 * <li> hasPreserveSpace
 *
 * <li> Content type, mixed ?
 * </ul>
 */
public class ElementUtil {
    /**
     * Returns the "document type" model of the document to which the
     * specified element belongs.
     *
     * @param element A document element.
     * @return The "document type" model of the document to which the
     * specified element belongs. <code>null</code> if
     * <code>element</code> does not belong to a document.
     */
    public static final DocumentTypeModel getDocumentType(
	ElementModel element)
    {
	// A detached element has no document, so every helper below that starts from the element sees
	// a null document type.
	DocumentModel doc = element.getDocument();
	return (doc == null)? null : doc.getDocumentType();
    }

    /**
     * Returns the "element type" model of the specified element.
     * Returns <code>null</code> if the specified element does not
     * belong to a document.
     *
     * @param element A document element.
     * @return The "element type" model of the specified element.
     * <code>null</code> if the specified element does not belong to
     * a document.
     */
    public static final ElementTypeModel getElementType(
	ElementModel element)
    {
	return getElementType(element, getDocumentType(element));
    }

    /**
     * Returns the "element type" model of the specified element.
     * Returns <code>null</code> if <code>docType</code> is
     * <code>null</code>.
     *
     * @param element A document element.
     * @param docType The "document type" model of the document element
     * to which <code>element</code> belongs or of some other document,
     * if <code>element</code> does not belong to a document.
     * @return The "element type" model of the specified element.
     * <code>null</code> if <code>docType</code> is
     * <code>null</code>.
     */
    public static final ElementTypeModel getElementType(
	ElementModel element, DocumentTypeModel docType)
    {
	// docType may belong to another document, so the lookup goes by element type name, not by
	// identity.
	return (docType == null)? null:
	    docType.getElementType(element.getElementTypeName());
    }

    /**
     * Returns the "attribute definition" model of the attribute named
     * <code>attrName</code> of the specified element.
     * Returns <code>null</code> if the specified element does not
     * belong to a document.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @return The "attribute definition" model of the attribute
     * named <code>attrName</code> of the specified element.
     * <code>null</code> if the specified element does not belong
     * to a document.
     */
    public static final AttributeDefinitionModel
    getElementAttributeDefinition(ElementModel element, String attrName)
    {
	return getElementAttributeDefinition(
	    element, attrName, getDocumentType(element));
    }

    /**
     * Returns the "attribute definition" model of the attribute named
     * <code>attrName</code> of the specified element.
     * Returns <code>null</code> if <code>docType</code> is
     * <code>null</code>.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @param docType The "document type" model of the document element
     * to which <code>element</code> belongs or of some other document,
     * if <code>element</code> does not belong to a document.
     * @return The "attribute definition" model of the attribute
     * named <code>attrName</code> of the specified element.
     * <code>null</code> if <code>docType</code> is
     * <code>null</code>.
     */
    public static final AttributeDefinitionModel
    getElementAttributeDefinition(
	ElementModel element, String attrName,
	DocumentTypeModel docType)
    {
	ElementTypeModel elemType =
	    getElementType(element, docType);
	return (elemType == null)? null:
	    elemType.getAttributeDefinition(attrName);
    }

    /**
     * Returns the value of the specified attribute of the specified
     * element. The value of the attribute is obtained from the
     * element itself (if the attribute exists) or from document
     * schema (if the attribute has a default value).
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @return The value of attribute <code>attrName</code> of
     * <code>element</code>. <code>null</code> if the attribute is
     * absent and no default value is found for it.
     */
    public static final String getElementAttribute(
	ElementModel element, String attrName)
    {
	return getElementAttribute(
	    element, attrName, getDocumentType(element));
    }

    /**
     * Same as {@link #getElementAttribute(ElementModel, String)},
     * except that it takes as input parameter a "document type" model.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @param docType The "document type" model of the document element
     * to which <code>element</code> belongs or of some other document,
     * if <code>element</code> does not belong to a document.
     * @return The value of attribute <code>attrName</code> of
     * <code>element</code>.
     */
    public static final String getElementAttribute(
	ElementModel element, String attrName,
	DocumentTypeModel docType)
    {
	// A value present on the element always wins, even an empty string. The schema is consulted
	// only when the attribute is absent.
	String value = element.getElementAttribute(attrName);

	if (value == null) {
	    // There is no attribute with the specified name.
	    // Maybe it has a default value.

	    AttributeDefinitionModel attrDef =
		getElementAttributeDefinition(element, attrName, docType);

	    if (attrDef != null) {
		// Only presence codes 0 and 3 supply the schema default; for any other code an absent
		// attribute stays null.
		switch (attrDef.getAttributePresence()) {
		case 0:
		case 3:
		    value = attrDef.getAttributeDefaultValue();
		    break;
		}
	    }
	}

	return value;
    }

    /**
     * Looks for the specified attribute within the specified element,
     * then within the ancestors of this element, using
     * {@link #getElementAttribute(ElementModel, String)}.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @return The value of attribute <code>attrName</code> of
     * <code>element</code> or a matching attribute found within
     * the ancestors of <code>element</code>. <code>null</code> if
     * no such attribute is found.
     */
    public static final String lookupElementAttribute(
	ElementModel element, String attrName)
    {
	return lookupElementAttribute(
	    element, attrName, getDocumentType(element));
    }

    /**
     * Same as {@link #lookupElementAttribute(ElementModel, String)},
     * except that it takes as input parameter a "document type" model.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @param docType The "document type" model of the document element
     * to which <code>element</code> belongs or of some other document,
     * if <code>element</code> does not belong to a document.
     * @return The value of attribute <code>attrName</code> of
     * <code>element</code> or a matching attribute found within
     * the ancestors of <code>element</code>.
     */
    public static final String lookupElementAttribute(
	ElementModel element, String attrName,
	DocumentTypeModel docType)
    {
	// Schema defaults count as values here, so a default declared on this element's type stops the
	// climb before any ancestor is checked.
	String value = getElementAttribute(
	    element, attrName, docType);

	if (value == null) {
	    // Ancestors are resolved with the same docType. The recursion depth equals the nesting
	    // depth of element.
	    element = element.getParentElement();

	    if (element != null) {
		value = lookupElementAttribute(element, attrName, docType);
	    }
	}

	return value;
    }

    /**
     * Same as {@link #getElementAttribute(ElementModel, String)},
     * except that it converts the value of the specified attribute
     * into an integer.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @param defValue Default value to be returned if
     * <code>element</code> has no matching attribute or if
     * unparsable value.
     * @return The numeric value of attribute <code>attrName</code> of
     * <code>element</code>. <code>defValue</code> if
     * <code>element</code> has no matching attribute or if
     * unparsable value.
     */
    public static final int getIntAttribute(
	ElementModel element, String attrName, int defValue)
    {
	return getIntAttribute(
	    element, attrName, defValue, getDocumentType(element));
    }

    /**
     * Same as {@link #getIntAttribute(ElementModel, String, int)},
     * except that it takes as input parameter a "document type" model.
     *
     * @param element A document element.
     * @param attrName The name of an element attribute.
     * @param defValue Default value to be returned if
     * <code>element</code> has no matching attribute or if
     * unparsable value.
     * @param docType The "document type" model of the document element
     * to which <code>element</code> belongs or of some other document,
     * if <code>element</code> does not belong to a document.
     * @return The numeric value of attribute <code>attrName</code> of
     * <code>element</code>. <code>defValue</code> if
     * <code>element</code> has no matching attribute or if
     * unparsable value.
     */
    public static final int getIntAttribute(
	ElementModel element, String attrName, int defValue,
	DocumentTypeModel docType)
    {
	int result = defValue;

	String value = getElementAttribute(
	    element, attrName, docType);

	if (value != null) {
	    try {
		// parseInt does not trim and rejects decimals and out-of-range values, so " 12", "1.5" and
		// "99999999999" all yield defValue. A schema default is parsed the same way.
		result = Integer.parseInt(value);
	    } catch (NumberFormatException ignored) {
	    }
	}

	return result;
    }

    /**
     * Returns the value of the <code>xml:lang</code> attribute in
     * effect for the specified element (possibly inherited from
     * one of its ancestors).
     */
    public static final String getLanguage(ElementModel element) {
	return getLanguage(element, getDocumentType(element));
    }

    /**
     * Returns the value of the <code>xml:lang</code> attribute in
     * effect for the specified element (possibly inherited from
     * one of its ancestors).
     */
    public static final String getLanguage(
	ElementModel element, DocumentTypeModel docType)
    {
	// Null when neither the element, its ancestors nor their schema defaults give xml:lang.
	return lookupElementAttribute(
	    element, "xml:lang", docType);
    }

    /**
     * <code>true</code> if the value of attribute
     * <code>xml:space</code> in effect for the specified element
     * is <code>preserve</code>.
     */
    public static final boolean hasPreserveSpace(ElementModel element) {
	return hasPreserveSpace(element, getDocumentType(element));
    }

    /**
     * <code>true</code> if the value of attribute
     * <code>xml:space</code> in effect for the specified element
     * is <code>preserve</code>.
     */
    public static final boolean hasPreserveSpace(
	ElementModel element, DocumentTypeModel docType)
    {
	// The nearest xml:space wins, so "default" on the element overrides "preserve" on an ancestor.
	// The comparison is case-sensitive.
	String value = lookupElementAttribute(
	    element, "xml:space", docType);
	return (value != null) && value.equals("preserve");
    }

    /**
     * <code>true</code> if the specified element can be treated as a
     * text container. This is also the case when its element type
     * is unknown.
     */
    public static final boolean isTextContainer(ElementModel element) {
	return isTextContainer(element, getDocumentType(element));
    }

    /**
     * <code>true</code> if the specified element can be treated as a
     * text container. This is also the case when its element type
     * is unknown.
     */
    public static final boolean isTextContainer(
	ElementModel element, DocumentTypeModel docType)
    {
	ElementTypeModel elemType = getElementType(
	    element, docType);

	// An unknown type (no schema, or a name the schema does not declare) is treated permissively
	// as a text container.
	if (elemType == null) {
	    return true;
	}

	// Content types 1, 2 and 4 count as text containers. Type 2 is also the only one
	// hasMixedContent treats as mixed.
	switch (elemType.getElementContentType()) {
	case 1:
	case 2:
	case 4:
	    return true;

	default:
	    return false;
	}
    }

    /**
     * <code>true</code> if the element type of the specified element
     * has mixed content. <code>false</code> if the element type is
     * unknown.
     */
    public static final boolean hasMixedContent(ElementModel element) {
	return hasMixedContent(element, getDocumentType(element));
    }

    /**
     * <code>true</code> if the element type of the specified element
     * has mixed content. <code>false</code> if the element type is
     * unknown.
     */
    public static final boolean hasMixedContent(
	ElementModel element, DocumentTypeModel docType)
    {
	ElementTypeModel elemType = getElementType(
	    element, docType);
	return (elemType != null) && (
	    elemType.getElementContentType() == 2);
    }

    /**
     * Normalizes the specified element which can be assumed to be a
     * "text container":
     * <ul>
     * <li> If it has no subelement and has mixed content, an empty
     *      "text model" is added to it.
     *
     *      <p>
     * <li> Otherwise neighbor "text models" contained in it are
     *      merged into a single "text model".
     * </ul>
     *
     * @param element a document element.
     */
    public static final void normalizeTextContainer(ElementModel element) {
	// For a detached element this passes null, but hasMixedContent is then false, so doc is never
	// dereferenced.
	normalizeTextContainer(element, element.getDocument());
    }

    /**
     * doc is used only to create the new text model. Whether content is mixed comes from element's
     * own document type, not from doc.
     */
    public static final void normalizeTextContainer(
	ElementModel element, DocumentModel doc)
    {
	// An element with subelements never gets an extra empty text. An empty element gets one only
	// when its type has mixed content.
	if (element.getSubelementCount() == 0) {
	    if (hasMixedContent(element)) {
		element.appendSubelement( doc.createTextModel("") );
	    }
	} else {
	    mergeContiguousTexts(element);
	}
    }

    /**
     * Merges each run of adjacent text subelements into the first text of the run and removes the
     * others. Example: texts "ab", "" and "cd" followed by an element become one text "abcd"
     * followed by that element.
     */
    public static final void mergeContiguousTexts(ElementModel element) {
	SubelementModel sub;
	SubelementModel next;
	DocumentModel doc = element.getDocument();

	int mergedCount;
	TextTransferEvent textTransferEvent = null;

	// After a run is merged, sub's next sibling is the first non-text subelement (or null), and
	// the loop step moves onto it.
	for (sub=element.getFirstSubelement(); sub!=null; sub = sub.getNextSubelement()) {
	    /* 
	     ** locate a text subelement SUB (subelement type 0)
	     */
	    if (sub.getSubelementType() != 0) {
		continue;
	    }
	    /*
	     ** while neighbor subelements are text subelements
	     **		merge them into SUB
	     */
	    TextModel text = (TextModel)sub;
	    // mergedCount is the offset in text where the next transferred characters land.
	    mergedCount = text.getTextLength();

	    next = sub.getNextSubelement();
	    while (next != null && next.getSubelementType() == 0)
	    {
		TextModel next_text	= (TextModel)next;
		int textLength		= next_text.getTextLength();

		// An empty text adds nothing, but it is still reported and removed.
		if (textLength > 0) {
		    text.appendText( next_text.getText() );
		}

		// Without a document there are no listeners, so no events are built.
		if (doc != null) {		
		    if (textTransferEvent == null) {
			textTransferEvent = new TextTransferEvent();
		    }

		    // Reports that textLength characters from offset 0 of next_text now sit at offset
		    // mergedCount of text. Example: "ab" then "cde" gives offset 2 and length 3, and
		    // mergedCount becomes 5. One event object is reinitialized for each notification.
		    textTransferEvent.initialize(
			clazz(), next_text, 0, text, mergedCount, textLength);

		    doc.notifyDocumentListeners(textTransferEvent);
		    mergedCount += textLength;
		}

		SubelementModel tmp = next;
		next = tmp.getNextSubelement();

		// Removal comes after the notification, so listeners still see next_text in place.
		element.removeSubelement(tmp); 
	    }
	}
    }

    /*-
     ********************************************************************
     ** Hidden stuff
     ********************************************************************
     */
    static Class elementUtilClass = null;
    /**
     * Looked up by name on the first call and then cached. The result is the source passed with
     * each TextTransferEvent.
     */
    static private Class clazz() {
	if (elementUtilClass == null) {
	    elementUtilClass = classForName("com.obdelio.xmledit.modeltool.ElementUtil");
	}
	return elementUtilClass;
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no throws clause.
     */
    static private Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException cnfx) {
	    throw new NoClassDefFoundError( cnfx.getMessage() );
	}
    }
}
