/*
 * Wraps a compiled RELAX NG schema as an editor document type that validates documents and works
 * out the schema type of any element. checkDocument replays a document as SAX events into a
 * validator. The validator reports problems through the ErrorHandler methods, which map each
 * message back to an element by line number and add it to the shared errors list. getElementType
 * and lookupElementAttribute match an element's ancestor chain against the pattern tree that the
 * Translator built, starting from a synthetic start field. Both reuse the same scratch fields, so
 * each call overwrites what the previous one left there.
 */
package com.obdelio.xmledit.rng.doctype;

import com.thaiopensource.validate.rng.RngProperty;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DiagnosticImpl;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocumentTypeImpl implements DocumentType, ErrorHandler {

    /**
     * The validator is built once and reused for every check; checkDocument resets it after each
     * traversal.
     */
    private Schema schema;
    private Validator validator;

    /**
     * The traversal feeds its events to the validator's content handler, and it also maps line
     * numbers back to elements for diagnostics.
     */
    private SAXTraversal traversal;
	private ArrayList/*<DiagnosticImpl>*/ errors;

    private Builder builder;
    /**
     * Wraps the grammar's start pattern in an element field named "__start__", so the document's
     * root element can be matched as that field's single child.
     */
    private ElementField startField;

    private URL[] sourceURLs;
    private PrefixEntry[] preferredPrefixes;

    /**
     * Scratch state reused by getElementType and lookupElementAttribute; a call overwrites what
     * the previous call left here.
     */
    private ArrayList ancestorList = new ArrayList();
    private Structure structure = new Structure();
    private Node[] rootNodes = new Node[1];

    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];


    /**
     * The steps must run in this order: the validator must exist before the traversal can take its
     * content handler, and translate must run before the source URLs and preferred prefixes are
     * read back from the translator.
     */
    public DocumentTypeImpl(Schema schema) throws TranslatorException {
        this.schema = schema;

        // Create a SAX ValidatorHandler
        PropertyMapBuilder vpb = new PropertyMapBuilder();
        // Registering this object as the error handler sends validator messages to addError while
        // checkDocument is traversing.
        ValidateProperty.ERROR_HANDLER.put(vpb, this);
        // Turns on ID/IDREF checking, which produces the ID-related messages that findSeverity
        // sorts into severity 3 and 4.
        RngProperty.CHECK_ID_IDREF.add(vpb);
        validator = schema.createValidator(vpb.toPropertyMap());

        // Create a SAXTraversal initialized with the above
        // ValidatorHandler
        traversal = new SAXTraversal();
        traversal.setContentHandler(validator.getContentHandler());
		errors = new ArrayList();

        // Create & initialize Abstract Structural Tree (AST).
        builder = new Builder();

        Translator translator = new Translator();
        Pattern startPattern = translator.translate(schema, builder);

        startField =
            new ElementField(
                new SingleNameClass(Name.get("__start__")), startPattern,
                builder);

        sourceURLs = translator.getSourceURLs();
        preferredPrefixes = translator.getPreferredPrefixes();
    }

    public Schema getSchema() {
        return schema;
    }

    public ElementField getStartField()
    {
        return startField;
    }

    public URL[] getSourceURLs() {
        return sourceURLs;
    }

    public PrefixEntry[] getPreferredPrefixes() {
        return preferredPrefixes;
    }

    //--------------------------------------------------------------------
    // DocumentType interface
    //--------------------------------------------------------------------

    public boolean isDTD()
    {
        return false;
    }

	public Diagnostic[] checkDocument(Document doc)
	{
		Diagnostic[] diags;
		
		// The list is shared with the ErrorHandler callbacks, so it must be emptied before each
		// run or old diagnostics would be reported again.
		errors.clear();

        try {
			traversal.traverse(doc);
		}
        catch (SAXTraversalException e) {
			// The exception carries only a line number; if no element lies at that line, the
			// problem is dropped. A found element gets severity 2.
			Element e2 = traversal.getElementAt(e.getLineNumber());
			if (e2 != null) {
				errors.add(new DiagnosticImpl(e2, e.getMessage(), 2));
			}
        }
        catch (SAXException e) {
        }
        finally {
            // Runs even when traversal throws, so the next check does not inherit validator state
            // from a partly validated document.
            validator.reset();
        }
		
		diags = new Diagnostic[errors.size()];
		errors.toArray(diags);

		return diags;
	}

    /**
     * Collects elem and its ancestors, so index 0 is elem and the last index is the root. It
     * matches the root against startField, then walks downward. At each level, getStructure fills
     * structure.childNodeItems with one field per child of e, and the field on the path is picked
     * by the child's index. For root R > A > elem B, ancestorList is [B,A,R] and start is 2. The
     * start match yields R's field; i=2 takes A's field from R's structure, and i=1 takes B's
     * field from A's structure. Any level that fails to match returns null.
     */
    public ElementType getElementType(Element elem)
    {
        ancestorList.clear();

        Element e = elem;

        while (e != null) {
            ancestorList.add(e);
            e = e.getParentElement();
        }

        int start = ancestorList.size() - 1;

        e = (Element) ancestorList.get(start);
        rootNodes[0] = e;

        // The root is passed as a one-node content array with no attributes, because the synthetic
        // start field has exactly that shape.
        if (!startField.getStructure(NO_ATTRIBUTES, 0, rootNodes, 1,
                                     false/*isPartialValidation*/, structure)) {
            return null;
        }

        // Start is ok.

        ElementField eField = (ElementField) structure.childNodeItems[0];

        for (int i = start; i >= 1; --i) {
            if (!eField.getStructure(e, true, structure)) {
                return null;
            }

			Element p = (Element) ancestorList.get(i-1);
			eField = (ElementField) structure.childNodeItems[e.indexOfChild(p)];

			e = p;
        }

        // eField is now the field of ancestorList.get(0), that is, elem.

        return eField;
    }

    /**
     * Returns the attribute value written on elem. If there is none, it falls back to the schema
     * default for elem's computed type, formatted relative to elem. It returns null when neither
     * exists or when the type cannot be determined.
     */
    public String getElementAttribute(Element elem, Name attrName,
                                      AttributeDefaultValue adv)
    {
        String s = elem.getAttribute(attrName, adv);

        if (s == null) {
            ElementType eType = getElementType(elem);

            if (eType != null) {
                Data defaultValue = eType.getAttributeDefaultValue(attrName);
                if (defaultValue != null) {
                    s = defaultValue.formatData(elem);
                }
            }
        }

        return s;
    }

    /**
     * Looks up an attribute by walking from the root down to elem while computing each element's
     * type, as getElementType does. Each level's explicit or defaulted value overwrites the
     * previous one, so the deepest value wins. Once a level fails to match, eField stays null, and
     * the levels below are checked only for explicit attributes.
     */
    public String lookupElementAttribute(Element elem, Name attrName,
                                         AttributeDefaultValue adv)
    {
        String s = elem.getAttribute(attrName, adv);
        // An explicit value on elem itself beats anything an ancestor or default could supply, so
        // the walk is skipped.
        if (s != null) {
            return s;
        }

        ancestorList.clear();

        Element e = elem;

        while (e != null) {
            ancestorList.add(e);
            e = e.getParentElement();
        }

        int start = ancestorList.size() - 1;

        e = (Element) ancestorList.get(start);
        rootNodes[0] = e;

        ElementField eField;
        if (startField.getStructure(NO_ATTRIBUTES, 0, rootNodes, 1,
                                    false /*isPartialValidation*/, structure)) {
            eField = (ElementField) structure.childNodeItems[0];
        }
        else {
            eField = null;
        }

        // The value found on the nearest ancestor (or elem itself) wins.
        for (int i = start; i >= 1; --i) {
            String value = getAttributeDefaulted(e, attrName, adv, eField);
            if (value != null) {
                s = value;
            }

            Element p = (Element) ancestorList.get(i-1);

            if (eField != null) {
                if (eField.getStructure(e, true, structure)) {
                    eField = (ElementField)
                        structure.childNodeItems[e.indexOfChild(p)];
                }
                else {
                    eField = null;
                }
            }

            e = p;
        }

        // After the loop, e is elem itself; this also applies elem's own schema default.
        String value = getAttributeDefaulted(e, attrName, adv, eField);
        if (value != null) {
            s = value;
        }

        return s;
    }

    /**
     * With a null eType, only the explicit attribute counts; otherwise eType's default, formatted
     * against elem, fills in a missing value.
     */
    private static final String getAttributeDefaulted(Element elem,
                                                      Name attrName,
                                                      AttributeDefaultValue adv,
                                                      ElementType eType)
    {
        String s = elem.getAttribute(attrName, adv);

        if (s == null && eType != null) {
            Data defaultValue = eType.getAttributeDefaultValue(attrName);
            if (defaultValue != null) {
                s = defaultValue.formatData(elem);
            }
        }

        return s;
    }

    public Element[] findElementById(Element elem, String id,
                                     boolean duplicates)
    {
        IdFinder idFinder = new IdFinder(this);
        return idFinder.find(elem, id);
    }

    public void collectIds(Element elem, Map/*ID String -> Element*/ ids)
    {
        // The caller's map is emptied first, so afterwards it holds only the IDs found under elem.
        if (!ids.isEmpty()) {
            ids.clear();
        }

        IdCollector idCollector = new IdCollector(this);
        // Passing null for the IDREF list makes the collector gather IDs only; collectIdRefs
        // passes null for the map to get the reverse.
        idCollector.collect(elem, ids, null);
    }

    public void collectIdRefs(Element elem, List/*<Element>*/ idRefs)
    {
        if (!idRefs.isEmpty()) {
            idRefs.clear();
        }

        IdCollector idCollector = new IdCollector(this);
        idCollector.collect(elem, null, idRefs);
    }

    //--------------------------------------------------------------------
    // ErrorHandler interface
    //--------------------------------------------------------------------

    public void warning(SAXParseException exc) throws SAXException {
        addError(exc);
    }

    public void error(SAXParseException exc) throws SAXException {
        addError(exc);
    }

    /**
     * The message is recorded before rethrowing. The rethrow stops the traversal, and
     * checkDocument's SAXException handler swallows it, so the recorded diagnostic is still
     * returned.
     */
    public void fatalError(SAXParseException exc) throws SAXException {
        addError(exc);
        throw exc;
    }

    /**
     * Messages whose line maps to no element are dropped rather than reported without a location.
     */
    private void addError(SAXParseException exc) {
        Element e = traversal.getElementAt(exc.getLineNumber());
        if (e != null) {
            String msg = exc.getMessage();
            Severity s = findSeverity(msg);

			errors.add(new DiagnosticImpl(e, msg, s.severity, s.duplicateID));
		}
    }

	/**
	 * Result of findSeverity: a severity number plus, for duplicate-ID messages, the ID text
	 * quoted in the message (otherwise null).
	 */
	private static final class Severity
	{
		// Entry.severity values.
		
		public int severity;
		public String duplicateID; // duplicate ID (if duplicate_id)

		public Severity(int severity, String duplicateID) 
        {
			this.severity = severity;
			this.duplicateID = duplicateID;
		}
	}

	/**
	 * Shared instances for the cases that carry no ID, so matching such a message allocates
	 * nothing.
	 */
	private static final Severity INVALID_REFERENCE =
								new Severity(3, null);

	private static final Severity INVALID_DATA =
								new Severity(4, null);

	private static final Severity INVALID_STRUCTURE =
								new Severity(5, null);

	/**
	 * Ties a message key from the validator's resource bundle to a severity; format, prefix and
	 * suffix stay null until findSeverity's one-time setup fills them.
	 */
	private static final class Entry
	{
		public Entry(String id, int severity, boolean isDuplicateID)
		{
			this.id = id;
			this.severity = severity;
			this.isDuplicateID = isDuplicateID;
		}

		public String id;
		public int severity;
		public boolean isDuplicateID;

		public String format;
		public String prefix;
		public String suffix;
	}

    /**
     * findSeverity tests these entries in this order and the first match decides the result; keys
     * absent from the bundle never match.
     */
    private static Entry[] entries = {
        new Entry("missing_id", 3, false),
        new Entry("duplicate_id", 3, true),
        new Entry("first_id", 3, true),
        new Entry("bad_attribute_value", 4, false),
        new Entry("string_not_allowed", 4, false),
        new Entry("id_no_tokens", 4, false),
        new Entry("id_multiple_tokens", 4, false),
        new Entry("idref_no_tokens", 4, false),
        new Entry("idref_multiple_tokens", 4, false),
        new Entry("idrefs_no_tokens", 4, false)
    };
	
	/**
	 * Set at the start of setup, so a missing bundle is not looked up again; in that case no entry
	 * gets a prefix or suffix and every message maps to INVALID_STRUCTURE.
	 */
	private static boolean initialized = false;

    // Replace unresolved MessageFormat parameters {0} {1} etc with this
    // filler string.
    private static final int FILLER_CHAR = 0xEEEE;
	
	/**
	 * After setup, the first entry whose prefix starts msg, or whose suffix ends it, decides the
	 * severity. Severity 3 with the duplicate flag also extracts the text between the first two
	 * double quotes: a message containing "x1" yields ID x1, while an empty pair "" gives null.
	 * Any other message is INVALID_STRUCTURE.
	 */
	private static Severity findSeverity(String msg)
	{
    // Guesses the severity of a validator message by matching it against
    // a prefix or suffix unique to one of the validator's message formats.

    if (!initialized) {
        initialized = true;
        
        ResourceBundle messages = null;
        
        try {
            messages = ResourceBundle.getBundle("com.thaiopensource.relaxng.impl.resources.Messages");
        }
        catch (MissingResourceException x) {
            // Ignore.
        }
        
        if (messages != null) {
            HashMap entryMap = new HashMap();
            
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];
                entryMap.put(entry.id, entry);
            }

            // Every placeholder {0} to {9} is replaced by the filler character, so the fixed text
            // of a format can be told apart from its parameter positions.
            Character c = new Character((char) FILLER_CHAR);
            Object[] args = new Object[] { c, c, c, c, c, c, c, c, c, c };
            
            ArrayList formatList = new ArrayList();
            
            for (Enumeration e = messages.getKeys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();

                String format =
                    MessageFormat.format(messages.getString(id), args);
                
                // Empty formatted messages are treated as absent, so they are neither recorded on
                // an entry nor compared against.
                if (format.length() == 0) {
                    format = null;
                }
                
                if (format != null) {
                    // Interning lets the identity test below skip the entry's own format; another
                    // key with identical text interns to the same string and is skipped too.
                    format = format.intern();
                    formatList.add(format);
                    
                    Entry entry = (Entry) entryMap.get(id);
                    if (entry != null) {
                        entry.format = format;
                    }
                }
            }

            String[] formats = new String[formatList.size()];
            formatList.toArray(formats);
            
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];
            
                if (entry.format != null) {
                    int fmtLen = entry.format.length();
                    
                    // Finds the shortest leading text, before the first parameter, that no other
                    // format starts with. For formats "ab X" and "ac Y", "a" is shared by both, so
                    // "ab X" gets prefix "ab".
                    for (int j = 1; j <= fmtLen; ++j) {
                        String p = entry.format.substring(0, j);
                        
                        if (p.indexOf(FILLER_CHAR) >= 0) {
                            // Reached a parameter.
                            break;
                        }
            
                        boolean ok = true;
                        
                        for (int k = 0; k < formats.length; ++k) {
                            String f = formats[k];
                            
                            if (f != entry.format && f.startsWith(p)) {
                                ok = false;
                                break;
                            }
                        }
            
                        if (ok) {
                            entry.prefix = p;
                            break;
                        }
                    }
            
                    // If every prefix up to the first parameter is shared, this looks for the
                    // shortest trailing text after the last parameter that no other format ends
                    // with.
                    if (entry.prefix == null) {
                        for (int j = fmtLen-1; j >= 0; --j) {
                            String s = entry.format.substring(j);
            
                            if (s.indexOf(FILLER_CHAR) >= 0) {
                                // Reached a parameter.
                                break;
                            }
            
                            boolean ok = true;
                            
                            for (int k = 0; k < formats.length; ++k) {
                                String f = formats[k];
                                
                                if (f != entry.format && f.endsWith(s)) {
                                    ok = false;
                                    break;
                                }
                            }
                            
                            if (ok) {
                                entry.suffix = s;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
	for (int i = 0; i < entries.length; ++i) {
		Entry entry = entries[i];

		// Entries with neither a prefix nor a suffix are skipped, because both tests require a
		// non-null string.
		if ((entry.prefix != null && msg.startsWith(entry.prefix)) ||
			(entry.suffix != null && msg.endsWith(entry.suffix))) {
			// match.

			switch (entry.severity) {
            case 3:
                if (entry.isDuplicateID) {
					String id = null;

					int q1 = msg.indexOf('"');
					if (q1 >= 0) {
						int q2 = msg.indexOf('"', q1+1);
						if (q2 > q1+1) {
							id = msg.substring(q1+1, q2);
						}
					}
					
					return new Severity(3, id);
				}
				else {
					return INVALID_REFERENCE;
				}

            case 4:
				return INVALID_DATA;

			default:
				break;
			}
		}
	}

	return INVALID_STRUCTURE;
	}
}
