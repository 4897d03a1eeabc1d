package com.obdelio.xmledit.cssparser;

/**
 * One attribute condition of a simple selector: "#id", ".class", "[name]", "[name=value]",
 * "[name~=value]", "[name|=value]", "[name^=value]", "[name$=value]" or
 * "[name*=value]", the name possibly prefixed ("ns|name").
 */
public class AttributeSelector {
    // Attribute name; null for "#" and "." selectors.
    public String name;

    // Namespace prefix of name: null without '|', "" for "|name", "*" for "*|name".
    public String prefix;

    // "#", ".", "=", "~=", "|=", "^=", "$=", "*=", or null when only the presence of name is
    // tested.
    public String matcher;

    public String value;
}
