package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.doctype.IdRefItem;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.util.List;
import java.util.Map;

/*package*/
final class IdCollector extends ElementHandler
{
    private Map ids; // or null
    private List idRefs; // or null
    
    public IdCollector(DocumentType documentType)
    {
        // Whitespace is ignored when structures are computed.
        super(documentType, true);
    }

    /**
     * Either ids or idRefs may be null, and that kind of collection is then skipped. ids is keyed
     * by the trimmed ID value.
     */
    public void collect(Element documentElement, Map ids, List idRefs)
    {
        this.ids = ids;
        this.idRefs = idRefs;

        traverse(documentElement);
    }

    protected Object handleElement(Element element, ElementType elementType,
                                   Structure structure)
    {
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];
            AttributeType attributeType =
                elementType.getAttributeType(structure.attributeFields[i], name);

            if (attributeType == null) {
                continue;
            }

            DataType dataType = attributeType.getAttributeDataType();

            if (ids != null && dataType instanceof IDType) {
                // The value is trimmed before the NCName check. Elements sharing an ID are added
                // to the same IdEntry.
                String id = element.getAttribute(name).trim();

                if (XMLUtil.isNCName(id)) {
                    IdEntry entry = (IdEntry) ids.get(id);

                    if (entry == null) {
                        entry = new IdEntry(id, element);
                        ids.put(id, entry);
                    } else {
                        entry.addElement(element);
                    }
                } else {
                    // Just ignore invalid ids.
                }
            }

            if (idRefs != null) {
                if (dataType instanceof IDREFType) {
                    String idRef = element.getAttribute(name).trim();

                    if (XMLUtil.isNCName(idRef)) {
                        IdRefItem idRefItem = null;

                        // Consecutive IDREF attributes of one element merge into the last item.
                        // For example, two IDREF attributes on one element give one IdRefItem
                        // holding two references. An empty list gives -1 here, and no lookup
                        // happens.
                        int idRefCount = idRefs.size();
                        if (0 <= idRefCount-1) {
                            idRefItem = (IdRefItem) idRefs.get(idRefCount-1);

                            if (idRefItem.element != element) {
                                idRefItem = null; // elements not consecutive
                            }
                        }

                        if (idRefItem == null) {
                            idRefs.add(new IdRefItem(element, idRef));
                        } else {
                            idRefItem.addIdRef(idRef);
                        }
                    } else {
                        // Just ignore invalid IDREF references.
                    }
                } else if (dataType instanceof IDREFSType) {
                    // If any token is not an NCName, the whole attribute is dropped. Valid tokens
                    // before it are not kept.
                    String[] idRefs_ = XMLUtil.splitList(
                        element.getAttribute(name));

                    for (int j = 0; j < idRefs_.length; ++j) {
                        if (!XMLUtil.isNCName(idRefs_[j])) {
                            // Skip invalid IDREFS references.
                            idRefs_ = null;
                            break;
                        }
                    }

                    if (idRefs_ != null) {
                        IdRefItem idRefItem = null;

                        int idRefCount = idRefs.size();
                        if (0 <= idRefCount-1) {
                            idRefItem = (IdRefItem) idRefs.get(idRefCount-1);

                            if (idRefItem.element != element) {
                                idRefItem = null; // elements not consecutive
                            }
                        }

                        if (idRefItem == null) {
                            idRefs.add(new IdRefItem(element, idRefs_));
                        } else {
                            idRefItem.addIdRefs(idRefs_);
                        }
                    }
                }
            }
        }

        // Returning null lets ElementHandler push this element as the parent of its children, so
        // the traversal covers the whole tree.
        return null;
    }
}
