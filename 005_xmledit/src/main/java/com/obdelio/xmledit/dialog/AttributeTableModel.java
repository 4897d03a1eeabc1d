/*
 * Supplies a two-column Swing table with one AttributeInfo row per attribute of a single element,
 * and listens to that element's document to keep the rows current. setDocument attaches the
 * listener and passes the document type to a shared ElementEditor. setElement and resetElement
 * rebuild the row array through compileModel and notify the table. Rows list the attributes
 * already set, then the fields the editor says can still be added, with labels made unique and the
 * whole array sorted. Document events rebuild at once, or inside a batch edit set pending-action
 * bits that batchEditingCompleted applies once.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

// AttributeTableModel
//==============================================================================
class AttributeTableModel extends AbstractTableModel
		implements DocumentListener {

	// PUBLIC MEMBERS
	//---------------------------------------------------------------------------

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return this.editable;
	}

	// DOCUMENT
	//---------------------------------------------------------------------------

	public void setDocument(Document document) {
		// Detaching from the previous document comes first so no element, listener or document
		// type from it survives; batch state is cleared because the completion of a batch started
		// there will no longer be received.
		if (this.document != null) {
		    setElement(null);
		    this.elementEditor.setDocumentType(null);
		    this.document.removeDocumentListener(this);
		    this.document = null;
		    this.batchEditing = false;
		    this.pendingActions = 0;
		}

		if (document != null) {
		    this.document = document;
		    // The document type stored under the DOCUMENT_TYPE property decides what the editor
		    // allows; a missing property passes through as null.
		    this.document.addDocumentListener(this, false);
		    DocumentType documentType = (DocumentType)
		            document.getProperty("DOCUMENT_TYPE");
		    this.elementEditor.setDocumentType(documentType);
		}
	}

	public Document getDocument() {
		return this.document;
	}

	public void setElement(Element element) {
		// Skipping when both are null avoids a needless rebuild and table refresh.
		if (element == null && this.element == null)
			return;

		// Pending batch actions belonged to the previous element, so they are dropped.
		this.batchEditing = false;
		this.pendingActions = 0;

		this.element = element;
		this.elementEditor.setEditedElement(element);

		compileModel();
		fireTableDataChanged();
	}

	public void resetElement() {
		// Keeps the same element but makes the editor re-read it; the listener methods below call
		// this after document changes.
		this.elementEditor.resetEditedElement();

		compileModel();
		fireTableDataChanged();
	}

	public Element getElement() {
		return this.element;
	}

	public ElementEditor getElementEditor() {
		return this.elementEditor;
	}

	public AttributeInfo[] getAttributeInfo() {
		return this.infos;
	}

	// MODEL
	//---------------------------------------------------------------------------

	private boolean editable = true;
	private Document document = null;
	private ElementEditor elementEditor = new ElementEditor();
	private Element element = null;

	private static final AttributeInfo[] NO_INFO = new AttributeInfo[0];
	/**
	 * Rows handed to the table; the shared empty array also serves as the type template for
	 * toArray.
	 */
	private AttributeInfo[] infos = NO_INFO;
	/**
	 * Number of visible rows; it can be smaller than infos.length because addable fields without a
	 * name stay in infos but are not counted.
	 */
	private int rowCount = 0;

	private boolean batchEditing = false;

	/**
	 * Bits collected in pendingActions while batchEditing is true; at batch end UNSET_ELEMENT
	 * takes precedence over RESET_ELEMENT.
	 */
	private static final int RESET_ELEMENT = 1 << 0;
	private static final int UNSET_ELEMENT = 1 << 1;

	private int pendingActions = 0;

	/**
	 * Counts how many rows have claimed a label so later rows with the same label get a numeric
	 * suffix.
	 */
	private static final class LabelEntry {
		public String label;
		public int count;

		public LabelEntry(String label) {
			this.label = label;
			this.count = 0;
		}
	}

	/**
	 * Reused buffers; addList is filled by ElementEditor.canAddAttribute, the other two are
	 * cleared at the start of each rebuild.
	 */
	private ArrayList addList = new ArrayList(); // Field
	private ArrayList infoList = new ArrayList(); // AttributeInfo
	private HashMap labelEntries = new HashMap(); // LabelEntry

	private void compileModel() {
		// Starting from an empty model means a null element yields zero rows.
		this.infos = NO_INFO;
		this.rowCount = 0;

		if (this.element == null)
			return;

		// 1. Attributes which are already set.

		StructureInfo structureInfo =
			this.elementEditor.getEditedElementStructureInfo();
		Name[] attributeNames = structureInfo.structure.attributeNames;
		Field[] attributeFields = structureInfo.structure.attributeFields;
		int attributeCount = structureInfo.structure.attributeFieldCount;
		ElementType elemType = structureInfo.elementType;

		this.labelEntries.clear();
		this.infoList.clear();

		// Walks the first attributeFieldCount entries of the parallel name and field arrays.
		for (int i = 0; i < attributeCount; ++i) {
			Name attributeName = attributeNames[i];
			Field attributeField = attributeFields[i];
			String value = this.element.getAttribute(attributeName);

			AttributeType attributeType = 
				elemType.getAttributeType(attributeField, attributeName);
			// Attributes the element type does not declare fall back to the unconstrained type, so
			// every set row has a non-null type for isCellEditable.
			if (attributeType == null)
				attributeType = UnconstrainedAttributeType.INSTANCE;

			boolean required = 
				elemType.isRequiredAttribute(attributeField);

			// Label = qualified name.

			String label = attributeName.format(true, this.element);

			// Each set attribute registers its label with count 1, replacing any earlier entry
			// under that label; checkLabel then suffixes addable rows that reuse it.
			LabelEntry labelEntry = new LabelEntry(label);
			labelEntry.count++;
			this.labelEntries.put(label, labelEntry);
			
			AttributeInfo info = new AttributeInfo(label, attributeField,
				attributeName, attributeType, required, value);
			this.infoList.add(info);
			++this.rowCount;
		}
		
		// 2. Remaining attributes -- those which can be added.

		if (this.elementEditor.canAddAttribute(this.addList)) {
			for (int i = 0, sz = this.addList.size(); i < sz; ++i) {
				Field attributeField = (Field) this.addList.get(i);
				Name attributeName = attributeField.getFieldName();

				// A field with no name keeps a null type; such wildcard rows are not counted in
				// rowCount.
				AttributeType attributeType = null;
				if (attributeName != null) {
					attributeType =	elemType.getAttributeType(
						attributeField, attributeName);
					if (attributeType == null)
						attributeType = UnconstrainedAttributeType.INSTANCE;
				}

				boolean required = elemType.isRequiredAttribute(attributeField);

				// Label = field label, else qualified name, else wildcard label.

				String label = attributeField.getFieldLabel(true, this.element);
				if (label == null) {
					if (attributeName != null)
						label = attributeName.format(true, this.element);
					else
						label = Msg.msg("AE.wildcard");
				}

				// Example: if a set attribute already claimed the label id, the first addable
				// field labelled id becomes id-2 and the next one id-3.
				label = checkLabel(label);

				AttributeInfo info = new AttributeInfo(label, attributeField,
					attributeName, attributeType, required, null);
				this.infoList.add(info);
				
				if (attributeName != null)
					++this.rowCount;
			}
		}

		this.infos = (AttributeInfo[]) this.infoList.toArray(NO_INFO);

		// Sorting uses AttributeInfo's natural order, so row positions do not follow the two steps
		// above.
		if (this.infos.length > 1)
			Arrays.sort(this.infos);
	}

	/**
	 * Returns the label unchanged the first time it is seen and label-N on its Nth use, counting
	 * set attributes and earlier addable fields alike.
	 */
	private String checkLabel(String label) {
		LabelEntry labelEntry = (LabelEntry) this.labelEntries.get(label);
		if (labelEntry == null) {
			labelEntry = new LabelEntry(label);
			this.labelEntries.put(label, labelEntry);
		}

		++labelEntry.count;
		if (labelEntry.count > 1)
			label = label + "-" + Integer.toString(labelEntry.count);

		return label;
	}

	// TABLE MODEL
	//---------------------------------------------------------------------------

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Column 0 holds the label and is never editable, and base64Binary or hexBinary values are
		// excluded from inline editing; rowIndex must be valid for infos because it is indexed
		// without a range check.
		return
			columnIndex != 0 &&
			this.editable &&
			this.elementEditor.canEditElement() &&
			!(this.infos[rowIndex].type.getAttributeDataType() 
			instanceof Base64BinaryType) &&
			!(this.infos[rowIndex].type.getAttributeDataType() 
			instanceof HexBinaryType);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// Both columns return the whole AttributeInfo, leaving the renderer to pick label or
		// value; rows outside rowCount give null.
		return rowIndex < 0 || rowIndex >= this.rowCount ?
			null : this.infos[rowIndex];
	}

	public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
		// The cell editor must deliver an AttributeInfo, not a string; its name and value go
		// straight into the element, and the model itself is not rebuilt here.
		AttributeInfo current = (AttributeInfo) newValue;
		this.element.putAttribute(current.name, current.value);
	}

	// DOCUMENT LISTENER
	//---------------------------------------------------------------------------

	public void batchEditingStarted(BatchEditingEvent event, int phase) {
		// While no element is edited, batches are not tracked at all.
		if (this.element == null)
			return;

		this.batchEditing = true;
		this.pendingActions = 0;
	}

	public void batchEditingCompleted(BatchEditingEvent event, int phase) {
		if (this.element == null)
			return;

		// Applying a single action once the batch ends avoids one rebuild per intermediate change;
		// unsetting wins because resetting a dropped element would be pointless.
		if ((this.pendingActions & UNSET_ELEMENT) != 0)
			setElement(null);
		else if ((this.pendingActions & RESET_ELEMENT) != 0)
			resetElement();

		this.batchEditing = false;
		this.pendingActions = 0;
	}

	public void elementAttributeChanged(ElementAttributeEvent event, int phase) {
		if (this.element == null)
			return;

		// Any attribute change in the document triggers a rebuild, whichever element it concerns.
		if (this.batchEditing)
			this.pendingActions |= RESET_ELEMENT;
		else
			resetElement();
	}

	public void elementStructureChanged(ElementStructureEvent event, int phase) {
		if (this.element == null)
			return;

		Node node;

		// Event ids 10, 11 and 12; node type 4 is an element node.
		switch (event.getId()) {
		case 10:
			node = event.getNewChild();
			// Only an inserted element causes a rebuild; other inserted node types are ignored.
			if (node.getNodeType() != Node.ELEMENT)
				break;

			if (this.batchEditing)
				this.pendingActions |= RESET_ELEMENT;
			else
				resetElement();
			break;

		case 11:
		case 12:
			Node oldNode = event.getOldChild();
			Node newNode = event.getNewChild();

			// Nothing happens unless the old child, or a non-null new child, is an element.
			if (oldNode.getNodeType() != Node.ELEMENT &&
			    (newNode == null || newNode.getNodeType() != Node.ELEMENT))
				break;

			// The edited element has been removed from the document.

			if (this.element.isDescendantOf(oldNode)) {
				// Unsetting instead of resetting stops the table from showing the detached
				// element; during a batch this is recorded as UNSET_ELEMENT.
				if (this.batchEditing)
					this.pendingActions |= UNSET_ELEMENT;
				else
					setElement(null);
				break;
			}

			if (this.batchEditing)
				this.pendingActions |= RESET_ELEMENT;
			else
				resetElement();
			break;
		}
	}

	/**
	 * Processing-instruction, text and custom events are ignored because the rows depend only on
	 * attributes and element structure.
	 */
	public void processingInstructionChanged(ProcessingInstructionEvent event,
			int phase) {}

	public void textChanged(TextEvent event, int phase) {}

	public void customEventHappened(DocumentEvent event, int phase) {}
}
