/*
 * Adds two macro kinds to the base CSS parser: @property-group, a named and parameterized list of
 * declarations, and @property-value, a named and parameterized value. atRule sends these at-rules
 * to propertyGroup or propertyValue, which parse the header with macro() and store the definition
 * in propertyGroups or propertyValues. A redefinition keeps the older body under an internal
 * "name#version" key and points the new body's self-references at it. handleProperty expands a
 * declaration before passing it to handler.property: a "property-group: name(args)" declaration is
 * flattened into that group's declarations, then calls to property-values inside each value are
 * replaced by their bodies. The shared checkRecurse stack holds the macros on the current
 * expansion path to detect cycles, and macroMask lets handleProperty skip all expansion until a
 * macro has been defined.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Extended CSS parser which also handles @property-group and
 * @property-value in addition to other stuff handled by Parser.
 */
public final class ParserEx extends Parser
{
    //--------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------

    /**
     * This class represents an error occured while expanding macros.
     */
    private static final class ExpandException extends Exception
    {
	/**
	 * Creates an ExpandException.
	 *
	 * @param msg a description of the error.
	 */
	public ExpandException(String msg)
	{
	    super(msg);
	}
    }

    /**
     * This class represents a CSS property.
     */
    private static final class Property
    {
	public String name;
	/**
	 * Parsed value of the declaration as returned by expr().
	 */
	public ValueComponent[] components;
	/**
	 * True when '!important' followed the value.
	 */
	public boolean important;

	/**
	 * Creates a Property.
	 */
	public Property(String name,
			ValueComponent[] components, boolean important)
	{
	    this.name = name;
	    this.components = components;
	    this.important = important;
	}
    }

    /**
     * This class represents a @property-group or @property-value.
     */
    private static class Macro
    {
	/**
	 * Name of the @property-group or @property-value beeing
	 * defined.
	 */
	public String name;

	/**
	 * Macro parameter names.
	 */
	public String[] parameters;

	/**
	 * Macro version.
	 */
	public int version;

	/**
	 * Creates a Macro.
	 */
	protected Macro(String name, String[] parameters, int version)
	{
	    this.name = name;
	    this.parameters = parameters;
	    this.version = version;
	}
    }

    /**
     * This class represents a @property-group.
     */
    private static final class PropertyGroup extends Macro
    {
	/**
	 * Group of properties expanded by this macro.
	 */
	public Property[] properties;

	/**
	 * Creates a PropertyGroup.
	 */
	public PropertyGroup(String name, String[] parameters,
			     Property[] properties, int version)
	{
	    super(name, parameters, version);
	    this.properties = properties;
	}
    }

    /**
     * This class represents a @property-value.
     */
    private static final class PropertyValue extends Macro
    {
	/**
	 * Value expanded by this macro ('!important' is not allowed here).
	 */
	public ValueComponent[] value;
	
	/**
	 * Creates a PropertyValue.
	 */
	public PropertyValue(String name, String[] parameters,
			     ValueComponent[] value, int version)
	{
	    super(name, parameters, version);
	    this.value = value;
	}
    }

    //--------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------

    /**
     * Collection of property-group macros.
     */
    private HashMap propertyGroups = new HashMap();

    /**
     * Collection of property-value macros.
     */
    private HashMap propertyValues = new HashMap();

    /**
     * Separate bits, so macroMask can record both kinds independently.
     */
    private static final int PROPERTY_GROUP_MASK = 1;
    private static final int PROPERTY_VALUE_MASK = 2;

    /**
     * Bitmask recording which kinds of macros have been defined.
     */
    private int macroMask = 0;

    /**
     * Stack used for checking for recursive macros.
     */
    private Stack checkRecurse = new Stack();

    //--------------------------------------------------------------------
    // Overriden/new methods
    //--------------------------------------------------------------------

    protected void atRule()
    {
	// substring(1) drops the leading '@' of the at-keyword lexeme.
	String atKeyword = ParseUtil.lexemeToIdent(scanner.getLexeme().
						   substring(1));

	// Any at-rule other than these two keeps the base parser's handling.
	if ("property-group".equals(atKeyword)) {
	    propertyGroup();
	} else if ("property-value".equals(atKeyword)) {
	    propertyValue();
	} else {
	    super.atRule();
	}
    }

