package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.util.ArrayList;

/*package*/
final class IdFinder extends ElementHandler
{
    private String searchedId;
    private ArrayList elementList;
    
    public IdFinder(DocumentType documentType)
    {
        super(documentType, true);
    }

    /**
     * Returns null rather than an empty array when nothing matches. searchedId is compared as
     * given, while attribute values are trimmed.
     */
    public Element[] find(Element documentElement, String searchedId)
    {
        this.searchedId = searchedId;
        this.elementList = new ArrayList();

        traverse(documentElement);

        int n = elementList.size();
        if (n == 0) {
            elementList = null;
            return null;
        }

        Element[] elements = new Element[n];
        elementList.toArray(elements);

        // Drops the list so the handler keeps no reference to the found elements.
        elementList = null;
        return elements;
    }

    protected Object handleElement(Element element, ElementType elementType,
                                   Structure structure)
    {
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];
            AttributeType attributeType =
                elementType.getAttributeType(structure.attributeFields[i],
                                             name);

            if (attributeType == null) {
                continue;
            }

            DataType dataType = attributeType.getAttributeDataType();

            if (dataType instanceof IDType) {
                String id = element.getAttribute(name);

                if (searchedId.equals(id.trim())) {
                    elementList.add(element);
                    // Stops at the first matching ID attribute, so an element is added at most
                    // once.
                    break;
                }
            }
        }

        return null;
    }
}
