package com.obdelio.xmledit.doc;

/**
 * Selects nodes relative to a context element.
 */
public interface XNodeSelector {
    public XNode[] select(Element context);
}
