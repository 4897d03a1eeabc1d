package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;

/**
 * The type of an element and its structure: the field of each attribute and the item of each
 * child node. When the element is not valid, the structure is that of an unchecked type.
 */
public final class StructureInfo
{
    public ElementType elementType;
    public Structure structure = new Structure();
    /**
     * True if the element is valid.
     */
    public boolean valid;

    public StructureInfo(Element element, DocumentType documentType)
    {
        elementType = documentType.getElementType(element);
        if (elementType == null)
            elementType = UnconstrainedElementType.INSTANCE;

        valid = elementType.getStructure(element, false, structure);
        if (!valid)
            new UncheckedElementType(elementType).getStructure(element, false, structure);
    }
}
