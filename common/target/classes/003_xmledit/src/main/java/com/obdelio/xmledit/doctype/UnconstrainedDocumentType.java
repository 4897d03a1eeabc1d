package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 ** Document type which constrains nothing but the uniqueness of
 ** <tt>xml:id</tt> attributes, for example for a document such as:
 **
 ** <pre>
 ** &lt;?xml version="1.0"?&gt;
 ** &lt;doc/&gt;
 ** </pre>
 **
 ** @see DocumentType
 **/
public class UnconstrainedDocumentType implements DocumentType
{
    /**
     ** The shared <tt>UnconstrainedDocumentType</tt> instance.
     **/
    public static final UnconstrainedDocumentType INSTANCE =
        new UnconstrainedDocumentType();

    /**
     ** Returns <tt>null</tt>.
     **/
    public URL[] getSourceURLs()
    {
        return null;
    }

    /**
     ** Returns <tt>null</tt>.
     **/
    public PrefixEntry[] getPreferredPrefixes()
    {
        return null;
    }

    /**
     ** Returns <tt>false</tt>.
     **/
    public boolean isDTD()
    {
        return false;
    }

    /**
     * Builds a fresh map from the root element and reports each duplicated xml:id. When there are
     * none, the result is an empty array, never null. Diagnostics for different ids follow HashMap
     * iteration order, not document order.
     */
    public Diagnostic[] checkDocument(Document doc)
    {
        HashMap map = new HashMap();
        doCollectIds(doc.getRootElement(), map);

        ArrayList diagList = new ArrayList();

        Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            IdEntry entry = (IdEntry)iter.next();
            if (entry.elements.length > 1) {

                // Every element after the first one duplicates the ID.
                Element[] elems = entry.elements;
                for (int i = 1; i < elems.length; ++i) {
                    diagList.add(new DiagnosticImpl(elems[i],
                            Msg.msg("UDT.multiplyDefinedID", entry.id),
                            3, entry.id));
                }
            }
        }

        Diagnostic[] diagnostic = new Diagnostic[diagList.size()];
        diagList.toArray(diagnostic);
        return diagnostic;
    }

    public ElementType getElementType(Element element)
    {
        return null;
    }

    public String getElementAttribute(Element element, Name attrName,
                                      AttributeDefaultValue adv)
    {
        return element.getAttribute(attrName, adv);
    }

    public String lookupElementAttribute(Element element, Name attrName,
                                         AttributeDefaultValue adv)
    {
        return element.lookupAttribute(attrName, adv);
    }

    /**
     * Searches startingPoint and all its descendant elements. Returns every element whose
     * collapsed xml:id equals id, or null rather than an empty array when none does.
     */
    public Element[] findElementById(Element startingPoint,
                                     String id, boolean trimmed)
    {
        ArrayList elementList = new ArrayList();
        doFindElementById(startingPoint, id, elementList);

        int n = elementList.size();
        if (n == 0) {
            return null;
        }

        Element[] elements = new Element[n];
        elementList.toArray(elements);
        return elements;
    }

    private static final void doFindElementById(Element element,
        String id, ArrayList elementList)
    {
        String atVal = element.getAttribute(Name.XML_ID);
        if (atVal != null) {
            // Only the attribute value is collapsed; id is compared exactly as given.
            atVal = XMLUtil.collapseWhiteSpace(atVal);
            if (atVal.equals(id)) {
                elementList.add(element);
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element) {
                doFindElementById((Element)child, id, elementList);
            }
        }
    }

    //--------------------------------------------------------

    public void collectIds(Element startingPoint, Map idMap)
    {
        // The map is emptied first, so it holds only the ids found from startingPoint down.
        if (!idMap.isEmpty()) {
            idMap.clear();
        }

        doCollectIds(startingPoint, idMap);
    }

    private static final void doCollectIds(Element element, Map idMap)
    {
        String atVal = element.getAttribute(Name.XML_ID);
        if (atVal != null) {
            // Ids are keyed by their collapsed value, so xml:id=" a  b " and "a b" share one
            // entry.
            atVal = XMLUtil.collapseWhiteSpace(atVal);

            IdEntry entry = (IdEntry)idMap.get(atVal);
            if (entry == null) {
                idMap.put(atVal, new IdEntry(atVal, element));
            } else {
                entry.addElement(element);
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element) {
                doCollectIds((Element)child, idMap);
            }
        }
    }

    /**
     * No references are collected, so the list is always left empty.
     */
    public void collectIdRefs(Element startingPoint, List idRefList)
    {
        if (!idRefList.isEmpty()) {
            idRefList.clear();
        }
    }
}
