package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;

import fr.bravitec.util.RE;
import fr.bravitec.util.REFactory;
import fr.bravitec.util.REFactoryImpl;
import fr.bravitec.util.RESyntaxException;
import com.obdelio.xmledit.util.StringUtil;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Checks the structural validity of elements against the document type of
 * their document.
 */
public class ElementStructureChecker {
    /**
     * This element is invalid because it is not declared in the used
     * document type.
     */
    public static final int UNDECLARED_ELEMENT = 0;

    /**
     * The content of this element is invalid because it must be
     * <em>empty</em> but it actually has child elements.
     */
    public static final int ELEMENT_NOT_EMPTY = 1;

    /**
     * The content of this element is invalid because it has element
     * content but contains <em>unexpected</em> PCDATA.
     */
    public static final int UNEXPECTED_PCDATA = 2;

    /**
     * The content of this element is invalid because it contains a child
     * element whose element type is <em>undeclared</em>.
     */
    public static final int UNDECLARED_CHILD = 3;

    /**
     * The content of this element is invalid because it has <em>mixed</em>
     * content but contains an <em>invalid</em> child element.
     */
    public static final int INVALID_CHILD = 4;

    /**
     * The content of this element is invalid because its <em>element</em>
     * content definition is not matched.
     */
    public static final int INVALID_ELEMENT_CONTENT = 5;

    /**
     * Indexed by the invalid-reason constants, so the order of this array must follow
     * UNDECLARED_ELEMENT through INVALID_ELEMENT_CONTENT.
     */
    private static final String[] messageIds = {
        "undeclaredElement", // UNDECLARED_ELEMENT
        "elementNotEmpty", // ELEMENT_NOT_EMPTY
        "unexpectedPCDATA", // UNEXPECTED_PCDATA
        "undeclaredChild", // UNDECLARED_CHILD
        "invalidChild", // INVALID_CHILD
        "invalidElementContent", // INVALID_ELEMENT_CONTENT
    };

    public static class Diagnostic extends ElementCheckerDiagnostic {
        /**
         * The invalid child element or PCDATA. This field is non-null
         * when <code>invalidReason == UNEXPECTED_PCDATA</code>,
         * <code>invalidReason == UNDECLARED_CHILD</code> or
         * <code>invalidReason == INVALID_CHILD</code>.
         */
        public SubelementModel invalidSubelement;

        public Diagnostic(int invalidReason, ElementModel invalidElement) {
            this(invalidReason, invalidElement, null);
        }

        public Diagnostic(int invalidReason, ElementModel invalidElement,
                          SubelementModel invalidSubelement)
        {
            super(invalidReason, invalidElement, null);

            this.invalidSubelement = invalidSubelement;

            final String childTypeName;
            if(invalidSubelement == null) {
                childTypeName = null;
            } else if(invalidSubelement.getSubelementType() == 0) // PCDATA
            {
                childTypeName = "#PCDATA";
            } else {
                childTypeName =
                    ((ElementModel)invalidSubelement).getElementTypeName();
            }

            // childTypeName is null for reasons without a subelement, and msg then formats the
            // message with the element type name alone.
            message = msg(messageIds[invalidReason],
                          invalidElement.getElementTypeName(), childTypeName);
        }
    }

    /*
     * Compact (as-short-as-possible) definition of an element type.
     */
    private static class ElementTypeCode {
        /*
         * The element type name.
         */
        public String name;

        /*
         * A letter (character for which Character.isLetter() returns true)
         * unique across all declared element types.
         */
        public char code;

