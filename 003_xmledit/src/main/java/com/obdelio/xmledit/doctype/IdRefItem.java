/*
 * Pairs an element with the IDs its IDREF and IDREFS attributes reference, growing idRefs one
 * entry at a time through StringUtil.append.
 */
package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.StringUtil;

/**
 * An element and the IDs referenced by its IDREF and IDREFS attributes.
 */
public final class IdRefItem
{
    public Element element;
    public String[] idRefs;

    public IdRefItem(Element element, String idRef)
    {
        this(element, new String[] { idRef });
    }

    public IdRefItem(Element element, String[] idRefs)
    {
        this.element = element;
        this.idRefs = idRefs;
    }

    public void addIdRef(String idRef)
    {
        idRefs = StringUtil.append(idRefs, idRef);
    }

    public void addIdRefs(String[] list)
    {
        // Adds each entry of list in order by way of addIdRef; a null list throws
        // NullPointerException.
        for (int i = 0; i < list.length; ++i) {
            addIdRef(list[i]);
        }
    }
}
