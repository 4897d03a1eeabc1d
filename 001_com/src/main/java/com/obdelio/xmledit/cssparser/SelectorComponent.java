package com.obdelio.xmledit.cssparser;

public class SelectorComponent {

    public final static char NONE = '\0';

    // Component's combinator (with preceding component).
    public char combinator;

    public String elementPrefix;
    public String elementName;

    public AttributeSelector[] attributeSelectors;
    public String[] pseudos;


    public SelectorComponent() {
	// NONE means no combinator has been set with the preceding component.
	combinator = NONE;
	elementName = null;
	attributeSelectors = null;
	pseudos = null;
    }
}