    private void propertyGroup()
    {
	// macro() has already skipped the bad declaration when it returns null.
	Object[] ret = macro();
	if (ret == null) {
	    return;
	}

	String name = (String) ret[0];
	String[] parameters = (String[]) ret[1];

	if (!matchToken('{')) {
	    skipBlock();
	    return;
	}
	// Consumes the '{' that opens the body.
	nextToken();
	skipSpace();

	// properties() stops on '}' without consuming it, or returns null on error or end of input.
	Property[] properties = properties();
	if (properties == null) {
	    skipBlock();
	    return;
	}

	if (!matchToken('}')) {
	    skipBlock();
	    return;
	}
	nextToken();
	skipSpace();

	addPropertyGroup(name, parameters, properties);
    }

    /**
     * Parses the macro header, a function token followed by comma-separated identifiers and ')',
     * and returns {name, String[] parameters}; returns null after skipping to the end of the
     * declaration on error. Example: "border(w, c)" gives {"border", {"w", "c"}}.
     */
    private Object[] macro()
    {
	// Moves past the at-keyword itself.
	nextToken();
	skipSpace();

	if (!matchToken(ValueComponent.FUNCTION)) {
	    skipToEndOfDecl();
	    return null;
	}
	String name = ParseUtil.lexemeToFunction(scanner.getLexeme());

	nextToken();
	skipSpace();

	ArrayList list = new ArrayList();
	// Only the first parameter may appear without a preceding comma.
	boolean needIdent = true;

	while (token != ')') { 
	    if (needIdent) {
		needIdent = false;
	    } else {
		if (!matchToken(',')) {
		    skipToEndOfDecl();
		    return null;
		}
		nextToken();
		skipSpace();
	    }

	    // Leaving the loop on a non-identifier lets the ')' check below decide whether the header
	    // is valid.
	    if (token != ValueComponent.IDENTIFIER) {
		// Allows: name()
		break;
	    }

	    list.add(ParseUtil.lexemeToIdent(scanner.getLexeme()));

	    nextToken();
	    skipSpace();
	}

	if (!matchToken(')')) {
	    skipToEndOfDecl();
	    return null;
	}
	nextToken();
	skipSpace();

	// An empty list gives a zero-length array, never null, which later parameter-count checks rely
	// on.
	String[] parameters = new String[list.size()];
	list.toArray(parameters);

	return new Object[] {name, parameters};
    }

    /**
     * Parses a list of properties. Stops when either '}' or EOF.
     */
    private Property[] properties()
    {
	// Collects declarations until '}'. Stray ';' tokens are skipped, so empty declarations are
	// allowed.
	ArrayList list = new ArrayList();

	for (;;) {
	    switch (token) {
	    case '}':
		Property[] array = new Property[list.size()];
		list.toArray(array);
		return array;
	    case -1: // end of input
		reportError("unexpected end of @property-group");
		return null;	
	    case ';':
		nextToken();
		skipSpace();
		continue;
	    default:
		break;
	    }

	    // property() has already skipped input on failure; null makes propertyGroup skip the rest
	    // of the block.
	    Property prop = property();
	    if (prop == null) {
		return null;
	    }

	    list.add(prop);
	}
    }

    /**
     * Parses a CSS property.
     */ 
    private Property property()
    {
	if (!matchToken(ValueComponent.IDENTIFIER)) {
	    skipToEndOfDecl();
	    return null;
	}
	String pname = ParseUtil.lexemeToIdent(scanner.getLexeme());
	nextToken();
	skipSpace();

	if (!matchToken(':')) {
	    skipToEndOfDecl();
	    return null;
	}
	nextToken();
	skipSpace();

	// expr() returns null on a syntax error.
	ValueComponent[] pvalue = expr();
	if (pvalue == null) { // syntax error
	    skipToEndOfDecl();
	    return null;
	}

	boolean important = false;
	if (token == -16) { // '!important'
	    important = true;
	    nextToken();
	    skipSpace();
	}

	// Either terminator is accepted but not consumed, so the last declaration may omit ';'. The
	// properties() loop then consumes the ';' or stops on the '}'.
	if (!matchToken(';', '}')) {
	    skipToEndOfDecl();
	    return null;
	}

	return (new Property(pname, pvalue, important));
    }