        public ElementTypeCode(String name, char code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * A buffer for incremental building of an element's content in an efficient
     * way, when a call to
     * {@link ElementStructureChecker#checkElementContent(ElementTypeModel,ElementContentBuffer) checkElementContent}
     * is about to be done.
     */
    public class ElementContentBuffer {
        /**
         * Holds one ElementTypeCode.code per appended child, the same encoding that the content
         * matchers expect.
         */
        private StringBuffer codes;

        public ElementContentBuffer() {
            codes = new StringBuffer();
        }

        /**
         * Clears this ElementContentBuffer in order to re-use it for validating
         * another element content.
         */
        public void clear() {
            // Allocates a new buffer only when something was appended, so clearing an empty buffer
            // costs nothing.
            if(codes.length() > 0) {
                codes = new StringBuffer();
            }
        }

        /**
         * Appends a subelement to this buffer.
         *
         * @param sub the child element (or subelement) of an element for
         * which incremental validation is about to be done.
         * @return false for PCDATA and for elements having an undeclared
         * element type (nothing is appended in that case); true otherwise.
         */
        public boolean append(SubelementModel sub) {
            if(sub.getSubelementType() == 0) { // PCDATA
                return false;
            } else {
                return append(((ElementModel)sub).getElementTypeName());
            }
        }

        /**
         * Appends a child element to this buffer.
         *
         * @param element the child element of an element for which
         * incremental validation is about to be done.
         * @return false for elements having an undeclared element type
         * (nothing is appended in that case); true otherwise.
         */
        public boolean append(ElementModel element) {
            return append(element.getElementTypeName());
        }

        /**
         * Appends the name of the element type of a child element to this
         * buffer.
         *
         * @param elemTypeName the name of the element type of the child
         * element of an element for which incremental validation is about
         * to be done.
         * @return false if the element type <code>elemTypeName</code> is
         * undeclared (nothing is appended in that case); true otherwise.
         */
        public boolean append(String elemTypeName) {
            // Looks the code up in the enclosing checker's current table. Codes appended before a
            // later setDocument call therefore come from the previous document type.
            ElementTypeCode code =
                (ElementTypeCode)elemTypeCodes.get(elemTypeName);

            if(code == null) {
                return false;
            } else {
                codes.append(code.code);
                return true;
            }
        }
    }

    // -----------------------------------------------------------------------

    private REFactory reFactory = new REFactoryImpl();

    private DocumentModel doc;

    /*
     * Some caches.
     */
    private DocumentTypeModel docType;
    private Hashtable elemTypeCodes;
    private Hashtable elemContentMatchers;
    private Hashtable mixedContentChildTypeNames;
    private Hashtable elementContentChildTypeNames;
    private String[] declaredElemTypeNames;
    private String[] declaredTextContainerNames;

    // -----------------------------------------------------------------------
    // Constructors.
    // -----------------------------------------------------------------------

    /**
     * Creates an ElementStructureChecker which cannot validate any element
     * until {@link ElementStructureChecker#setDocument setDocument} is
     * invoked. Equivalent to <code>ElementStructureChecker(null)</code>.
     */
    public ElementStructureChecker() {
        this(null);
    }

    /**
     * Creates an ElementStructureChecker that can validate elements created
     * in the specified document.
     * <p>
     * Note that you can also invoke
     * {@link ElementStructureChecker#setDocument setDocument} to make an
     * ElementStructureChecker created using the default constructor
     * {@link ElementStructureChecker#ElementStructureChecker()
     * ElementStructureChecker()} suitable for validating elements created in a
     * specific document.
     *
     * @param document the document or null.
     */
    public ElementStructureChecker(DocumentModel document) {
        setDocument(document);
    }

    /**
     * Sets the document whose elements this ElementStructureChecker must be
     * able to validate.
     * <p>
     * Note that an ElementStructureChecker created using the default
     * constructor {@link ElementStructureChecker#ElementStructureChecker()
     * ElementStructureChecker()} can't validate any element until
     * <code>setDocument(document)</code> is invoked.
     *
     * @param document the document or null.
     */
    public void setDocument(DocumentModel document) {
        this.doc = document;

        // Every cache is reset first, so nothing computed for a previous document survives, even
        // when the new document or its document type is null.
        docType = null;
        elemTypeCodes = null;
        elemContentMatchers = null;
        mixedContentChildTypeNames = null;
        elementContentChildTypeNames = null;
        declaredElemTypeNames = null;
        declaredTextContainerNames = null;

        if(doc != null) {
            docType = doc.getDocumentType();
            if(docType == null) {
                return;
            }

            // The caches are created only when a document type exists. Methods that reach them
            // check docType for null first.
            elemTypeCodes = new Hashtable();
            elemContentMatchers = new Hashtable();
            mixedContentChildTypeNames = new Hashtable();
            elementContentChildTypeNames = new Hashtable();

            Vector elemTypeNames = new Vector();
            Vector textContainerNames = new Vector();

            Enumeration iter = docType.getElementTypes();

            // Codes are assigned in the order the document type lists its element types.
            char code = '@'; // before 'A'
            while(iter.hasMoreElements()) {
                ElementTypeModel elemType =
                    (ElementTypeModel)iter.nextElement();

                String elemTypeName = elemType.getElementTypeName();

                // Content types 1 (any) and 2 (mixed) may contain text.
                switch(elemType.getElementContentType()) {
                case 1:
                case 2:
                    textContainerNames.addElement(elemTypeName);
                    break;
                }

                // Element types with content type 4 are excluded from the declared names.
                // Content-type-1 checks therefore reject children of those types, while
                // hasCompatibleContent treats type 4 like type 1.
                if(elemType.getElementContentType() != 4)
                {
                    elemTypeNames.addElement(elemTypeName);
                }

                // Advance to the next character that is a letter, so every declared type gets a
                // one-character code that a regex reads as a literal. Starting from '@', the first
                // type gets 'A', the 27th skips '[' through '`' and gets 'a'. Content type 4 types
                // get a code too, although they are left out of declaredElemTypeNames.
                for(++code; !Character.isLetter(code);) {
                    if(code == Character.MAX_VALUE) {
                        // docType is cleared before throwing, so later calls behave as if the
                        // document had no document type.
                        docType = null;
                        throw new RuntimeException(
                            "internal error: too many element types");
                    }
                    ++code;
                }

                elemTypeCodes.put(elemTypeName,
                                  new ElementTypeCode(elemTypeName, code));
            }

            declaredElemTypeNames = new String[elemTypeNames.size()];
            elemTypeNames.copyInto(declaredElemTypeNames);

            declaredTextContainerNames =
                new String[textContainerNames.size()];
            textContainerNames.copyInto(declaredTextContainerNames);
        }
    }

    /**
     * Returns the current document.
     */
    public DocumentModel getDocument() {
        return doc;
    }

    // -----------------------------------------------------------------------
    // Checking element structure
    // -----------------------------------------------------------------------

    /**
     * Validates the specified element according to the rules imposed by its
     * element type.
     *
     * @return null if the element is valid; a diagnostic otherwise.
     */
    public Diagnostic check(ElementModel element) {
        final String elemTypeName = element.getElementTypeName();
        ElementTypeModel elemType;

        // Without a document type, every element is reported as undeclared.
        if((docType == null) ||
           ((elemType = docType.getElementType(elemTypeName)) == null))
        {
            return new Diagnostic(UNDECLARED_ELEMENT, element);
        }

        switch(elemType.getElementContentType()) {
        case 0: // empty content
            {
                return (element.getSubelementCount() == 0) ?
                    null :
                    new Diagnostic(ELEMENT_NOT_EMPTY, element);
            }

        case 1: // any content
            {
                // Any content accepts PCDATA and any child whose type is in the declared-names
                // list.
                String[] list = getDeclaredElementTypeNames();

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() != 0) { // not PCDATA
                        if(!StringUtil.contains(
                                list,
                                ((ElementModel)sub).getElementTypeName()))
                        {
                            return new Diagnostic(UNDECLARED_CHILD,
                                                  element, sub);
                        }
                    }
                    sub = sub.getNextSubelement();
                }
                return null;
            }

        case 2: // mixed content
            {
                // Mixed content accepts PCDATA and only the child types listed in the mixed
                // declaration.
                String[] list =
                    getMixedContentChildTypeNames(elemTypeName);

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() != 0) { // not PCDATA
                        if(!StringUtil.contains(
                                list,
                                ((ElementModel)sub).getElementTypeName()))
                        {
                            return new Diagnostic(INVALID_CHILD,
                                                  element, sub);
                        }
                    }
                    sub = sub.getNextSubelement();
                }
                return null;
            }

