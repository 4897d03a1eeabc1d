package com.obdelio.xmledit.cssparser;

/**
 * One attribute condition of a simple selector: "#id", ".class", "[name]", "[name=value]",
 * "[name~=value]" or "[name|=value]".
 */
public class AttributeSelector {
    // Attribute name; null for "#" and "." selectors.
    public String name;

    // "#", ".", "=", "~=", "|=", or null when only the presence of name is tested.
    public String matcher;

    public String value;
}
