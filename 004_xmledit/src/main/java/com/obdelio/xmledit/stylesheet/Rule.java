package com.obdelio.xmledit.stylesheet;

/**
 * A style rule: <code>selector { property: value; ... }</code>.
 */
public class Rule
{
    /**
     * Order of the rule in its style sheet; it breaks ties between rules of equal specificity.
     */
    final int id;
    private Selector selector;
    private StyleSpec spec;

    public Rule(int id, Selector selector, StyleSpec spec)
    {
        this.id = id;
        this.selector = selector;
        this.spec = spec;
    }

    public Selector getSelector()
    {
        return selector;
    }

    public StyleSpec getStyleSpec()
    {
        return spec;
    }
}