        case 3: // element content
            {
                // Element content is checked in two steps. First the children are encoded, and any
                // PCDATA or undeclared child stops the check early. Then the resulting code string
                // must match the content model.
                StringBuffer codes = new StringBuffer();

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() == 0) { // PCDATA
                        return new Diagnostic(UNEXPECTED_PCDATA,
                                              element, sub);
                    }

                    ElementTypeCode code = (ElementTypeCode)
                        elemTypeCodes.get(((ElementModel)sub).getElementTypeName());

                    if(code == null) {
                        return new Diagnostic(UNDECLARED_CHILD, element, sub);
                    }

                    codes.append(code.code);

                    sub = sub.getNextSubelement();
                }

                RE re = getElementContentMatcher(elemTypeName);
                return (re.search(codes.toString())) ?
                    null :
                    new Diagnostic(INVALID_ELEMENT_CONTENT, element);
            }

        // An unknown content type is reported as an undeclared element.
        default:
            return new Diagnostic(UNDECLARED_ELEMENT, element);
        }
    }

    /**
     * For element content only.
     */
    private RE getElementContentMatcher(String elemTypeName) {
        // Compiled matchers are cached per element type name. The null results below are not
        // cached, so they are computed again on each call.
        RE re = (RE)elemContentMatchers.get(elemTypeName);
        if(re == null) {
            ElementTypeModel elemType = docType.getElementType(elemTypeName);
            if(elemType == null) {
                return null;
            }

            ElementContentModel contentModel =
                elemType.getElementContent();

            if(contentModel == null) {
                return null;
            }

            // The children of an element are encoded as one code per child, so anchoring with '^'
            // and '$' makes the whole string match the content model, not a part of it. For
            // example, a sequence of types coded A and B, followed by '*', gives "^(AB)*$".
            StringBuffer pattern = new StringBuffer();
            pattern.append('^');
            appendPattern(contentModel, pattern);
            pattern.append('$');

            try {
                re = reFactory.createRE(pattern.toString(), 0);
            } catch(RESyntaxException e) {
                // Clearing docType makes the checker act as if there were no document type after
                // this failure.
                docType = null;
                throw new RuntimeException("internal error: '" + pattern +
                    "' invalid RE: " + e.getMessage());
            }

            elemContentMatchers.put(elemTypeName, re);
        }
        return re;
    }

    /* For element content matcher. */
    private void appendPattern(ElementContentModel contentModel,
                               StringBuffer pattern)
    {
        int listType = contentModel.getListType();

        // List type 0 is a single element type and emits its code. Type 1 (choice) joins its
        // members with '|'. Any other list type is a sequence whose members are concatenated. Each
        // group is wrapped in parentheses so that the occurrence suffix applies to the whole
        // group.
        if(listType == 0) { // single element type
            ElementTypeModel elemType = contentModel.getElementType();
            String elemTypeName = elemType.getElementTypeName();
            ElementTypeCode code = (ElementTypeCode)
                elemTypeCodes.get(elemTypeName);

            if(code == null) {
                throw new RuntimeException("internal error: element type '" +
                    elemTypeName + "' has no code");
            }

            pattern.append(code.code);
        } else {
            ElementContentModel[] list = contentModel.getList();

            pattern.append('(');
            appendPattern(list[0], pattern);

            for(int i = 1, last = list.length; i < last; ++i) {
                if(listType == 1) { // choice
                    pattern.append('|');
                }

                appendPattern(list[i], pattern);
            }

            pattern.append(')');
        }

        // The occurrence suffix is derived from (min, max). (0,1) gives '?', (0,unbounded) gives
        // '*', (0,n) gives "{0,n}", (1,1) gives nothing, (1,unbounded) gives '+', (1,n) gives
        // "{1,n}", and any other min gives "{min,max}". For example, min 2 and max 3 give "{2,3}".
        int minOccur = contentModel.getMinOccurences();
        int maxOccur = contentModel.getMaxOccurences();

        switch(minOccur) {
        case 0:
            if(maxOccur == 1) {
                pattern.append('?');
            } else if(maxOccur == Integer.MAX_VALUE) {
                pattern.append('*');
            } else {
                pattern.append('{');
                pattern.append(0);
                pattern.append(',');
                pattern.append(maxOccur);
                pattern.append('}');
            }
            break;

        case 1:
            if(maxOccur == Integer.MAX_VALUE) {
                pattern.append('+');
            } else if(maxOccur != 1) {
                pattern.append('{');
                pattern.append(1);
                pattern.append(',');
                pattern.append(maxOccur);
                pattern.append('}');
            }
            break;

        default:
            pattern.append('{');
            pattern.append(minOccur);
            pattern.append(',');
            pattern.append(maxOccur);
            pattern.append('}');
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Queries
    // -----------------------------------------------------------------------

    /**
     * Returns the names of all declared element types, except those whose
     * content type is 4, in the order in which the document type lists
     * them. Returns null if there is no document type.
     */
    public String[] getDeclaredElementTypeNames() {
        return declaredElemTypeNames;
    }

    /**
     * Returns the names of element types having an any or a mixed content
     * model, in the order in which the document type lists them.
     * Returns null if there is no document type.
     */
    public String[] getDeclaredTextContainerNames() {
        return declaredTextContainerNames;
    }

    /**
     * Equivalent to
     * <code>getMixedContentChildTypeNames(element.getElementTypeName())</code>.
     */
    public String[] getMixedContentChildTypeNames(ElementModel element) {
        return getMixedContentChildTypeNames(element.getElementTypeName());
    }

    /**
     * Returns the names of the element types allowed as child elements in
     * the mixed content of the element type named <code>elemTypeName</code>.
     * Returns null if there is no document type, if <code>elemTypeName</code>
     * is not declared or if its element type has no mixed element types.
     */
    public String[] getMixedContentChildTypeNames(String elemTypeName) {
        if(docType == null) {
            return null;
        }

        String[] list = (String[])mixedContentChildTypeNames.get(
                            elemTypeName);

        if(list != null) {
            return list;
        }

        ElementTypeModel elemType = docType.getElementType(elemTypeName);
        if(elemType == null) {
            return null;
        }

        ElementTypeModel[] mix = elemType.getMixedElementTypes();
        if(mix == null) {
            return null;
        }

        // The order follows the mixed element types as the element type returns them.
        list = new String[mix.length];
        for(int i = 0; i < mix.length; ++i) {
            list[i] = mix[i].getElementTypeName();
        }

        mixedContentChildTypeNames.put(elemTypeName, list);

        return list;
    }

    /**
     * Equivalent to
     * <code>getElementContentChildTypeNames(element.getElementTypeName())</code>.
     */
    public String[] getElementContentChildTypeNames(ElementModel element) {
        return getElementContentChildTypeNames(element.getElementTypeName());
    }

    /**
     * Returns the <em>distinct</em> names of the element types used in the
     * element content model of the element type named
     * <code>elemTypeName</code>.
     * Returns null if there is no document type, if <code>elemTypeName</code>
     * is not declared or if it has no element content model.
     */
    public String[] getElementContentChildTypeNames(String elemTypeName) {
        if(docType == null) {
            return null;
        }

        String[] typeNames =
            (String[])elementContentChildTypeNames.get(elemTypeName);

        if(typeNames != null) {
            return typeNames;
        }

        ElementTypeModel elemType = docType.getElementType(elemTypeName);
        if(elemType == null) {
            return null;
        }

        ElementContentModel contentModel = elemType.getElementContent();
        if(contentModel == null) {
            return null;
        }

        // Names are collected depth-first in order of first appearance. For example, a model (a,
        // (b | a)*) yields {a, b}.
        Vector list = new Vector();
        addElementContentChildTypeNames(contentModel, list);

        typeNames = new String[list.size()];
        list.copyInto(typeNames);

        elementContentChildTypeNames.put(elemTypeName, typeNames);

        return typeNames;
    }

    /* For getElementContentChildTypeNames. */
    private static void addElementContentChildTypeNames(
        ElementContentModel contentModel, Vector list)
    {
        switch(contentModel.getListType()) {
        case 0: // single element type
            {
                ElementTypeModel elemType = contentModel.getElementType();
                String elemTypeName = elemType.getElementTypeName();

                // Skips duplicates, since a type may occur several times in one model.
                if(list.indexOf(elemTypeName) < 0) {
                    list.addElement(elemTypeName);
                }
            }
            break;

        // Both choice (1) and sequence (2) recurse into their members. Any other list type adds
        // nothing.
        case 1:
        case 2:
            {
                ElementContentModel[] seq = contentModel.getList();

                for(int i = 0; i < seq.length; ++i) {
                    addElementContentChildTypeNames(seq[i], list);
                }
            }
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Fast incremental validation.
    // -----------------------------------------------------------------------

    /**
     * Fast incremental validation of elements having element content in the
     * event that the specified child <code>child</code> of the specified
     * <code>element</code> is to be deleted.
     *
     * @return true if <code>element</code> will be deemed structurally valid
     * after the deletion of <code>child</code>.
     */
    public boolean checkElementContentIfDelete(ElementModel element,
                                               ElementModel child)
    {
        if(docType == null) {
            return false;
        }

        StringBuffer codes = new StringBuffer();

        // Children are compared by identity. If child is not among the children, the current
        // content is validated unchanged.
        SubelementModel sub = element.getFirstSubelement();
        while(sub != null) {
            if(sub == child) {
                // Ignore
            } else {
                // Any PCDATA among the remaining children makes element content invalid.
                if(sub.getSubelementType() == 0) { // PCDATA
                    return false;
                }

                ElementTypeCode code = (ElementTypeCode)
                    elemTypeCodes.get(((ElementModel)sub).getElementTypeName());

                if(code == null) {
                    return false;
                }

                codes.append(code.code);
            }

            sub = sub.getNextSubelement();
        }

        RE re = getElementContentMatcher(element.getElementTypeName());
        if(re == null) {
            return false;
        }

        return re.search(codes.toString());
    }

    /**
     * Fast incremental validation of elements having element content in the
     * event that an element having the specified element type
     * <code>elemTypeName</code> is to be inserted before the specified child
     * <code>child</code> of the specified <code>element</code>
     * (appended when <code>child</code> is null).
     *
     * @return true if <code>element</code> will be deemed structurally valid
     * after the insertion of an element having the specified element type
     * <code>elemTypeName</code> before <code>child</code>.
     */
    public boolean checkElementContentIfInsertBefore(ElementModel element,
                            ElementModel child, String elemTypeName)
    {
        if(docType == null) {
            return false;
        }

        StringBuffer codes = new StringBuffer();

        SubelementModel sub = element.getFirstSubelement();
        while(sub != null) {
            // The new type's code goes just before the code of child. For example, with children
            // coded A and C and a new type coded B inserted before C, the string is "ABC". If
            // child is not null and is not found, nothing is inserted.
            if(sub == child) {
                ElementTypeCode code =
                    (ElementTypeCode)elemTypeCodes.get(elemTypeName);

                if(code == null) {
                    return false;
                }

                codes.append(code.code);
            }

            // child itself is still encoded after the inserted code, so it must also be a
            // declared, non-PCDATA subelement.
            if(sub.getSubelementType() == 0) { // PCDATA
                return false;
            }

            ElementTypeCode code = (ElementTypeCode)
                elemTypeCodes.get(((ElementModel)sub).getElementTypeName());

            if(code == null) {
                return false;
            }

            codes.append(code.code);

            sub = sub.getNextSubelement();
        }

        // A null child means append, so the new code goes after all existing ones.
        if(child == null) {
            ElementTypeCode code =
                (ElementTypeCode)elemTypeCodes.get(elemTypeName);

            if(code == null) {
                return false;
            }

            codes.append(code.code);
        }

        RE re = getElementContentMatcher(element.getElementTypeName());
        if(re == null) {
            return false;
        }

        return re.search(codes.toString());
    }

    /**
     * Fast incremental validation of elements having element content in the
     * event that an element having the specified element type
     * <code>elemTypeName</code> is to be inserted after the specified child
     * <code>child</code> of the specified <code>element</code>
     * (inserted first when <code>child</code> is null).
     *
     * @return true if <code>element</code> will be deemed structurally valid
     * after the insertion of an element having the specified element type
     * <code>elemTypeName</code> after <code>child</code>.
     */
    public boolean checkElementContentIfInsertAfter(ElementModel element,
                            ElementModel child, String elemTypeName)
    {
        if(docType == null) {
            return false;
        }

        StringBuffer codes = new StringBuffer();

        // A null child means the new element goes first, before every existing child.
        if(child == null) {
            ElementTypeCode code =
                (ElementTypeCode)elemTypeCodes.get(elemTypeName);

            if(code == null) {
                return false;
            }

            codes.append(code.code);
        }

        SubelementModel sub = element.getFirstSubelement();
        while(sub != null) {
            if(sub.getSubelementType() == 0) { // PCDATA
                return false;
            }

            ElementTypeCode code = (ElementTypeCode)
                elemTypeCodes.get(((ElementModel)sub).getElementTypeName());

            if(code == null) {
                return false;
            }

            codes.append(code.code);

            // The new code is appended right after child's own code. If child is not null and is
            // not found, nothing is inserted.
            if(sub == child) {
                code = (ElementTypeCode)elemTypeCodes.get(elemTypeName);
                if(code == null) {
                    return false;
                }

                codes.append(code.code);
            }

            sub = sub.getNextSubelement();
        }

        RE re = getElementContentMatcher(element.getElementTypeName());
        if(re == null) {
            return false;
        }

        return re.search(codes.toString());
    }

    /**
     * Fast incremental validation of elements having element content in the
     * event that the specified child <code>child</code> of the specified
     * <code>element</code> is to be replaced by an element having the
     * specified element type <code>elemTypeName</code>.
     *
     * @return true if <code>element</code> will be deemed structurally valid
     * after the replacement of <code>child</code> by an element having the
     * specified element type <code>elemTypeName</code>.
     */
    public boolean checkElementContentIfReplace(ElementModel element,
                            ElementModel child, String elemTypeName)
    {
        if(docType == null) {
            return false;
        }

        StringBuffer codes = new StringBuffer();

        SubelementModel sub = element.getFirstSubelement();
        while(sub != null) {
            // PCDATA is rejected before the identity test, and the replaced child's own type does
            // not matter: only elemTypeName's code is used at its position.
            if(sub.getSubelementType() == 0) { // PCDATA
                return false;
            }

            ElementTypeCode code;
            if(sub == child) {
                code = (ElementTypeCode)elemTypeCodes.get(elemTypeName);
            } else {
                code = (ElementTypeCode)
                    elemTypeCodes.get(((ElementModel)sub).getElementTypeName());
            }

            if(code == null) {
                return false;
            }

            codes.append(code.code);

            sub = sub.getNextSubelement();
        }

        RE re = getElementContentMatcher(element.getElementTypeName());
        if(re == null) {
            return false;
        }

        return re.search(codes.toString());
    }

    // -----------------------------------------------------------------------
    // Element Content Structure (ECS) transformations.
    // -----------------------------------------------------------------------

    /**
     * Checks if the content of the specified <code>element</code> is
     * <em>compatible</em> with another element type, that is, if an element
     * belonging to this element type and having the same content would be
     * considered valid.
     *
     * @param element an element whose content is to be checked.
     * @param dstTypeName the name of the destination element type.
     * @return true if the content of the specified <code>element</code> is
     * compatible with the specified element type, or if there is no document
     * type or <code>dstTypeName</code> is not declared.
     */
    public boolean hasCompatibleContent(ElementModel element,
                                        String dstTypeName)
    {
        ElementTypeModel dstType;

        // Returns true, rather than false, when there is no document type or the destination type
        // is undeclared.
        if((docType == null) ||
            ((dstType = docType.getElementType(dstTypeName)) == null))
        {
            return true;
        }

        return hasCompatibleContent(element, dstType);
    }

    /**
     * Checks if the content of the specified <code>element</code> is
     * <em>compatible</em> with another element type.
     * @param element an element whose content is to be checked.
     * @param dstType the destination element type.
     * @return true if the content of the specified <code>element</code> is
     * compatible with the specified <code>dstType</code>.
     * @see ElementStructureChecker#hasCompatibleContent(ElementModel,String)
     */
    public boolean hasCompatibleContent(ElementModel element,
                                        ElementTypeModel dstType)
    {
        String dstTypeName = dstType.getElementTypeName();

        switch(dstType.getElementContentType()) {
        case 0: // empty content
            {
                return (element.getSubelementCount() == 0);
            }

        case 1:
        // Content type 4 is checked here the same way as any content, against the declared names.
        case 4:
            {
                String[] list = getDeclaredElementTypeNames();

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() != 0) { // not PCDATA
                        if(!StringUtil.contains(
                                list,
                                ((ElementModel)sub).getElementTypeName()))
                        {
                            return false;
                        }
                    }
                    sub = sub.getNextSubelement();
                }
                return true;
            }

        case 2: // mixed content
            {
                String[] list =
                    getMixedContentChildTypeNames(dstTypeName);

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() != 0) { // not PCDATA
                        if(!StringUtil.contains(
                                list,
                                ((ElementModel)sub).getElementTypeName()))
                        {
                            return false;
                        }
                    }
                    sub = sub.getNextSubelement();
                }
                return true;
            }

        case 3: // element content
            {
                // Same encoding as check(), but matched against the destination type's content
                // model.
                StringBuffer codes = new StringBuffer();

                SubelementModel sub = element.getFirstSubelement();
                while(sub != null) {
                    if(sub.getSubelementType() == 0) { // PCDATA
                        return false;
                    }

                    ElementTypeCode code = (ElementTypeCode)
                        elemTypeCodes.get(((ElementModel)sub).getElementTypeName());

                    if(code == null) {
                        return false;
                    }

                    codes.append(code.code);

                    sub = sub.getNextSubelement();
                }

                RE re = getElementContentMatcher(dstTypeName);
                return re.search(codes.toString());
            }

        default:
            return false;
        }
    }

    /**
     * Returns a new {@link ElementContentBuffer ElementContentBuffer} that
     * can be used with
     * {@link ElementStructureChecker#checkElementContent(ElementTypeModel, ElementContentBuffer) checkElementContent(elemType, buffer)}.
     *
     * @return the new ElementContentBuffer.
     */
    public ElementContentBuffer getElementContentBuffer() {
        // The buffer is bound to this checker and encodes with its current code table.
        return new ElementContentBuffer();
    }

    /**
     * Checks if the element content of the specified element type matches
     * a list of child elements or subelements that have been previously pushed
     * in the specified <code>buffer</code>.
     * <p>
     * <em>Note that the specified <code>buffer</code> is not re-initialized
     * before the method returns.</em>
     *
     * @param elementType an element type whose element content is to be
     * checked.
     * @param buffer a list of child elements having been added to
     * <code>buffer</code> using
     * {@link ElementStructureChecker.ElementContentBuffer#append append}
     * methods of <code>ElementContentBuffer</code>.
     * @return true if the content of <code>elementType</code> is element
     * content that matches the list of child elements or subelements pushed
     * in <code>buffer</code>.
     * @see ElementStructureChecker#hasCompatibleContent(ElementModel,String)
     */
    public boolean checkElementContent(ElementTypeModel  elementType,
                                       ElementContentBuffer buffer)
    {
        if(docType == null) {
            return false;
        }

        // Returns false when the type is undeclared or has no element content model.
        RE re = getElementContentMatcher(elementType.getElementTypeName());
        if(re == null) {
            return false;
        }

        // The buffer is read but not cleared, so the caller must call clear() before reusing it.
        return re.search(buffer.codes.toString());
    }

    // -----------------------------------------------------------------------

    private static ResourceBundle resourceBundle = null;

    static {
        try {
            // If the bundle is missing, resourceBundle stays null and msg falls back to message
            // ids.
            resourceBundle = ResourceBundle.getBundle(
            "com.obdelio.xmledit.modeltool.ElemStructCheckerRes");
        } catch(MissingResourceException ex) {
        }
    }

    private static String msg(String id, Object arg0, Object arg1) {
        String message = null;
        try {
            message = resourceBundle.getString(id);
        } catch(Exception ex) {
            // Any lookup failure, including a missing bundle or key, returns the message id itself
            // as the message.
            return id;
        }

        final Object[] args;

        // The argument count follows the first null argument, so a null arg0 gives an unformatted
        // pattern with no arguments even if arg1 is set.
        if(arg0 == null) {
            args = new Object[0];
        } else if(arg1 == null) {
            args = new Object[]{arg0};
        } else {
            args = new Object[]{arg0, arg1};
        }

        return MessageFormat.format(message, args);
    }
}
