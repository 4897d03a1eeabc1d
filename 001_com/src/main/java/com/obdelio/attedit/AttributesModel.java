/*
 * Acts as the table model behind the attribute editor for one selected element of a document. It
 * listens to the document, keeps a sorted array of rows that merges the element's explicit
 * attributes with those its element type declares, and rebuilds or patches the array when
 * attribute events arrive. Edits go out through apply to the element, and the table is refreshed
 * only through the resulting event. When a removed subtree holds the selected element, the
 * selection is cleared using the Traversal handler methods. setDocument must come before
 * setElement so that the document type, and with it the definitions, is known.
 */
package com.obdelio.attedit;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.model.UnparsedEntityModel;
import com.obdelio.xmledit.modeltool.ElementAttributeChecker;
import com.obdelio.xmledit.modeltool.Traversal;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import fr.bravitec.util.QuickSort;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

public class AttributesModel extends AbstractTableModel
    implements DocumentListener, Traversal.Handler
{
    /**
     * Kept pointed at the current document by setDocument; it supplies value checks and the map of
     * ID values to elements.
     */
    private ElementAttributeChecker attrChecker =
        new ElementAttributeChecker();
    private DocumentModel document = null;
    private ElementModel element = null;
    private boolean editable = true;
    private DocumentTypeModel documentType = null;
    /**
     * Built lazily by getUnparsedEntities and dropped only when the document is detached.
     */
    private String[] unparsedEntities = null;
    private ElementTypeModel elementType = null;
    /**
     * The rows, sorted by name; never null, and empty when no element is selected.
     */
    private Attribute[] attributes = new Attribute[0];

    private static class AttributeCompare implements QuickSort.Compare
    {
        public int compare(Object o1, Object o2)
        {
            // Orders rows by plain String.compareTo on names, so uppercase sorts before lowercase.
            return ((Attribute) o1).name.compareTo(((Attribute) o2).name);
        }
    }
    private static AttributeCompare attributeCompare = new AttributeCompare();

    public AttributesModel()
    {
    }

    public void setDocument(DocumentModel doc)
    {
        // The checker is updated first, even when doc is the same document or null.
        attrChecker.setDocument(doc);

        if (document != null) {
            // The selection is cleared while still attached, so the table is emptied before
            // listening stops.
            setElement(null);
            document.removeDocumentListener(this);
            document = null;
            documentType = null;
            unparsedEntities = null;
        }

        if (doc != null) {
            document = doc;
            documentType = doc.getDocumentType();
            document.addDocumentListener(this, false);
        }
    }

    public DocumentModel getDocument()
    {
        return document;
    }

    public DocumentTypeModel getDocumentType()
    {
        return documentType;
    }

    /**
     * Returns the declared unparsed entity names in enumeration order, or an empty array when
     * there is no document type.
     */
    public String[] getUnparsedEntities()
    {
        if (unparsedEntities == null) {
            if (documentType != null) {
                unparsedEntities = new String[documentType.getUnparsedEntityCount()];

                Enumeration iter = documentType.getUnparsedEntities();
                for (int i = 0; iter.hasMoreElements(); ++i) {
                    UnparsedEntityModel entity = (UnparsedEntityModel)
                        iter.nextElement();
                    unparsedEntities[i] = entity.getUnparsedEntityName();
                }
            } else {
                unparsedEntities = new String[0];
            }
        }

        return unparsedEntities;
    }

    /**
     * Returns the ID values known to the checker; the order follows Hashtable enumeration and is
     * therefore unspecified.
     */
    public String[] getElementIds()
    {
        if (documentType == null) {
            return new String[0];
        }

        Hashtable map = attrChecker.getIdToElementMap();
        String[] list = new String[map.size()];

        int i = 0;
        Enumeration iter = map.keys();
        while (iter.hasMoreElements()) {
            list[i++] = (String) iter.nextElement();
        }

        return list;
    }

    /**
     * Does nothing when the same element is passed again; otherwise rebuilds the rows and fires a
     * full table change.
     */
    public void setElement(ElementModel elem)
    {
        if (elem != element) {
            element = elem;

            if (element == null) {
                elementType = null;
                attributes = new Attribute[0];
            } else {
                if (documentType != null) {
                    elementType = documentType.
                        getElementType(element.getElementTypeName());
                }

                updateAttributes();
            }

            fireTableDataChanged();
        }
    }

    /**
     * Builds the rows as explicit attributes plus declared but unset ones. For example, with
     * explicit a="1", b="2" and declared b, c, the count first sizes to 4. Declared b finds index
     * 1 and gains its definition, and c is appended with a null value. The count ends at 3, so the
     * array is trimmed and sorted to a, b, c.
     */
    private void updateAttributes()
    {
        int count = element.getElementAttributeCount();
        if (elementType != null) {
            count += elementType.getAttributeDefinitionCount();
        }

        Attribute[] newAttributes = new Attribute[count];

        if (count == 0) {
            attributes = newAttributes;
            return;
        }

        count = 0;

        Enumeration iter = element.getElementAttributes();
        while (iter.hasMoreElements()) {
            String[] pair = (String[]) iter.nextElement();

            Attribute attr = new Attribute();
            attr.name = pair[0];
            attr.value = pair[1];
            newAttributes[count++] = attr;
        }

        if (elementType != null) {
            // Declared names are matched only against the explicit entries, which are the first
            // added slots.
            int added = count;

            iter = elementType.getAttributeDefinitions();

            while (iter.hasMoreElements()) {
                AttributeDefinitionModel attrDef =
                    (AttributeDefinitionModel) iter.nextElement();

                String name = attrDef.getAttributeName();
                int index = indexOfAttribute(newAttributes, added, name);

                if (index < 0) {
                    Attribute attr = new Attribute();
                    attr.name = name;
                    attr.definition = attrDef;
                    newAttributes[count++] = attr;
                } else {
                    newAttributes[index].definition = attrDef;
                }
            }
        }

        // Trims the array when some declared attributes were already explicit.
        if (count == newAttributes.length) {
            attributes = newAttributes;
        } else {
            attributes = new Attribute[count];
            System.arraycopy(newAttributes, 0, attributes, 0, count);
        }

        if (count > 1) {
            QuickSort.sort(attributes, attributeCompare);
        }
    }

    /**
     * A linear search among the first attributeCount entries; returns -1 when the name is not
     * found.
     */
    private static final int indexOfAttribute(Attribute[] attributes,
        int attributeCount, String name)
    {
        for (int i = 0; i < attributeCount; ++i) {
            if (name.equals(attributes[i].name)) {
                return i;
            }
        }

        return -1;
    }

    public ElementModel getElement()
    {
        return element;
    }

    public void setEditable(boolean edit)
    {
        editable = edit;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public int getColumnCount()
    {
        return 2;
    }

    public int getRowCount()
    {
        return attributes.length;
    }

    public boolean isCellEditable(int row, int col)
    {
        // Only the value column can be edited, and only while the model is editable.
        return (col != 0 && editable);
    }

    public Object getValueAt(int row, int col)
    {
        // Both columns return the same Attribute, and the renderer picks name or value by column.
        return attributes[row];
    }

    /**
     * The rows are not changed here. apply edits the element, and the resulting attribute event
     * updates the table.
     */
    public void setValueAt(Object value, int row, int col)
    {
        Attribute attr = (Attribute) value;
        apply(attr);
    }

    /**
     * Checks the name first. It then rewrites attr.value in place with normalized text and checks
     * it against the declarations. It returns null when there is no problem, when the value is
     * null (a removal) or when there is no document type.
     */
    public ElementAttributeChecker.Diagnostic normalizeAndCheck(Attribute attr)
    {
        ElementAttributeChecker.Diagnostic d =
            ElementAttributeChecker.checkAttributeName(element, attr.name);
        if (d != null) {
            return d;
        }

        if (attr.value == null) {
            return null;
        }

        // Type 0 values are normalized as plain strings.
        if (attr.definition != null &&
            attr.definition.getAttributeType() != 0) {
            attr.value = XMLUtil.normalizeAttributeValue(attr.value);
        } else {
            attr.value = XMLUtil.normalizeAttributeStringValue(attr.value);
        }

        if (documentType == null) {
            return null; // Nothing more can be checked.
        }

        return attrChecker.checkAttribute(element, attr.name, attr.value);
    }

    /**
     * A null value removes the attribute; any other value is put on the element.
     */
    public void apply(Attribute attr)
    {
        if (attr.value == null) {
            element.removeElementAttribute(attr.name);
        } else {
            element.putElementAttribute(attr.name, attr.value);
        }
    }

    // ----------------------------------------------------------------

    public void elementAttributeChanged(ElementAttributeEvent event, int listenerIndex)
    {
        if (element != null && event.getSource() == element) {
            int index = indexOfAttribute(attributes, attributes.length,
                event.getName());
            // A declared attribute keeps its row whether or not it is set, so only its cell needs
            // refreshing. An undeclared one may gain or lose a row, so the rows are rebuilt.
            if (index >= 0 && attributes[index].definition != null) {
                attributes[index].value = event.getNewValue();

                fireTableCellUpdated(index, 1);
            } else {
                updateAttributes();
                fireTableDataChanged();
            }
        }
    }

    // ----------------------------------------------------------------

    public Object enterElement(ElementModel elem)
    {
        // Returning the selected element when it is found makes Traversal.traverse return it,
        // which is non-null.
        return (elem == element) ? elem : null; // Abandon traversal when found.
    }

    public Object processText(TextModel text)
    {
        return null; // Continue.
    }

    public Object leaveElement(ElementModel element)
    {
        return null; // Continue.
    }

    // ----------------------------------------------------------------
    
    public void elementStructureChanged(ElementStructureEvent event, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        // Subelement removal events.
        switch (event.getId()) {
        case 11:
        case 12:
            {
                SubelementModel oldChild = event.getOldChild();
                // Only subelements of type 1 are elements; others cannot hold the selection.
                if (oldChild.getSubelementType() == 1) {
                    ElementModel removed = (ElementModel) oldChild;

                    // Clears the selection when the removed element is the selected one or
                    // contains it.
                    if (removed == element ||
                        Traversal.traverse(removed, this) != null) {
                        setElement(null);
                    }
                }
            }
            break;
            
        default:
            break;
        }
    }

    /**
     * Text, batch and generic events do not affect attribute rows.
     */
    public void textChanged(TextEvent event, int listenerIndex)
    {
    }

    public void batchEditingStarted(BatchEditingEvent event, int listenerIndex)
    {
    }

    public void batchEditingCompleted(BatchEditingEvent event, int listenerIndex)
    {
    }

    public void documentEventHappened(DocumentEvent event, int listenerIndex)
    {
        // Ignored.
    }

}
