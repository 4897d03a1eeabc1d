package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
* A possible choice for a zone edit form field.
*
* @hidden internal user
*/
public final class FieldChoice 
    implements Cloneable, Comparable, AutoCompletion.PossibleChoice
{
    public String label;
    public boolean text;
    public Field field;
    public boolean wildcard;
    public Name name;
    public ElementTemplate template;

    /**
     * One shared instance. list() adds this same object every time text is requested, so it must
     * never be changed in place. Its label is fixed when the class loads.
     */
    public static final FieldChoice TEXT_CHOICE = new FieldChoice();

    public FieldChoice()
    {
        this.label = 
	    "(" + Msg.msg("FC.textLabel") + ")";
        this.text = true;
        this.field = null;
        this.wildcard = false;
        this.name = null;
        this.template = null;
    }
    
    public FieldChoice(String label, Field field, Name name)
    {
        this.label = label;
        this.text = false;
        this.field = field;
        // A field with no name becomes a wildcard. isPossibleChoice() is false for it until the
        // user types a name.
        this.wildcard = (field != null && field.getFieldName() == null);
        this.name = name;
	this.template = null;
    }

    public FieldChoice(String label, Field field, ElementTemplate template)
    {
        this.label = label;
        this.text = false;
        this.field = field;
        this.wildcard = false;
        this.name = null;
	this.template = template;
    }
    
    /**
     * Makes a shallow copy. FieldChooser uses it to give a wildcard its typed name without
     * changing the entry held in the shared list. The clone cannot fail because the class
     * implements Cloneable.
     */
    public FieldChoice copy()
    {
        try {
            return (FieldChoice) clone();
        } catch (CloneNotSupportedException e) {
            return null; // can never happen
        }
    }
    
    public boolean isPossibleChoice()
    {
        return !wildcard;
    }
    
    public String toString()
    {
        return label;
    }
    
    /**
     * Kind 0 (no text, no field) sorts before the text choice. FieldChooser relies on wildcards
     * sorting last. Choices of the same kind are ordered by label.
     */
    public int compareTo(Object o)
    {
        FieldChoice other = (FieldChoice) o;
    
        // 1- Text choice, then 2- named choices and templates,
        // then 3- wildcards.

        int kind, otherKind;
        
        if (text) {
            kind = 1;
        } else if (field != null) {
            if (!wildcard) {
                kind = 2;
            } else {
                kind = 3;
            }
        } else {
            kind = 0;
        }
    
        if (other.text) {
            otherKind = 1;
        } else if (other.field != null) {
            if (!other.wildcard) {
                otherKind = 2;
            } else {
                otherKind = 3;
            }
        } else {
            otherKind = 0;
        }
    
        if (kind != otherKind) {
            return kind - otherKind;
        }

	return label.compareTo(other.label);
    }
    
    public static FieldChoice[] list(Field[] fields, 
	boolean text, boolean wildcards, boolean templates, Element context)
    {
        ArrayList list = new ArrayList();
				
        if (text) {
            list.add(TEXT_CHOICE);
        }
	
	// In case several choices would be labeled according to
	// Field.getFieldLabel().
	HashMap map = new HashMap();
        
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            String label = field.getFieldLabel(false, context);
            Name name = field.getFieldName();
            Integer num;
	    
	    // label              name
	    //
	    // none               none     (unlabeled wildcard)
	    // none               present  QName
	    // present            none     (label)
	    // present            present  label
            
            if (name == null) {
                // When wildcards are off, fields with no name are dropped.
                if (wildcards) {
                    if (label == null) {
                        label = Msg.msg("FC.wildcardLabel");
                    }
                } else {
                    continue;
                }
            } else {
                if (label == null) {
                    label = name.format(false, context);
                }
            }
	    
	    // ---
	    
	    num = (Integer) map.get(label);
	    
	    if (num == null) {
		num = new Integer(1);
	    } else {
		num = new Integer(num.intValue() + 1);
	    }
		
	    map.put(label, num);
		
	    if (num.intValue() > 1) {
		label += ("-" + num.toString());
	    }
			
            list.add(new FieldChoice(label, field, name));
        }

	// ---

	if (templates) {
	    final ElementTemplates tpl =
		(ElementTemplates) context.getDocument().getProperty(
		    "ELEMENT_TEMPLATES");

	    ElementTemplate[] all = null;

	    if (tpl != null) {
		all = tpl.getAllSelectable();
	    }

	    if (all != null && all.length > 0) {
		for (int i = 0; i < all.length; ++i) {
		    ElementTemplate t = all[i];

		    Field field =
			checkTemplate(t, fields, context, tpl);

		    // A template is offered only if it maps to exactly one field and its parent XPath, if
		    // any, matches context.
		    if (field != null) {
			list.add(
			    new FieldChoice(
				templateLabel(t, context), field, t));
		    }
		}
	    }
	}

	// ---
        
        FieldChoice[] possibles = new FieldChoice[list.size()];
        list.toArray(possibles);
        
        if (possibles.length > 1) {
            Arrays.sort(possibles);
        }
        
        return possibles;
    }

    /**
     * Returns null when no field can hold the template element, or when the template's parent
     * XPath does not match context.
     */
    public static final Field checkTemplate(
	ElementTemplate template, Field[] fields, Element context,
	ElementTemplates etpl)
    {
	Field field = findField(fields, template, context, etpl);

	if (field == null) {
	    return null;
	}

	XPath parentXPath = template.getParentXPath();

	if (parentXPath != null && !parentXPath.match(context)) {
	    return null;
	}

	return field;
    }

    /**
     * Scratch Structure that getStructure fills in. Its content is ignored, and it is shared by
     * all calls.
     */
    private static Structure notUsed = new Structure();

    public final static Field findField(Field[] fields,
	ElementTemplate template, Element context, ElementTemplates etpl)
    {
	Name name = template.getElementName();
	Field found = null;
	boolean ambiguous = false;

	// Find the field "name".

	// !!! This code assumes a content model like the following:
	//
	// (
	//     ... ,
	//     A?,
	//     ... ,
	//     B,
	//     ... ,
	//     (
	//         A,
	//         C?
	//     ),
	//     ... ,
	// )
	//
	// More precisely: elements of type A may appear at two different
	// places in the content model.

	for (int i = 0; i < fields.length; ++i) {
	    Field field = fields[i];

	    // Names match only when both are the same Name object.
	    if (field.getFieldName() == name) {
		if (found == null) {
		    found = field;
		} else {
		    ambiguous = true;
		    break;
		}
	    }
	}

	if (found == null) {
	    return null;
	}

	if (!ambiguous) {
	    return found;
	}

	// The name appears in several fields. From here, the result is null unless the context element
	// type exists and one field's child type accepts the template element. The first such field in
	// array order wins.
	found = null;

	// !!! Find field whose child elements can match the element
	// established by the template. If any...

	ElementType ct = DocumentTypeUtil.getElementType(context);

	if (ct == null) {
	    return found;
	}

	Element element = template.getElement(etpl);

	for (int i = 0; i < fields.length; ++i) {
	    Field field = fields[i];

	    if (field.getFieldName() != name) {
		continue;
	    }

	    ElementType ctt = ct.getChildElementType(field, name);

	    if (ctt == null) {
		continue;
	    }

	    if (!ctt.getStructure(element, true, notUsed)) {
		continue;
	    }

	    return field;
	}

	return found;
    }

    /**
     * For example, element name "para" with title "Simple" gives "para(Simple)".
     */
    private final static String templateLabel(
	ElementTemplate template, Element context)
    {
	StringBuffer buf = new StringBuffer();

	buf.append(template.getElementName().format(false, context));
	buf.append('(');
	buf.append(template.getLocalizedTitle());
	buf.append(')');

        return buf.toString();
    }
}
