/*
 * Validates an element's attributes against the element types and attribute definitions of its
 * document type, and reports each problem as a Diagnostic with a localized message. setDocument
 * precomputes the required attribute names for each element type name. check and checkAttribute
 * then test each attribute value by its declared type and presence rule and, when cross-references
 * are on, against an ID-to-element map. That map comes from a document traversal in which this
 * class is its own Traversal.Handler: the fields pass, diagnostics and idToElementMap are set
 * before each traversal and tell enterElement whether to record IDs (pass 1) or resolve ID
 * references (pass 2).
 */
package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.TextModel;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Checks whether an element or an attribute is valid.
 */

public class ElementAttributeChecker implements Traversal.Handler {
    /**
     * An attribute name is not a <code>Name</code>.
     */
    public static final int INVALID_ATTRIBUTE_NAME = 0;

    /**
     * The element type is not declared.
     */
    public static final int UNDECLARED_ELEMENT = 1;

    /**
     * The attribute is not declared for the element type.
     */
    public static final int UNDECLARED_ATTRIBUTE = 2;

    /**
     * A list-valued attribute (ID references, entities or name tokens)
     * is empty.
     */
    public static final int EMPTY_LIST = 3;

    /**
     * An attribute value, or an item of a list value, is not a
     * <code>Name</code>.
     */
    public static final int NOT_A_NAME = 4;

    /**
     * An attribute value, or an item of a list value, is not a
     * <code>Nmtoken</code>.
     */
    public static final int NOT_A_NMTOKEN = 5;

    /**
     * An entity attribute value does not refer to the name of a declared
     * unparsed entity.
     */
    public static final int NOT_AN_ENTITY = 6;

    /**
     * Attribute value was not found in the enumerated values.
     */
    public static final int OUTSIDE_ENUMERATION = 7;

    /**
     * A required attribute is missing.
     */
    public static final int MISSING_REQUIRED_VALUE = 8;

    /**
     * The attribute value differs from its fixed value.
     */
    public static final int DIFFERENT_FROM_FIXED_VALUE = 9;

    /**
     * The value of an <code>ID</code> attribute is already used by another
     * element.
     */
    public static final int DUPLICATE_ID = 10;

    /**
     * Broken reference: an ID reference matches no <code>ID</code>.
     */
    public static final int NO_MATCHING_ID = 11;

    public static final int XREF_REASON = 10;

    /**
     * Indexed by the reason constants, so the order must match them: reason 4 (NOT_A_NAME) selects
     * "notAName". Each id is the key looked up in the resource bundle, and it becomes the message
     * itself when no bundle text is found.
     */
    private static final String[] messageIds = {
        "invalidAttributeName",
        "undeclaredElement",
        "undeclaredAttribute",
        "emptyList",
        "notAName",
        "notANmtoken",
        "notAnEntity",
        "outsideEnumeration",
        "missingRequiredValue",
        "differentFromFixedValue",
        "duplicateId",
        "noMatchingId"
    };

    private DocumentModel doc;

    /**
     * Derived from doc in setDocument; null when doc is null or has no document type.
     */
    private DocumentTypeModel docType;

    /**
     * Contains some information about one element type.
     */
    private static class ElementTypeInfo {
        public ElementTypeModel elementType;

        /**
         * Contains "#REQUIRED" attribute names.
         */
        public String[] requiredAttributeNames;
    }

    /**
     * Maps element type name to ElementTypeInfo and is filled only by setDocument, so while there
     * is no document type every lookup fails and every checked element reports UNDECLARED_ELEMENT.
     */
    private Hashtable elemTypeInfo = new Hashtable();

    /**
     * Built lazily by checkAttribute or by the traversal in checkXRef, and reset to null after
     * each check, so every check sees the document's current IDs.
     */
    private Hashtable idToElementMap;
    /**
     * Where enterElement reports during a traversal; getIdToElementMap sets it to null, which
     * suppresses duplicate-ID reports.
     */
    private Vector diagnostics;
    /**
     * 1 makes enterElement record ID values, 2 makes it resolve ID references against the recorded
     * values.
     */
    private int pass;

    /**
     * Represents a diagnostic associated with an element or an attribute.
     */
    public static class Diagnostic extends ElementCheckerDiagnostic {
        public String invalidAttributeName;

        public String invalidAttributeValue;

        public Diagnostic(
            int invalidReason,
            ElementModel invalidElement)
        {
            this(invalidReason, invalidElement, null, null);
        }

