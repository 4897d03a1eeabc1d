/*
 * Models an attribute pattern: a name class paired with a value pattern and an optional default
 * value. Construction runs initialize and then prepare, which picks the data type and parses the
 * default annotation. During validation, attributeDeriv checks a document attribute's name and
 * value against this field and reports the match through matchedField. doFactorize shares one copy
 * among equivalent fields. scan, getComplexity and expand feed the generic pattern traversals.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xsd.datatype.StringType;

import java.util.IdentityHashMap;

final class AttributeField extends FieldBase implements AttributeType {

    /**
     * Raw default text; unlike the parsed defaultValue, it takes part in equals and hashCode.
     */
    String defaultValueAnnotation; // may be null
    /**
     * Parsed form of defaultValueAnnotation; it stays null when there is no annotation or when
     * dataType rejects it.
     */
    public Data defaultValue; // may be null
    
    public AttributeField(NameClassBase nameClass,
			  Pattern pattern, String defaultValueAnnotation,
			  Builder builder)
    {
	initialize(nameClass, pattern, defaultValueAnnotation, builder);
        // prepare reads pattern and defaultValueAnnotation, so it must run after initialize.
        prepare();
    }

    /**
     * Used by doFactorize, which fills the copy through initialize only.
     */
    AttributeField() {
    }

    protected void initialize(NameClassBase nameClass,
			      Pattern pattern, String defaultValueAnnotation,
			      Builder builder)
    {
	super.initialize(nameClass, pattern, builder);
	this.defaultValueAnnotation = defaultValueAnnotation;
    }
    
    protected void prepare()
    {
	if (this.pattern == TextPattern.INSTANCE) {
	    this.dataType = StringType.BASE;
	} else {
	    initDataType();
	}
	
	if (this.defaultValueAnnotation != null) {
	    try {
		// A default that does not parse leaves defaultValue null instead of failing construction.
		this.defaultValue = this.dataType.parseData(
		    this.defaultValueAnnotation, null,
		    UncheckedUnparsedEntities.INSTANCE);
	    } catch (DataFormatException e) {
	    }
	}
    }

    public boolean samePatternAs(Pattern other)
    {
	if (other == null || !(other instanceof AttributeField)) {
	    return false;
	}

	AttributeField a = (AttributeField) other;

	// Value patterns are compared structurally here, whereas equals requires the very same pattern
	// object.
	return (this.nameClass.equals(a.nameClass) &&
		Pattern.samePattern(this.pattern, a.pattern) &&
		((this.defaultValueAnnotation == null &&
		  a.defaultValueAnnotation == null) ||
		 (this.defaultValueAnnotation != null &&
		  this.defaultValueAnnotation.equals(a.defaultValueAnnotation))));
    }
    
    public void toString(int indentation,
			 NamespaceToPrefixes namespaceToPrefixes,
			 StringBuffer buf)
    {
	buf.append("attribute ");

	nameClass.toLabel(true, namespaceToPrefixes, buf);
	buf.append(" {");

	if (indentation >= 0) {
	    buf.append('\n');
	    indent(indentation+2, buf);
	}
	
	pattern.toString((indentation >= 0) ? indentation+2 : -1,
			 namespaceToPrefixes, buf);
	
	if (indentation >= 0) {
	    buf.append('\n');
	    indent(indentation, buf);
	}
	
	buf.append("}");
    }

    public int hashCode()
    {
	// The pattern's identity hash keeps this consistent with equals, which compares patterns with
	// ==.
	int h = nameClass.hashCode()^System.identityHashCode(pattern);	
	if (defaultValueAnnotation != null) {
	    h ^= defaultValueAnnotation.hashCode();
	}
	
	return h;
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof AttributeField)) {
	    return false;
	}

	AttributeField a = (AttributeField) obj;

	return (nameClass.equals(a.nameClass) &&
		pattern == a.pattern &&
		((defaultValueAnnotation == null &&
		  a.defaultValueAnnotation == null) ||
		 (defaultValueAnnotation != null &&
		  defaultValueAnnotation.equals(a.defaultValueAnnotation))));
    }
    
    public Pattern attributeDeriv(AttributeField att, Builder builder)
    {
	// Matches only this exact field object, not an equal one.
	return (att == this) ?
	    EmptyPattern.INSTANCE : NotAllowedPattern.INSTANCE;
    }	

    public Pattern attributeDeriv(Attribute att, 
				  IdentityHashMap mapAttributeToFields,
				  FieldBase[] matchedField,
				  Builder builder)
    {
	if (!nameClass.containsName(att.name)) {
	    return NotAllowedPattern.INSTANCE;
	}

	// When the map lists other fields for this one, the attribute must satisfy this field's type
	// and fixed value and must satisfy none of the listed fields; otherwise it is rejected as
	// ambiguous.
	if (mapAttributeToFields != null) {
	    Field[] fields = (Field[]) mapAttributeToFields.get(this);

	    if (fields != null) {
		if (!quickMatch(att)) {
		    return NotAllowedPattern.INSTANCE;
		}
				
		for (int i = 0; i < fields.length; ++i) {
		    AttributeField field = (AttributeField) fields[i];

		    // Ambiguous: another field also matches this attribute.
		    if (field.quickMatch(att)) {
			return NotAllowedPattern.INSTANCE;
		    }
		}
		
		// matchedField is an out parameter that reports which field consumed the attribute.
		matchedField[0] = this;
		return EmptyPattern.INSTANCE;
	    }
	}
					     
	// Without a map entry, the value is checked only when a fixed value is set.
	if (this.fixedValue == null || quickMatch(att)) {
	    matchedField[0] = this;
	    return EmptyPattern.INSTANCE;
	} else {
	    return NotAllowedPattern.INSTANCE;
	}
    }

    /**
     * Returns true when the value parses with dataType, resolved against the attribute's element,
     * and, if fixedValue is set, equals it.
     */
    private boolean quickMatch(Attribute att)
    {
	Data value;
	try {
	    value = this.dataType.parseData(
		att.value, att.element, UncheckedUnparsedEntities.INSTANCE);
	} catch (DataFormatException e) {
	    return false;
	}
	
	if (this.fixedValue != null && !this.fixedValue.equals(value)) {
	    return false;
	}
	
	return true;
    }

    protected Pattern doFactorize(Builder builder,
				  FieldSet elementFields,
				  FieldSet attributeFields,
				  IdentityHashMap factoredRefs)
    {
	// Reuse the factorized copy of an equivalent AttributeField
	// if one has already been added.

	AttributeField p = (AttributeField) attributeFields.add(this);

	// add returns an equivalent field already in the set, or this when there was none; an existing
	// field maps to its copy in factoredRefs.
	if (p != this) {
	    return (Pattern) factoredRefs.get(p);
	}

	p = new AttributeField();
	// The copy is registered before the child pattern is factorized, so the map already holds it
	// during that recursion.
	factoredRefs.put(this, p);
	
	p.initialize(this.nameClass,
		     this.pattern.factorize(
			 builder, elementFields, attributeFields, factoredRefs),
		     this.defaultValueAnnotation, builder);

	return p;
    }

    protected int scan(PatternStack stack,
		       IdentityHashMap written, IdentityHashMap called) {
	// The written flag becomes TRUE once any occurrence is met with no ChoicePattern on the stack,
	// and it then stays TRUE. For example, a first visit inside a choice stores FALSE, a later
	// top-level visit stores TRUE, and a further visit inside a choice keeps TRUE.
	boolean outsideChoice = true;

	for (int i = stack.size-1; i >= 0; --i) {
	    if (stack.list[i] instanceof ChoicePattern) {
		outsideChoice = false;
		break;
	    }
	}

	boolean shouldWrite = (written.get(this) == Boolean.TRUE) ||
	    outsideChoice;

	written.put(this, shouldWrite ? Boolean.TRUE : Boolean.FALSE);
	return 0;
    }

    protected int attributesSeparatedFromElements() {
	return 1;
    }

    protected Pattern withoutAttributes(Builder builder) {
	return EmptyPattern.INSTANCE;
    }

    protected int getComplexity(boolean attributesOrdered)
    {
	// Complexity is 100 plus the local name length, plus 20 for a namespaced name; an unqualified
	// "id" gives 102. Any name class other than a single name gives 1100.
	int complexity = 100;

	if (nameClass instanceof SingleNameClass) {
	    Name name = ((SingleNameClass) nameClass).name;
	    complexity += name.getLocalPart().length();
	    
	    if (name.getNamespace() != Namespace.NONE) {
		complexity += 20;
	    }
	} else {
	    complexity += 1000;
	}

	return complexity;
    }

    protected boolean expand(int options, ItemList items)
    {
	// The attribute itself becomes an item only when option bit 1 is set.
	if ((options & 1) != 0) {
	    items.add(this);
	}

	return true;
    }

    // -----------------------------------------------------------------------
    // AttributeType's
    // -----------------------------------------------------------------------
    
    public DataType getAttributeDataType()
    {
	return dataType;
    }

    public Data getAttributeFixedValue()
    {
	return fixedValue;
    }

    public Data getAttributeDefaultValue()
    {
	return defaultValue;
    }
}