    /**
     * Stores a group definition. On redefinition, the old macro is renamed and kept. Example: a
     * second "a" moves the first to key "a#0" and stores the new one as "a" with version 1; a
     * third moves version 1 to "a#1". References to "a" in the new body are redirected to the old
     * definition, so the new body extends it rather than referring to itself.
     */
    private void addPropertyGroup(String name,
				  String[] parameters, Property[] properties)
    {
	int version = 0;

	PropertyGroup macro = (PropertyGroup) propertyGroups.remove(name);
	if (macro != null) {
	    version = macro.version + 1;
	    // Renames the old macro object itself, so recursion checks and error messages also use the
	    // internal name.
	    macro.name += '#' + Integer.toString(macro.version);

	    // Put property group under a different (internal) key
	    // with a '#' character in it.
	    propertyGroups.put(macro.name, macro);
	    
	    // A best effort.
	    substituteGroup(name, macro.name, properties);
	}

	propertyGroups.put(name, new PropertyGroup(name, parameters,
						   properties, version));

	// Turns on group expansion in handleProperty.
	macroMask |= PROPERTY_GROUP_MASK;
    }

    /**
     * Only direct "property-group" declarations whose value is a single function call are
     * rewritten; other references are left unchanged.
     */
    private static final void 
    substituteGroup(String name, String name2, Property[] properties)
    {
	for (int i = 0; i < properties.length; ++i) {
	    Property prop = properties[i];
	    if (!"property-group".equals(prop.name)) {
		continue;
	    }

	    ValueComponent[] pvalue = prop.components;
	    if (pvalue.length != 1 ||
		pvalue[0].type != ValueComponent.FUNCTION) {
		continue;
	    }

	    if (name.equals(pvalue[0].functionName)) {
		pvalue[0].functionName = name2;
	    }
	}
    }

    private void propertyValue()
    {
	Object[] ret = macro();
	if (ret == null) {
	    return;
	}

	String name = (String) ret[0];
	String[] parameters = (String[]) ret[1];

	ValueComponent[] value = expr();
	if (value == null) { // syntax error
	    skipToEndOfDecl();
	    return;
	}

	// Doesn't allow '!important' here.

	if (!matchToken(';')) {
	    skipToEndOfDecl();
	    return;
	}

	// Unlike property(), this consumes the ';', since it ends the at-rule.
	nextToken();
	skipSpace();

	addPropertyValue(name, parameters, value);
    }

    /**
     * Stores a value definition using the same versioning and renaming scheme as addPropertyGroup.
     */
    private void addPropertyValue(String name,
				  String[] parameters, ValueComponent[] value)
    {
	int version = 0;

	PropertyValue macro = (PropertyValue) propertyValues.remove(name);
	if (macro != null) {
	    version = macro.version + 1;
	    macro.name += '#' + Integer.toString(macro.version);
	    
	    // Put property value under a different (internal) key
	    // with a '#' character in it.
	    propertyValues.put(macro.name, macro);
	    
	    // A best effort.
	    substituteFunction(name, macro.name, value);
	}

	propertyValues.put(name, new PropertyValue(name, parameters,
						   value, version));

	macroMask |= PROPERTY_VALUE_MASK;
    }

    /**
     * Walks nested function arguments, but not the arguments of a call that matched. Example with
     * name "a": "a(x) b(a(y))" becomes "a#0(x) b(a#0(y))".
     */
    private static final void
    substituteFunction(String name, String name2, ValueComponent[] value)
    {
	for (int i = 0; i < value.length; ++i) {
	    ValueComponent comp = value[i];
	    
	    if (comp.type != ValueComponent.FUNCTION) {
		continue;
	    }
	    
	    if (name.equals(comp.functionName)) {
		comp.functionName = name2;
	    } else {
		substituteFunction(name, name2, comp.functionArguments);
	    }
	}
    }

    protected void handleProperty(String propName,
				  ValueComponent[] propValue,
				  boolean important)
    {
	// Before any macro is defined, declarations pass through unchanged.
	if (macroMask == 0) {
	    handler.property(propName, propValue, important);
	    return;
	}

	// Group expansion applies only when a group exists. Otherwise a literal "property-group"
	// declaration goes to value expansion or straight to the handler.
	if ("property-group".equals(propName) &&
	    (macroMask & PROPERTY_GROUP_MASK) != 0) {

	    // An ExpandException thrown between push and pop leaves names on the stack, so the stack
	    // is cleared before each new expansion.
	    popAll(checkRecurse);

	    ArrayList list = new ArrayList();

	    try {
		expandGroup(new Property(propName, propValue, important),
			    list, checkRecurse);
	    } catch (ExpandException e) {
		reportError(e.getMessage());
		return;
	    }

	    // Each flattened declaration's value is expanded on its own. An error stops the loop, so
	    // declarations already passed to the handler stay, and the rest are dropped.
	    int limit = list.size();
	    for (int i = 0; i < limit; ++i) {
		Property prop = (Property) list.get(i);

		ValueComponent[] pvalue = prop.components;

		if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
		    popAll(checkRecurse);
		    
		    try {
			pvalue = expandValues(pvalue, checkRecurse);
		    } catch (ExpandException e) {
			reportError(e.getMessage());
			return;
		    }
		}

		handler.property(prop.name, pvalue, prop.important);
	    }
	} else if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
	    popAll(checkRecurse);

