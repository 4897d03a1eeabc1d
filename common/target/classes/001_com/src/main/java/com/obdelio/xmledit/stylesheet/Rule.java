package com.obdelio.xmledit.stylesheet;

/**
 * Represents a style rule:
 *
 * <pre>
 * selector { property_name1: value1; ... property_namen: valuen }
 * </pre>
 *
 * @see Selector
 * @see StyleSpec
 */
public class Rule {
    /**
     * Insertion number assigned by StyleSheet; it breaks ties between rules of equal specificity,
     * so an earlier rule sorts first.
     */
    private int id;
    private Selector selector;
    private StyleSpec spec;

    public Rule(int id, Selector selector, StyleSpec spec) {
        this.id = id;
        this.selector = selector;
        this.spec = spec;
    }

    public int getId() {
        return id;
    }

    public Selector getSelector() {
        return selector;
    }

    public StyleSpec getStyleSpec() {
        return spec;
    }
}
