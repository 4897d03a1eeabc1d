package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.SelectItems;
import com.obdelio.xmledit.guiutil.StringChooserDialog;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

/**
 * Sets the value of an attribute.
 *
 */
public final class SetAttributeValue 
{
    /**
     * Tells whether the value of the specified attribute can be set.
     */
    public static boolean canSetValue(Element element, DataType dt)
    {
	// ID, IDREF and IDREFS values can be chosen only for a constrained document type.
	if ((dt instanceof IDREFType) ||
	    (dt instanceof IDType) ||
	    (dt instanceof IDREFSType)) {
	    DocumentType docType = DocumentTypeUtil.getDocumentType(element);
	    return DocumentTypeUtil.isConstrainedDocumentType(docType);

	} else if ((dt instanceof Base64BinaryType) ||
		   (dt instanceof HexBinaryType)) {
	    return true;

	} else {
	    // Other types are settable only when they list enumerated values.
	    Data[] values = dt.getEnumeratedValues();
	    return (values != null);
	}
    }

    /**
     * Asks the user to set the value of the specified attribute.
     *
     * @param owner Any AWT component. The dialog is displayed relative
     * to this component.
     *
     * @return The new value. Returns null if the dialog is canceled
     * or if the value cannot be set.
     */
    public static String setValue(Component owner,
				  Element element, Name attrName,
				  String value, DataType dt)
    {
	// A missing value is handled the same as an empty one.
	if (value == null) {
	    value = "";
	}

	if ((dt instanceof IDREFType) ||
	    (dt instanceof IDType) ||
	    (dt instanceof IDREFSType)) {
	    DocumentType docType = DocumentTypeUtil.getDocumentType(element);
	    if (!DocumentTypeUtil.isConstrainedDocumentType(docType)) {
		return null;
	    }

	    String[] ids =
		DocumentTypeUtil.getIds(element.getDocument(), docType);

	    if ((dt instanceof IDREFType) ||
		(dt instanceof IDType)) {
		// The value is normalized so it is compared to the listed items in the same whitespace
		// form.
		value = dt.normalizeWhiteSpace(value);
		StringChooserDialog dia = getStringChooserDialog(owner);
		dia.setPressSpaceToAppend(true);

		String title;
		if (dt instanceof IDType) {
		    title = Msg.msg("SAV.specifyId");
		} else {
		    title = Msg.msg("SAV.selectId");
		}

		dia.setTitle(title);
		return dia.chooseItem(ids, true, value);

	    } else {
		// IDREFS is a space-separated list. Chosen ids ["a", "b"] are joined back as "a b". A null
		// selection means cancel.
		String[] selected = XMLUtil.splitList(value);
		selected = SelectItems.selectItems(owner, 
						   Msg.msg("SAV.selectIds"),
						   ids, selected);
		if (selected != null) {
		    return StringUtil.join(selected, ' ');
		} else {
		    return null;
		}
	    }

	} else if ((dt instanceof Base64BinaryType) ||
		   (dt instanceof HexBinaryType)) {
	    return getBinaryValueDialog(owner).edit(element, attrName,
						    value, dt);

	} else {
	    Data[] values = dt.getEnumeratedValues();
	    if (values != null) {
		boolean pressSpaceToAppend = true;
		String[] items = new String[values.length];

		for (int i = 0; i < values.length; ++i) {
		    String s = values[i].formatData(element);
		    items[i] = s;

		    // Space-to-append is turned off as soon as any formatted value contains a space, such
		    // as "a b".
		    if (pressSpaceToAppend) {
			if (s.indexOf(' ') >= 0) {
			    pressSpaceToAppend = false;
			}
		    }
		}

		value = dt.normalizeWhiteSpace(value);
		StringChooserDialog dia = getStringChooserDialog(owner);
		dia.setPressSpaceToAppend(pressSpaceToAppend);
		dia.setTitle(Msg.msg("SAV.selectValue"));
		return dia.chooseItem(items, false, value);

	    } else {
		return null;
	    }
	}
    }

    private static BinaryValueDialog getBinaryValueDialog(Component owner)
    {
	// One dialog of each kind is cached statically and rebuilt only when the owner window changes.
	Window w = AWTUtil.getDialogOwner(owner);

	// WARNING: Reference equality tests.
	if (binaryValueDialog == null ||
	    binaryValueDialog.getOwner() != w) {
	    // A Dialog owner uses the Dialog constructor. Any other owner is passed through as the
	    // original component.
	    if (w instanceof Dialog) {
		binaryValueDialog = new BinaryValueDialog((Dialog) w);
	    } else {
		binaryValueDialog = new BinaryValueDialog(owner);
	    }
	}

	return binaryValueDialog;
    }

    private static StringChooserDialog stringChooserDialog = null;
    private static BinaryValueDialog binaryValueDialog = null;

    private static StringChooserDialog getStringChooserDialog(Component owner)
    {
	Window w = AWTUtil.getDialogOwner(owner);

	// WARNING: Reference equality tests.
	if (stringChooserDialog == null ||
	    stringChooserDialog.getOwner() != w) {
	    if (w instanceof Dialog) {
		stringChooserDialog =
		    new StringChooserDialog((Dialog) w, "", 15, 20);
	    } else {
		stringChooserDialog =
		    new StringChooserDialog(owner, "", 15, 20);
	    }

	    // Single-click is set only when the dialog is created, and the cached instance keeps it.
	    stringChooserDialog.setSingleClick(true);
	}

	return stringChooserDialog;
    }
}