	    try {
		propValue = expandValues(propValue, checkRecurse);
	    } catch (ExpandException e) {
		reportError(e.getMessage());
		return;
	    }

	    handler.property(propName, propValue, important);
	} else {
	    handler.property(propName, propValue, important);
	}
    }

    /**
     * Empties the stack without creating a new one, so the shared field stays in use.
     */
    private static final void popAll(Stack checkRecurse)
    {
	while (!checkRecurse.empty()) {
	    checkRecurse.pop();
	}
    }

    /**
     * Recursively flatten and append the content of a property group
     * to the specified list.
     *
     * @param prop an encoded property from CSS document.
     * @param list property content are appended to this list.
     */
    private void expandGroup(Property prop,
			     ArrayList list, Stack checkRecurse)
	throws ExpandException
    {
	ValueComponent[] propValue = prop.components;

	// A reference must be exactly one function call, e.g. "property-group: border(1px)".
	if (propValue.length != 1 ||
	    propValue[0].type != ValueComponent.FUNCTION) {
	    throw new ExpandException("syntax error in reference to " +
				      "property-group");
	}
	
	String name = propValue[0].functionName;
	// A redirected reference such as "a#0" finds the older definition under its internal key.
	PropertyGroup macro = (PropertyGroup) propertyGroups.get(name);
	if (macro == null) {
	    throw new ExpandException("'" + name + "' unknown property-group");
	}
	
	// checkRecurse holds the groups on the current expansion path, so meeting one again means a
	// cycle.
	if (checkRecurse.contains(macro.name)) {
	    throw new ExpandException("'" + macro.name + 
				      "' recursive property-group");
	}

	Property[] properties = macro.properties;
	ValueComponent[] arguments = propValue[0].functionArguments;

	// substitutionMap throws on a count mismatch. When both counts are zero, the stored
	// declarations are used as they are.
	if (arguments.length > 0 || macro.parameters.length > 0) {
	    LinearHashtable substMap = substitutionMap(macro, arguments);
	    
	    // Cloning the array and building new Property objects leaves the stored macro unchanged
	    // for later references.
	    properties = properties.clone();
	    for (int i = 0; i < properties.length; ++i) {
		Property p = properties[i];
		properties[i] = new Property(p.name,
					     substituteParameters
					     (p.components, substMap),
					     p.important);
	    }
	}

	// Pushed after substitution and popped only on normal return. Nested references see this group
	// on the path.
	checkRecurse.push(macro.name);

	for (int i = 0; i < properties.length; ++i) {
	    Property p = properties[i];

	    if ("property-group".equals(p.name)) {
		expandGroup(p, list, checkRecurse);
	    } else {
		list.add(p);
	    }
	}

	checkRecurse.pop();
    }

    /**
     * Maps parameter i to component i of the call's arguments. Each argument component counts as
     * one argument. Example: parameters {w, c} with arguments 1px and red give w→1px and c→red.
     */
    private static final LinearHashtable
    substitutionMap(Macro macro, ValueComponent[] arguments)
	throws ExpandException
    {
	if (macro.parameters.length != arguments.length) {
	    String kind = 
		(macro instanceof PropertyGroup)?
		"property-group" : "property-value";
	    
	    throw new ExpandException("expected " + 
				      macro.parameters.length +
				      " arguments for " + 
				      kind + " " + macro.name + 
				      ", got " + arguments.length);
	}
	
	LinearHashtable substMap = new LinearHashtable();
	for (int i = 0; i < arguments.length; ++i) {
	    substMap.put(macro.parameters[i], arguments[i]);
	}

	return substMap;
    }

    /**
     * Builds a new array in which identifiers that name a parameter are replaced by their
     * argument. Function components are copied with their arguments substituted recursively, and
     * other components are kept.
     */
    private ValueComponent[] 
    substituteParameters(ValueComponent[] value, LinearHashtable substMap)
    {
	ArrayList substValue = new ArrayList();

	for (int i = 0; i < value.length; ++i) {
	    ValueComponent comp = value[i];
	    
	    switch (comp.type) {
	    case ValueComponent.FUNCTION:
		ValueComponent comp2 = comp.copy();
		comp2.functionArguments = 
		    substituteParameters(comp.functionArguments, substMap);
		
		substValue.add(comp2);
		break;
		
	    case ValueComponent.IDENTIFIER:
		ValueComponent arg = (ValueComponent) 
		    substMap.get(comp.stringValue);
		if (arg == null) {
		    // comp.stringValue is not a property-group/value 
		    // parameter.
		    substValue.add(comp);
		    break;
		}

		// An argument-list(...) argument is spliced in component by component. Example: s bound to
		// argument-list(1px solid) turns "s red" into "1px solid red".
		if (arg.type == ValueComponent.FUNCTION && 
		    "argument-list".equals(arg.functionName)) {

		    ValueComponent[] arguments = arg.functionArguments;
		    for (int j = 0; j < arguments.length; ++j) {
			ValueComponent arg2 = arguments[j];

			// The spliced component takes the replaced identifier's operator. It is copied first
			// so the caller's argument is not modified.
			if (j == 0 && arg2.operator != comp.operator) {
			    arg2 = arg2.copy();
			    arg2.operator = comp.operator;
			}

			substValue.add(arg2);
		    }
		} else {
		    // Same operator rule for a single-component argument.
		    if (arg.operator != comp.operator) {
			arg = arg.copy();
			arg.operator = comp.operator;
		    }

		    substValue.add(arg);
		}
		break;
		
	    default:
		substValue.add(comp);
		break;
	    }
	}

	ValueComponent[] ret = new ValueComponent[substValue.size()];
	substValue.toArray(ret);
	return ret;
    }

    /**
     * Returns the input array itself when it has no function components. Otherwise it returns a
     * new array with each function expanded.
     */
    private ValueComponent[] expandValues(ValueComponent[] value,
					  Stack checkRecurse)
    	throws ExpandException
    {
	boolean mightExpand = false;
	for (int i = 0; i < value.length; ++i) {
	    if (value[i].type == ValueComponent.FUNCTION) {
		mightExpand = true;
		break;
	    }
	}

	if (!mightExpand) {
	    return value;
	}

	ArrayList expandValue = new ArrayList();
	for (int i = 0; i < value.length; ++i) {
	    ValueComponent comp = value[i];
	    if (comp.type == ValueComponent.FUNCTION) {
		expandValue(comp, expandValue, checkRecurse);
	    } else {
		expandValue.add(comp);
	    }
	}

	ValueComponent[] ret = new ValueComponent[expandValue.size()];
	expandValue.toArray(ret);
	return ret;
    }

    /**
     * Appends the expansion of one function component to list. A property-value reference is
     * replaced by its body, expanded recursively.
     */
    private void expandValue(ValueComponent func, ArrayList list,
			     Stack checkRecurse)
	throws ExpandException
    {
	PropertyValue macro = 
	    (PropertyValue) propertyValues.get(func.functionName);
	if (macro == null) {
	    // Not a property-value: only its arguments are expanded.
	    ValueComponent comp2 = func.copy();
	    comp2.functionArguments = expandValues(func.functionArguments,
						   checkRecurse);
	    list.add(comp2);
	    return;
	}
	
	// A property-value already on the expansion path means a cycle.
	if (checkRecurse.contains(macro.name)) {
	    throw new ExpandException("'" + macro.name + 
				      "' recursive property-value");
	}

	ValueComponent[] value = macro.value;
	ValueComponent[] arguments = func.functionArguments;

	// When both counts are zero, the stored body is used without substitution.
	if (arguments.length > 0 || macro.parameters.length > 0) {
	    LinearHashtable substMap = substitutionMap(macro, arguments);
	    value = substituteParameters(value, substMap);
	}

	checkRecurse.push(macro.name);

	// Records where this reference's output begins, so only its first component gets the
	// reference's operator.
	int start = list.size();
	for (int i = 0; i < value.length; ++i) {
	    ValueComponent comp = value[i];
	    if (comp.type == ValueComponent.FUNCTION) {
		expandValue(comp, list, checkRecurse);
	    } else {
		list.add(comp);
	    }
	}

	// The first expanded component inherits the operator of the
	// reference.
	if (list.size() > start) {
	    ValueComponent comp = (ValueComponent) list.get(start);
	    if (comp.operator != func.operator) {
		// Copied because the component may belong to a stored macro body.
		comp = comp.copy();
		comp.operator = func.operator;
		list.set(start, comp);
	    }
	}

	// Popped only on normal return; handleProperty clears anything left by an exception.
	checkRecurse.pop();
    }
}
