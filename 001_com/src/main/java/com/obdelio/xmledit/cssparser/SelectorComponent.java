package com.obdelio.xmledit.cssparser;

public class SelectorComponent {

    public final static char NONE = '\0';

    // Component's combinator (with preceding component).
    public char combinator;

    // Namespace prefix of elementName: null without '|', "" for "|E", "*" for "*|E".
    public String elementPrefix;
    public String elementName;

    public AttributeSelector[] attributeSelectors;
    public String[] pseudos;
    // The same pseudo-classes and pseudo-elements as parsed values: an IDENTIFIER, or a FUNCTION
    // with its arguments.
    public ValueComponent[] pseudoValues;


    public SelectorComponent() {
	// NONE means no combinator has been set with the preceding component.
	combinator = NONE;
	elementName = null;
	attributeSelectors = null;
	pseudos = null;
    }
}