        public Diagnostic(
            int invalidReason,
            ElementModel invalidElement, 
            String invalidAttributeName)
        {
            this(invalidReason, invalidElement, invalidAttributeName, null);
        }

        public Diagnostic(
            int invalidReason,
            ElementModel invalidElement, 
            String invalidAttributeName,
            String invalidAttributeValue)
        {
            super(invalidReason, invalidElement, null);

            this.invalidAttributeName = invalidAttributeName;
            this.invalidAttributeValue = invalidAttributeValue;

            // The message gets the element type name, the attribute name and the value in that
            // order; msg drops arguments from the first null on, so the two-argument constructor
            // passes only the type name.
            message = msg(
                messageIds[invalidReason], 
                invalidElement.getElementTypeName(), 
                invalidAttributeName,
                invalidAttributeValue);
        }
    }

    public ElementAttributeChecker() {
        this(null);
    }

    /**
     * @param document can be null.
     */
    public ElementAttributeChecker(DocumentModel document) {
        setDocument(document);
    }

    /**
     * @param document can be null.
     */
    public void setDocument(DocumentModel document) {
        this.doc = document;

        if (this.doc == null)
            this.docType = null;
        else
            this.docType = this.doc.getDocumentType();

        // Rebuilt from scratch on each call so no information from a previous document survives.
        this.elemTypeInfo.clear();

        if (this.docType != null) {
            Enumeration iter = this.docType.getElementTypes();
            while (iter.hasMoreElements()) {
                ElementTypeModel elemType = 
                    (ElementTypeModel) iter.nextElement();
            
                ElementTypeInfo info = new ElementTypeInfo();
                info.elementType = elemType;

                int attrDefCount = elemType.getAttributeDefinitionCount();
                if (attrDefCount != 0) {
                    String[] list = new String[attrDefCount];
                    int listSize = 0;

                    Enumeration iter2 = elemType.getAttributeDefinitions();
                    while (iter2.hasMoreElements()) {
                        AttributeDefinitionModel attrDef =
                            (AttributeDefinitionModel) iter2.nextElement();

                        // Presence 1: required attribute.
                        if (attrDef.getAttributePresence() == 1) {
                            list[listSize++] = attrDef.getAttributeName();
                        }
                    }

                    // The list was sized for all definitions. For example, three definitions of
                    // which one is #REQUIRED give listSize 1, so a one-element copy is made; when
                    // every attribute is required the list is used as is.
                    if (listSize == list.length) {
                        info.requiredAttributeNames = list;
                    } else {
                        info.requiredAttributeNames = new String[listSize];
                        System.arraycopy(list, 0,
                            info.requiredAttributeNames, 0, listSize);
                    }
                } else {
                    // An empty array rather than null lets check test the length without a null
                    // check.
                    info.requiredAttributeNames = new String[0];
                }

                // Keyed by type name, so a later type with the same name would replace the earlier
                // entry.
                this.elemTypeInfo.put(elemType.getElementTypeName(), info);
            }
        } else
            this.elemTypeInfo.clear();
    }

    public DocumentModel getDocument() {
        return this.doc;
    }

    /**
     * Checks the attributes of an element.
     *
     * @return Can be empty, never null.
     */
    public Diagnostic[] check(ElementModel element) {
        Vector diagnostics = new Vector();
        check(element, true, diagnostics);

        Diagnostic[] result = new Diagnostic[diagnostics.size()];
        diagnostics.copyInto(result);
        return result;
    }

    /**
     * Checks the attributes of an element.
     *
     * @param xref whether to also check ID values and ID references
     * against the whole document.
     */
    public void check(
        ElementModel element, boolean xref, Vector diagnostics)
    {
        // An undeclared element yields this single diagnostic; none of its attributes, required or
        // present, are checked.
        ElementTypeInfo info = (ElementTypeInfo) 
            this.elemTypeInfo.get(element.getElementTypeName());
        if (info == null) {
            diagnostics.addElement(new Diagnostic(UNDECLARED_ELEMENT, element));
            return;
        }

        String[] reqAttrNames = info.requiredAttributeNames;

        // Nothing can be wrong when no attribute is present and none is required.
        if (reqAttrNames.length == 0 &&
            element.getElementAttributeCount() == 0)
            return;

        ElementTypeModel elemType = info.elementType;

        // Cleared so that the first ID or reference attribute builds a fresh map from the
        // document's current state and the remaining attributes of this element reuse it; it is
        // cleared again afterwards so no stale map remains.
        this.idToElementMap = null;

        Enumeration iter = element.getElementAttributes();
        while (iter.hasMoreElements()) {
            String[] pair = (String[]) iter.nextElement();
            checkAttribute(elemType, element, pair[0], pair[1], xref, diagnostics);
        }

        this.idToElementMap = null;

        // Missing required attributes are reported after all diagnostics about present attributes.
        for (int i = 0; i < reqAttrNames.length; ++i) {
            if (element.getElementAttribute(reqAttrNames[i]) == null)
                diagnostics.addElement(
                    new Diagnostic(MISSING_REQUIRED_VALUE, 
                        element, reqAttrNames[i]));
        }
    }

