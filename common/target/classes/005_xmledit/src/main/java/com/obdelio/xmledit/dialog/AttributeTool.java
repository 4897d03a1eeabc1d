package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.Tool;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

// AttributeTool
//==============================================================================
public class AttributeTool extends Tool {
	public AttributeTool(Component dialogAnchor, String title) {
		this(dialogAnchor, title, false);
	}

	public AttributeTool(Component anchor, String title, boolean status) {
		super(anchor, title);

		// titlePrefix holds the bare title; updateTitle appends the element name to it.
		this.titlePrefix = title;
		
		// Option flag 0x40 is added only when status is true.
		int toolOptions = 2;
		if (status)
			toolOptions |= 0x40;
		initialize(anchor, toolOptions);
	}

	// FORM
	//---------------------------------------------------------------------------

	protected Component createForm() {
		this.attributeEditor = new AttributeEditor();
		this.attributeEditor.setBorder(new EmptyBorder(3, 3, 3, 3));
		return this.attributeEditor;
	}

	// TITLE
	//---------------------------------------------------------------------------

	public void setTitle(String title) {
		this.titlePrefix = title;
		updateTitle(this.attributeEditor.getElement());
	}

	/**
	 * With an element, the title is the prefix, then " : ", then the element name, e.g.
	 * "Attributes : para". With no element, it is the prefix alone.
	 */
	private void updateTitle(Element element) {
        String title = null;

        if (element == null)
            title = this.titlePrefix;
        else {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(this.titlePrefix);
            sbuf.append(" : ");
            sbuf.append(element.getName().format(false, element));
            title = sbuf.toString();
        }

        super.setTitle(title);
	}

	private String titlePrefix;

	// OPEN
	//---------------------------------------------------------------------------

	protected void onOpen() {
		this.attributeEditor.getNameTextField().requestFocus();
	}

	// CLOSE
	//---------------------------------------------------------------------------

    public void close() {
		// Clears the element before closing, so the editor stops showing and tracking it.
		this.attributeEditor.setElement(null);

		super.close();
	}

	// DATA
	//---------------------------------------------------------------------------

	public void setDocument(Document document) {
		this.attributeEditor.setDocument(document);
		// A new document starts with no element shown, so the title loses its element suffix.
		updateTitle(null);
	}

	public Document getDocument() {
		return this.attributeEditor.getDocument();
	}

	public void setElement(Element element) {
		Element old = this.attributeEditor.getElement();

		this.attributeEditor.setElement(element);

		// The title is rebuilt only when the element identity changes.
		if (element != old)
			updateTitle(element);
	}

	public void resetElement() {
		this.attributeEditor.resetElement();
		updateTitle(this.attributeEditor.getElement());
	}

	public Element getElement() {
		return this.attributeEditor.getElement();
	}

	public void setEditable(boolean editable) {
		this.attributeEditor.setEditable(editable);
	}

	public boolean isEditable() {
		return this.attributeEditor.isEditable();
	}

	// ATTRIBUTEEDITOR
	//---------------------------------------------------------------------------

	private AttributeEditor attributeEditor;
}
