package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ChooseURL;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.EditText;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.PlaceholderIcon;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Modal dialog for a base64Binary or hexBinary value. It loads a file into the value, saves the
 * decoded value to a file, or edits the encoded text. edit() returns the new encoded value, or
 * null for no change.
 */
public class BinaryValueDialog extends JDialog implements ActionListener {
	public BinaryValueDialog(Dialog parent) {
		super(parent, true);
		initialize(parent);
	}

	public BinaryValueDialog(Component parent) {
		super(AWTUtil.getFrame(parent), true);
		initialize(parent);
	}

	private void initialize(Component parent) {
		this.dialogAnchor = AWTUtil.getDialogAnchor(parent);

		this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					cancel();
				}
		});

		JPanel pane = (JPanel) this.getContentPane();
		pane.setLayout(new GridBagLayout());

		this.buttons = new JButton[UI_SPEC.length / 3];

		pane.registerKeyboardAction(this, "cancel", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.insets.left = 5;
		gc.insets.right = 5;

		// Head.
		String head = Msg.msg("BVD.valueOfAttribute", "xxxxxxxxxxxxxxxxxxxx");

		this.head = new JLabel(head);
		gc.gridx = 0; gc.gridy = 0;
		gc.insets.top = 5;
		pane.add(this.head, gc);

		// Buttons.

		for (int i = 0; i < UI_SPEC.length; i += 3) {
			String iconFile = UI_SPEC[i];
			String label = UI_SPEC[i + 1];
			String command = UI_SPEC[i + 2];

			JButton button = new JButton(DialogUtil.buttonLabel(Msg.msg(label)));
			this.buttons[i / 3] = button;

			DialogUtil.setMnemonic(button, Msg.msg(label));

			button.setHorizontalAlignment(JButton.LEFT);

			Icon icon;
			if (iconFile != null) {
				Class imageClass = null;
				// Icons are read relative to the FieldChooser class, which is looked up once and
				// cached in a static field.
				if (fieldChooserClass == null) {
					String name = "com.obdelio.xmledit.dialog.FieldChooser";
					fieldChooserClass = classForName(name);
				}
				imageClass = fieldChooserClass;

				icon = new ImageIcon(ImageResource.get(imageClass, iconFile));
			} else
				icon = new PlaceholderIcon(16, 16);

			button.setIcon(icon);
			DialogUtil.setIconic(button);

			button.setActionCommand(command);
			button.addActionListener(this);

			++gc.gridy;
			// A button with an icon starts a group with a 10-pixel gap. The iconless button after
			// it sits 2 pixels below.
			if (i > 0) {
				if (iconFile != null)
					gc.insets.top = 10;
				else
					gc.insets.top = 2;
			}
			gc.fill = GridBagConstraints.HORIZONTAL;

			pane.add(button, gc);
		}

		// Cancel.

		JButton button = new JButton();
		DialogUtil.setCancelText(button);
		button.setActionCommand("cancel");
		button.addActionListener(this);

		++gc.gridy;
		gc.insets.top = 20;
		gc.insets.bottom = 5;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.CENTER;
		pane.add(button, gc);

		// Misc.

		pack();
		this.setResizable(false);
	}

	/**
	 * @return new encoded value. null means: no change.
	 */
	public String edit(Element element, Name attributeName, 
			String encoded, DataType binaryType) {
		String head = getHead(element, attributeName);
		this.head.setText(head);
		this.setTitle(head);

		this.element = element;
		this.attributeName = attributeName;
		this.encodedValue = encoded;
		this.binaryType = binaryType;

		boolean hasValue = (encoded != null);
		// Decoding needs an existing value, so both save buttons are disabled when encoded is
		// null.
		this.buttons[DECODE_SAVE].setEnabled(hasValue);
		this.buttons[DECODE_GUNZIP_SAVE].setEnabled(hasValue);

		this.pack();

		this.setLocationRelativeTo(this.dialogAnchor);
		this.buttons[LOAD_ENCODE].requestFocus();

		this.result = null;
		// Blocks until an action handler or cancel hides the dialog; those handlers set result.
		this.setVisible(true);

		this.element = null;
		this.attributeName = null;
		this.encodedValue = null; // let garbage collector do its job
		this.binaryType = null;
			
		return this.result;
	}

	private Component dialogAnchor;
	private JLabel head;
	private JButton[] buttons;

	private Element element;
	private Name attributeName;
	private String encodedValue;
	private DataType binaryType;

	private String result = null;

	private URL lastLoadedURL = null;
	private URL lastSavedURL = null;

	private static final String getHead(final Element element, final Name attributeName) {
		if (attributeName == null)
			return Msg.msg("BVD.valueOfElement", element.getName().format(false, element));
		else
			return Msg.msg("BVD.valueOfAttribute", attributeName.format(true, element));
	}

	/**
	 * Triples of icon file (null for none), message key and action command. A button's index is i
	 * / 3, so the order here must match LOAD_ENCODE through EDIT.
	 */
	private static final String[] UI_SPEC = {
		"open.gif", "BVD.loadEncode", "loadEncode",
		null, "BVD.loadGzipEncode", "loadGzipEncode",
		"save.gif", "BVD.decodeSave", "decodeSave",
		null, "BVD.decodeGunzipSave", "decodeGunzipSave",
		"edit.gif", "BVD.edit", "edit"
	};

	private static final int LOAD_ENCODE = 0;
	private static final int LOAD_GZIP_ENCODE = 1;
	private static final int DECODE_SAVE = 2;
	private static final int DECODE_GUNZIP_SAVE = 3;
	private static final int EDIT = 4;

	public void actionPerformed(final ActionEvent event) {
		String command = event.getActionCommand();

		if (command.equals("loadEncode"))
			loadEncode(false);
		else if (command.equals("loadGzipEncode"))
			loadEncode(true);
		else if (command.equals("decodeSave"))
			decodeSave(false);
		else if (command.equals("decodeGunzipSave"))
			decodeSave(true);
		else if (command.equals("edit"))
			edit();
		else if (command.equals("cancel"))
			cancel();
	}

	private void loadEncode(boolean gzip) {
        URL selectedURL = this.lastLoadedURL;
        if (selectedURL == null) {
            // Try location of document
            selectedURL = this.element.getDocument().getLocation();
        }

        selectedURL = ChooseURL.chooseOpenFileURL(this, selectedURL);
        if (selectedURL == null)
                return;

        this.lastLoadedURL = selectedURL;

		// ---

		byte[] data;

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			OutputStream sink = bout;
			// With gzip, the file bytes are compressed before being encoded.
			if (gzip)
				sink = new GZIPOutputStream(sink);

			URLConnection connection = selectedURL.openConnection();
			// Caching is disabled and If-Modified-Since is 0, so the file content is read in full
			// each time.
			connection.setUseCaches(false);
			connection.setIfModifiedSince(0);
			InputStream source = connection.getInputStream();

			FileUtil.copy(source, sink);

			data = bout.toByteArray();
		} catch (IOException e) {
			Alert.showError(this, 
				Msg.msg("BVD.cannotOpenFile", URLUtil.toLabel(selectedURL), MiscUtil.reason(e)));
			return;
		}

		// Any type other than Base64BinaryType is encoded as hexadecimal.
		if (this.binaryType instanceof  Base64BinaryType)
			this.result = Base64.encode(data);
		else
			this.result = Base16.encode(data);

		// ---

		this.setVisible(false);
		this.dispose();
	}

	private void decodeSave(boolean gunzip) {
		if (this.encodedValue == null)
			return;

		// ---

        URL selectedURL = this.lastSavedURL;
        if (selectedURL == null) {
            // Try location of document
            selectedURL = this.element.getDocument().getLocation();
        }

        if (selectedURL != null) {
			// The default file name is the attribute local name, or the element's when no
			// attribute is edited, plus ".bin". It is resolved against the last saved URL or the
			// document location. For a document at file:/docs/a.xml and attribute "data", this
			// gives file:/docs/data.bin.
			String name = (this.attributeName == null) ? element.getLocalName() :                                               attributeName.getLocalPart();
			try {
				selectedURL = new URL(selectedURL, name + ".bin");
			} catch (MalformedURLException e) {
				selectedURL = null;
			}
		}

		selectedURL = ChooseURL.defaultChooseSaveFileURL(this, selectedURL);
        if (selectedURL == null)
                return;

        this.lastSavedURL = selectedURL;

		// ---

		byte[] data;
		try {
			if (this.binaryType instanceof  Base64BinaryType)
				data = Base64.decode(this.encodedValue);
			else
				data = Base16.decode(this.encodedValue);
		} catch (InvalidDataException e) {
			Alert.showError(this, 
				Msg.msg("BVD.cannotDecode", 
					this.binaryType.getDataTypeLabel(this.element), MiscUtil.reason(e)));
			return;
		}

		File file = FileUtil.urlToFile(selectedURL);

		try {
			InputStream source = new ByteArrayInputStream(data);
			// Data that is not gzipped is saved as is, even when gunzip was requested.
			if (gunzip && FileUtil.isGzipped(data))
				source = new GZIPInputStream(source);

			OutputStream sink = new FileOutputStream(file);

			FileUtil.copy(source, sink);
		} catch (IOException e) {
			Alert.showError(this, Msg.msg("BVD.cannotSaveFile", file, MiscUtil.reason(e)));
			return;
		}

		// ---

		this.result = null; // means: no change

		this.setVisible(false);
		this.dispose();
	}

	private void edit() {
	    String value = this.encodedValue;
	    // Base64 spaces become line breaks so long values wrap in the editor.
	    if (value != null && this.binaryType instanceof  Base64BinaryType)
                value = value.replace(' ', '\n');
			
		this.result = EditText.editText(this, 
			getHead(element, attributeName), value, false, 25, 80);
		// A cancelled text edit leaves the dialog open.
		if (this.result == null)
			return;

		// ---
		
		this.result = this.result.trim();
		// An empty value is refused and the dialog stays open for another choice.
		if (this.result.length() == 0) {
			Alert.showError(this, 
				Msg.msg("BVD.emptyString", 
					this.binaryType.getDataTypeLabel(this.element)));
			return;
		}

		// ---

		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Reached from the Cancel button, the Escape key and the window close box.
	 */
	final void cancel() {
		this.result = null; // means: no change

		this.setVisible(false);
		this.dispose();
	}

	static Class fieldChooserClass;

	/**
	 * A missing class becomes an unchecked error, since the button icons cannot be loaded without
	 * it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