    /**
     * Returns the first diagnostic found for the attribute, or null.
     */
    public Diagnostic checkAttribute(
        ElementModel element, String name, String value)
    {
        ElementTypeInfo info = (ElementTypeInfo)
            this.elemTypeInfo.get(element.getElementTypeName());
        if (info == null)
            return new Diagnostic(UNDECLARED_ELEMENT, element);

        // Same reset pattern as check, with cross-reference checking always on.
        this.idToElementMap = null;
        Vector diagnostics = new Vector();
        checkAttribute(info.elementType, element, name, value, true, diagnostics);
        this.idToElementMap = null;

        // Several diagnostics may be collected but only the first is returned: a fixed attribute
        // whose value is not a Name gives NOT_A_NAME, then DIFFERENT_FROM_FIXED_VALUE, and only
        // NOT_A_NAME is returned.
        return diagnostics.size() > 0 ? 
            (Diagnostic) diagnostics.elementAt(0) : null;
    }

    /**
     * @param xref whether to also check ID values and ID references
     * against the whole document.
     */
    public void checkAttribute(
        ElementTypeModel elementType, ElementModel element,
        String name, String value, boolean xref,
        Vector diagnostics)
    {
        // An undeclared attribute stops here, with no type or presence check.
        AttributeDefinitionModel attrDef =
            elementType.getAttributeDefinition(name);
        if (attrDef == null) {
            diagnostics.addElement(new Diagnostic(UNDECLARED_ATTRIBUTE, element, name));
            return;
        }

        // id is set only for a valid ID value and idRefs only when every reference is a valid
        // Name; together they decide whether the cross-reference step below runs.
        String id = null;
        String[] idRefs = null;

        switch (attrDef.getAttributeType()) {
        case 1: // ID
            if (XMLUtil.isName(value))
                id = value;
            else
                diagnostics.addElement(new Diagnostic(NOT_A_NAME, element, name, value));
            break;

        case 2: // single ID reference
            if (XMLUtil.isName(value))
                idRefs = new String[] { value };
            else
                diagnostics.addElement(new Diagnostic(NOT_A_NAME, element, name, value));
            break;

        case 3: // list of ID references
            {
                // An empty value gives one EMPTY_LIST diagnostic and is not split.
                if (value.length() == 0) {
                    diagnostics.addElement(new Diagnostic(EMPTY_LIST, element, name));
                    break;
                }
                boolean errors = false;

                // Split on single spaces; each item is tested on its own, giving one NOT_A_NAME
                // per bad item.
                idRefs = StringUtil.split(value, ' ');

                for (int i = 0; i < idRefs.length; ++i) {
                    if (!XMLUtil.isName(idRefs[i])) {
                        diagnostics.addElement(new Diagnostic(NOT_A_NAME, element, name, idRefs[i]));
                        errors = true;
                    }
                }

                // If any item is bad, none of the references is resolved, so a malformed list
                // yields only NOT_A_NAME diagnostics.
                if (errors)
                    idRefs = null;
            }
            break;

        case 4: // single entity
            if (XMLUtil.isName(value)) {
                // Dereferences docType, which setDocument leaves non-null whenever elemTypeInfo
                // has entries.
                if (this.docType.getUnparsedEntity(value) == null)
                    diagnostics.addElement(new Diagnostic(NOT_AN_ENTITY, element, name, value));
            } else
                diagnostics.addElement(new Diagnostic(NOT_A_NAME, element, name, value));
            break;

        case 5: // list of entities
            {
                if (value.length() == 0) {
                    diagnostics.addElement(new Diagnostic(EMPTY_LIST, element, name));
                    break;
                }

                // Entity names are not resolved in the cross-reference step, so each item is
                // looked up here and the loop reports every bad item.
                String[] list = StringUtil.split(value, ' ');
                for (int i = 0; i < list.length; ++i) {
                    if (XMLUtil.isName(list[i])) {
                        if (this.docType.getUnparsedEntity(list[i]) == null)
                            diagnostics.addElement(new Diagnostic(NOT_AN_ENTITY, element, name, list[i]));
                    } else
                        diagnostics.addElement(new Diagnostic(NOT_A_NAME, element, name, list[i]));
                }
            }
            break;

        case 6: // single name token
            if (!XMLUtil.isNmtoken(value))
                diagnostics.addElement(new Diagnostic(NOT_A_NMTOKEN, element, name, value));
            break;

        case 7: // list of name tokens
            {
                if (value.length() == 0) {
                    diagnostics.addElement(new Diagnostic(EMPTY_LIST, element, name));
                    break;
                }

                String[] list = StringUtil.split(value, ' ');
                for (int i = 0; i < list.length; ++i) {
                    if (!XMLUtil.isNmtoken(list[i]))
                        diagnostics.addElement(new Diagnostic(NOT_A_NMTOKEN, element, name, list[i]));
                }
            }
            break;

        case 8:
        case 9: // enumerated values
            {
                // Matching uses String.equals, so it is exact and case-sensitive: "Red" does not
                // match "red".
                String[] list = attrDef.getAttributeEnumeratedValues();

                boolean found = false;
                for (int i = 0; i < list.length; ++i) {
                    if (value.equals(list[i])) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    diagnostics.addElement(new Diagnostic(OUTSIDE_ENUMERATION, element, name, value));
            }
            break;

        // Any other type code puts no constraint on the value.
        default:
            // Nothing to do.
            break;
        }

        // Presence 3: fixed value.
        if (attrDef.getAttributePresence() == 3) {
            if (!value.equals(attrDef.getAttributeDefaultValue()))
                diagnostics.addElement(
                    new Diagnostic(DIFFERENT_FROM_FIXED_VALUE, 
                        element, name, value));
        }

        // Runs only with a valid ID or a fully valid reference list; the map is built at most once
        // per check call.
        if (xref && (id != null || idRefs != null)) {
            if (this.idToElementMap == null)
                this.idToElementMap = getIdToElementMap();

            // id and idRefs are never both set, so id == null means idRefs holds the references.
            if (id == null) {
                for (int i = 0; i < idRefs.length; ++i) {
                    if (this.idToElementMap.get(idRefs[i]) == null)
                        diagnostics.addElement(
                            new Diagnostic(NO_MATCHING_ID, 
                                element, name, idRefs[i]));
                }
            } else {
                // Because pass 1 overwrites on put, the map holds the last element in traversal
                // order carrying this ID. Example: E1 and E2 both have ID "a", the map gives a to
                // E2, so checking E1 reports DUPLICATE_ID and checking E2 does not. The mapped !=
                // element test lets an element keep its own ID when it is checked again.
                ElementModel mapped = (ElementModel) this.idToElementMap.get(id);
                if (mapped != null && mapped != element)
                    diagnostics.addElement(
                        new Diagnostic(DUPLICATE_ID, element, name, id));
            }
        }
    }

    /**
     * Checks ID/IDRef/IDRefs attributes.
     *
     * @return Can be empty, never null.
     */
    public Diagnostic[] checkXRef() {
        Vector diagnostics = new Vector();
        checkXRef(diagnostics);

        Diagnostic[] result = new Diagnostic[diagnostics.size()];
        diagnostics.copyInto(result);
        return result;
    }

    /**
     * Checks ID/IDRef/IDRefs attributes.
     */
    public void checkXRef(Vector diagnostics) {
        // Without a document type there are no element type definitions to check against.
        if (this.docType == null)
            return;

        this.diagnostics = diagnostics;
        this.idToElementMap = new Hashtable();

        // Pass 1 must finish before pass 2 so that a reference to an ID declared later in the
        // document still resolves.
        this.pass = 1;

        ElementModel root = this.doc.getRootElement();
        Traversal.traverse(root, this);

        this.pass = 2;

        Traversal.traverse(root, this);

        // The map is dropped, while the diagnostics field keeps pointing at the caller's vector.
        this.idToElementMap = null;
    }

    /**
     * Builds a map (ID value -> element) of the document.
     * <br>
     * This method does not report diagnostics, not even duplicate IDs.
     */
    public Hashtable getIdToElementMap() {
        // A null diagnostics makes enterElement skip duplicate reports, and only pass 1 runs; doc
        // must be non-null because its root element is taken.
        this.diagnostics = null;
        this.idToElementMap = new Hashtable();
        this.pass = 1;

        Traversal.traverse(this.doc.getRootElement(), this);

        // The field is cleared so that a later check builds its own map; the caller keeps the
        // returned one.
        Hashtable result = this.idToElementMap;
        this.idToElementMap = null;
        return result;
    }

    /**
     * Tests whether the attribute name is a <code>Name</code>.
     */
    public static Diagnostic checkAttributeName(ElementModel element, String name) {
        // Static because it needs neither the document nor its type definitions.
        return XMLUtil.isName(name) ? null :
            new Diagnostic(INVALID_ATTRIBUTE_NAME, element, name);
    }

    // Traversal.Handler implementation -----------------------------

    public Object enterElement(ElementModel element) {
        // Elements without attributes or with an undeclared type contribute nothing in either
        // pass.
        if (element.getElementAttributeCount() == 0)
            return null;

        ElementTypeInfo info = (ElementTypeInfo) 
            this.elemTypeInfo.get(element.getElementTypeName());
        if (info == null)
            return null;

        ElementTypeModel elemType = info.elementType;

        if (this.pass == 1) {
            // Only the first ID attribute of an element is recorded.
            Enumeration iter = element.getElementAttributes();
            while (iter.hasMoreElements()) {
                String[] pair = (String[]) iter.nextElement();
                AttributeDefinitionModel attrDef = 
                    elemType.getAttributeDefinition(pair[0]);
                if (attrDef == null)
                    continue;

                if (attrDef.getAttributeType() == 1) {
                    // put returns the element already recorded for this value, so the second and
                    // later elements with a repeated ID are reported, and the map then points at
                    // the latest of them.
                    if (this.idToElementMap.put(pair[1], element) != null &&
                        this.diagnostics != null)
                        this.diagnostics.addElement(new Diagnostic(DUPLICATE_ID, element, pair[0], pair[1]));
                    break;
                }
            }
        } else { // pass == 2
            Enumeration iter = element.getElementAttributes();
            while (iter.hasMoreElements()) {
                String[] pair = (String[]) iter.nextElement();
                AttributeDefinitionModel attrDef = 
                    elemType.getAttributeDefinition(pair[0]);
                if (attrDef == null)
                    continue;

                // Pass 2 looks references up in the complete map; values are not checked for Name
                // syntax here, and attribute types other than ID references are ignored.
                switch (attrDef.getAttributeType()) {
                case 2: // single ID reference
                    if (this.idToElementMap.get(pair[1]) == null)
                        this.diagnostics.addElement(
                            new Diagnostic(NO_MATCHING_ID, 
                                element, pair[0], pair[1]));
                    break;

                case 3: // list of ID references
                    {
                        // Each item is looked up separately, giving one NO_MATCHING_ID per
                        // unresolved item.
                        String[] idRefs = StringUtil.split(pair[1], ' ');

                        for (int i = 0; i < idRefs.length; ++i) {
                            if (this.idToElementMap.get(idRefs[i]) == null)
                                this.diagnostics.addElement(new Diagnostic(NO_MATCHING_ID, element, pair[0], idRefs[i]));
                        }
                    }
                }
            }
        }

        // Both passes work only through side effects on the fields, so the handler always returns
        // null.
        return null;
    }

    public Object leaveElement(ElementModel element) {
        return null;
    }

    public Object processText(TextModel text) {
        return null;
    }

    /**
     * @param second can be null.
     * @param third can be null.
     */
    private static String msg(
        String id, Object first, Object second, Object third)
    {
        // If the bundle failed to load, resourceBundle is null and getString throws; that case,
        // like a missing key, is caught and the bare id is returned as the message.
        String message = null;

        try {
            message = resourceBundle.getString(id);
        } catch (Exception e) {
            return id;
        }

        Object[] args;

        // Arguments stop at the first null, so with second null a set third is ignored, and
        // MessageFormat leaves placeholders without an argument, such as {1}, as literal text.
        if (first == null)
            args = new Object[0];
        else if (second == null)
            args = new Object[] { first };
        else if (third == null)
            args = new Object[] { first, second };
        else
            args = new Object[] { first, second, third };

        return MessageFormat.format(message, args);
    }

    /**
     * Declared before the static block because static initializers run in textual order, so this
     * null is assigned before the block loads the bundle.
     */
    private static ResourceBundle resourceBundle = null;

    static {
        try {
            // Loaded once when the class is initialized; a missing bundle leaves the field null,
            // and msg then falls back to the message ids.
            resourceBundle = ResourceBundle.getBundle(
                "com.obdelio.xmledit.modeltool.ElemAttrCheckerRes");
        } catch (MissingResourceException e) {
            // Ignored.
        }
    }
}
