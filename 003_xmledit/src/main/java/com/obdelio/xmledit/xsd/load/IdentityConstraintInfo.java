/*
 * Shared loading for unique, key and keyref: reads the optional name, parses the selector and
 * field XPath expressions from the child elements, and checks their form. Field expressions that
 * fail parsing or checking are reported and left out, so fields stays null or non-empty.
 * sameXPaths compares two constraints' expressions, and each subclass turns the loaded data into
 * an IdentityConstraint.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Path;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.IdentityConstraint;

abstract class IdentityConstraintInfo extends Info {
    // The xpath attributes of selector and field are stored as XPath objects.
    public XPath   selector = null;
    
    // null or non-empty
    public XPath[] fields = null;

    // ---------------------------------------------------------------------

    protected IdentityConstraintInfo(Info parent) {
        super(parent);
    }

    // ---------------------------------------------------------------------

    public void add(XPath xpath) {
        // Appends by copying into an array one slot longer, so the fields keep the order of the
        // field children; two calls give length 2.
        if (fields == null) {
            fields = new XPath[] { xpath };
        } else {
            XPath[] tmp = new XPath[fields.length + 1];

            System.arraycopy(fields, 0, tmp, 0, fields.length);
            tmp[fields.length] = xpath;
            fields = tmp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace,
                                  null);
        // Possibly null.

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT) {
                Element childElement = (Element) child;
                Name name = childElement.getName();

                if (name == XSD_FIELD) {
                    String strval = childElement.getAttribute(_XPATH);
                    // A field or selector child with no xpath attribute is skipped without an
                    // error.
                    if (strval != null) {
                        XPath xpath = XPath.fromString(strval, childElement);
                        // A field expression is kept only when it parses and passes checkXPath; a
                        // rejected field is reported and not added.
                        if (xpath != null && checkXPath(xpath, false /* not a selector */)) {
                            add(xpath);
                        } else {
                            errors.append(this, 
                                          "c-fields-xpaths",
                                          "invalidXPath", strval);
                        }
                    }
                } else if (name == XSD_SELECTOR) {
                    String strval = childElement.getAttribute(_XPATH);
                    if (strval != null) {
                        // Each selector child overwrites this field, so the last one read wins.
                        // The invalid-XPath error is logged when parsing returns null or when the
                        // check fails.
                        this.selector = XPath.fromString(strval, childElement);
                        if (this.selector == null || 
                            checkXPath(this.selector, true /* a selector */) == false) {
                            errors.append(this, "c-selector-xpath",
                                          "invalidXPath", strval);
                        }
                    }
                }
            }
        }
    }

    private static boolean checkXPath(
        XPath xpath, boolean forSelector) 
    {
        // Paths must be relative; a selector must not select attributes.
        Path[] paths = xpath.getPaths();
        for (int i = 0; i < paths.length; ++i) {
            Path path = paths[i];
            if (path.isAbsolute() || 
                (forSelector && path.isSelectingAttributes())) {
                return false;
            }
        }

        return true;
    }
    
    protected boolean sameXPaths(IdentityConstraintInfo ici) {
        // Selectors match when both are null or when equals holds; a null selector here against a
        // non-null one fails.
        if (selector == null && ici.selector != null ||
            (selector != null && selector.equals(ici.selector) == false)) {
            return false;
        }

        // When either field array is null, the two match only when both are null.
        if (fields == null || ici.fields == null) {
            return fields == ici.fields;
        }
        
        if (fields.length != ici.fields.length) {
            return false;
        }
        
        // Fields are compared without regard to order once the counts match, so [a, b] and [b, a]
        // count as the same.
        for (int i = 0; i < fields.length; ++i) {
            boolean found = false;
            
            XPath xpath = fields[i];
            for (int k = 0; k < ici.fields.length; ++k) {
                if (xpath.equals(ici.fields[k])) {
                    found = true;
                    break;
                }
            }
            
            if (! found) {
                return false;
            }
        }
                
        return true;
    }

    // ---------------------------------------------------------------------

    // Specialized by UniqueInfo, KeyInfo and KeyrefInfo.
    public abstract IdentityConstraint toIdentityConstraint(LoadState state);
}
