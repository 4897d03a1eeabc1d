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
import javax.swing.SwingConstants;

/**
 * {@code BinaryValueDialog} is used to edit the (possibly binary) value
 * of an attribute holding a {@code hexBinary} or {@code base64Binary}
 * value or to edit the text content of an element holding a
 * {@code hexBinary} or {@code base64Binary} value.
 *
 * <p>The value is passed to the dialog in its encoded form (Base16 or
 * Base64 form). However the user is given the capability to work with
 * the decoded value as well (i.e. load it from or save it to a file).</p>
 */
public class BinaryValueDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Owner used by setLocationRelativeTo each time edit() shows the dialog.
     */
    private Component dialogAnchor;
    private JLabel head;
    private JButton[] buttons;

    /**
     * Element whose value is being edited.
     * Non-{@code null} when the dialog is visible.
     */
    private Element element;

    /**
     * Name of attribute whose value being edited.
     * {@code null} indicates that element's content is edited
     * (instead of an attribute's value).
     */
    private Name attributeName;

    /**
     * Value passed to method {@link #edit(Element, Name, String, DataType)}
     * as argument {@code encodedValue}.
     */
    private String encodedValue;

    /**
     * Value passed to method {@link #edit(Element, Name, String, DataType)}
     * as argument {@code binaryType}. Non-{@code null} when the dialog
     * is visible.
     */
    private DataType binaryType;

    /**
     * Return value of method {@link #edit(Element, Name, String, DataType)}.
     * One of: {@code null}, non-{@code null} ({@code newEncodedValue}).
     */
    private String result = null;

    /**
     * Last loaded file. Actually its URL.
     * May be {@code null}.
     */
    private URL lastLoadedURL = null;

    /**
     * Last saved file. Actually its URL.
     * May be {@code null}.
     */
    private URL lastSavedURL = null;


    /**
     * Triples of icon image, message key and action command. Button i/3 belongs to triple i, so
     * the index constants below must follow this order.
     */
    private static final String[] UI_SPEC = {
        "open.gif", "BVD.loadEncode", "loadEncode",
        null, "BVD.loadGzipEncode", "loadGzipEncode",

        "save.gif", "BVD.decodeSave", "decodeSave",
        null, "BVD.decodeGunzipSave", "decodeGunzipSave",

        "edit.gif", "BVD.edit", "edit"
    };

    private static final int LOAD_ENCODE      = 0;
    private static final int LOAD_GZIP_ENCODE = 1;
    private static final int DECODE_SAVE      = 2;
    private static final int DECODE_GUNZIP_SAVE = 3;
    private static final int EDIT             = 4;


    /**
     * Create a new modal dialog. While visible, this dialog usually blocks
     * user input to the rest of the application top-level windows.
     *
     * <p>Your application should reuse this modal dialog as many times
     * as necessary.</p>
     *
     * @param dialog Dialog used to compute this dialog's relative location.
     */
    public BinaryValueDialog(Dialog dialog)
    {
        super(dialog, true);
        initialize(dialog);
    }

    /**
     * Create a new modal dialog. While visible, this dialog usually blocks
     * user input to the rest of the application top-level windows.
     *
     * <p>Your application should reuse this modal dialog as many times
     * as necessary.</p>
     *
     * @param component Component used to compute this dialog's relative
     * location.
     */
    public BinaryValueDialog(Component component)
    {
        super(AWTUtil.getFrame(component), true);
        initialize(component);
    }

    private void initialize(Component component)
    {
        dialogAnchor = AWTUtil.getDialogAnchor(component);

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

        JPanel pane = (JPanel) getContentPane();
        pane.setLayout(new GridBagLayout());

        // One button per triple of UI_SPEC; the Cancel button is kept out of this array.
        buttons = new JButton[UI_SPEC.length/3];

        // Escape goes through actionPerformed with the same "cancel" command as the Cancel button
        // and window closing.
        pane.registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.left  = 5;
        gc.insets.right = 5;
        gc.anchor = GridBagConstraints.WEST;

        // The placeholder argument gives the label a starting width for the first pack(); edit()
        // sets the real text and packs again.
        head = new JLabel(
            Msg.msg("BVD.valueOfAttribute", "xxxxxxxxxxxxxxxxxxxx"));
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets.top = 5;
        pane.add(head, gc);

        for(int i = 0; i < UI_SPEC.length; i += 3)
        {
            String img = UI_SPEC[i];
            String text = UI_SPEC[i + 1];
            String action = UI_SPEC[i + 2];

            JButton button = new JButton(DialogUtil.buttonLabel(Msg.msg(text)));
            buttons[i/3] = button;
            DialogUtil.setMnemonic(button, Msg.msg(text));

            button.setHorizontalAlignment(SwingConstants.LEFT);

            Icon icon;
            // A null image gets a blank 16x16 icon so its label lines up with the labels of
            // buttons that do have icons.
            if(img != null) {
                icon = new ImageIcon(ImageResource.get(FieldChooser.class, img));
            } else {
                icon = new PlaceholderIcon(16, 16);
            }
            button.setIcon(icon);
            DialogUtil.setIconic(button);

            button.setActionCommand(action);
            button.addActionListener(this);

            gc.gridy++;

            // The first button keeps the top inset of 5 set for the head. An image starts a new
            // group 10 pixels down. A null image marks a variant of the button above and sits 2
            // pixels below it.
            if(i > 0) {
                if(img != null) {
                    gc.insets.top = 10;
                } else {
                    gc.insets.top = 2;
                }
            }

            gc.fill = GridBagConstraints.HORIZONTAL;
            pane.add(button, gc);
        }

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

        pack();
        setResizable(false);
    }

    /**
     * Display a modal dialog to edit the specified (possibly binary) value.
     *
     * @param element Element whose value is being edited.
     *
     * @param attributeName Name of attribute whose value being edited.
     * {@code null} indicates editing element's content instead.
     *
     * @param encodedValue Encoded (binary) value (whose format is Base16
     * or Base64).
     *
     * @param binaryType Type of {@code newEncodedValue}. In this case
     * {@code binaryType} is a value of type
     * {@link com.obdelio.xmledit.xsd.datatype.HexBinaryType HexBinaryType}
     * or
     * {@link com.obdelio.xmledit.xsd.datatype.Base64BinaryType Base64BinaryType}.
     *
     * @return {@code null} or a new, non-{@code null}
     * {@code newEncodedValue}.
     */
    public String edit(Element element, Name attributeName,
                       String encodedValue, DataType binaryType)
    {
        String s = getHead(element, attributeName);
        head.setText(s);
        setTitle(s);

        this.element = element;
        this.attributeName = attributeName;
        this.encodedValue = encodedValue;
        this.binaryType = binaryType;

        // Nothing can be decoded and saved when there is no current value, so only loading and
        // editing stay enabled.
        boolean b = (encodedValue != null);
        buttons[DECODE_SAVE].setEnabled(b);
        buttons[DECODE_GUNZIP_SAVE].setEnabled(b);

        pack();
        setLocationRelativeTo(dialogAnchor);
        buttons[LOAD_ENCODE].requestFocus();

        // Reset before showing. setVisible(true) blocks until a handler hides the dialog, and each
        // handler leaves its outcome in result.
        result = null;
        setVisible(true);

        // Clear per-call state once the modal loop returns, so no reference to the element
        // outlives the call.
        this.element = null;
        this.attributeName = null;
        this.encodedValue = null;
        this.binaryType = null;

        return result;
    }

    private static final String getHead(Element element, Name attrName)
    {
        if(attrName == null) {
        // Element's content is edited.
            return Msg.msg("BVD.valueOfElement",
                element.getName().format(false, element)
            );
        } else {
        // Value of specified attribute is edited.
            return Msg.msg("BVD.valueOfAttribute",
                attrName.format(true, element));
        }
    }


    // ActionListener ---------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        if(cmd.equals("loadEncode")) {
            loadEncode(false);
        } else if(cmd.equals("loadGzipEncode")) {
            loadEncode(true);
        } else if(cmd.equals("decodeSave")) {
            decodeSave(false);
        } else if(cmd.equals("decodeGunzipSave")) {
            decodeSave(true);
        } else if(cmd.equals("edit")) {
            edit();
        } else if(cmd.equals("cancel")) {
            cancel();
        }
    }

    private void loadEncode(boolean isGzipped)
    {
        // Start the chooser at the last loaded file, or else at the document's location, which may
        // be null.
        URL url = lastLoadedURL;
        if(url == null) {
            url = element.getDocument().getLocation();
        }

        url = ChooseURL.chooseOpenFileURL(this, url);
        if(url == null) {
            return;
        }
        // Remembered before reading, so a failed load still seeds the next chooser.
        lastLoadedURL = url;

        byte[] binaryValue;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            OutputStream os2 = os;
            if(isGzipped) {
                os2 = new GZIPOutputStream(os2);
            }

            FileUtil.copy(URLUtil.openStream(url, false), os2);
            binaryValue = os.toByteArray();
        } catch(IOException ioe) {
            Alert.showError(this,
                Msg.msg("BVD.cannotOpenFile",
                    URLUtil.toLabel(url),
                    MiscUtil.reason(ioe)
                )
            );
            return;
        }

        // Any type other than Base64BinaryType is encoded as Base16.
        if(binaryType instanceof Base64BinaryType) {
            result = Base64.encode(binaryValue);
        } else {
            result = Base16.encode(binaryValue);
        }

        // The new encoded value in result becomes the return value of edit(). On error the method
        // returns earlier and the dialog stays open.
        setVisible(false);
        dispose();
    }

    private void decodeSave(boolean gunzip)
    {
        if(encodedValue == null) {
        // Should not happen. Just being paranoid.
            return;
        }

        URL url = lastSavedURL;
        if(url == null) {
            url = element.getDocument().getLocation();
        }

        // Suggest a file named after the element or attribute, placed beside the start URL. With
        // file:/docs/a.xml and attribute data, the suggestion is file:/docs/data.bin.
        if(url != null) {
            String name = (attributeName == null ?
                            element.getLocalName() :
                            attributeName.getLocalPart());
            name += ".bin";

            try {
                url = new URL(url, name);
            } catch(MalformedURLException mue) {
                // A name that cannot be resolved leaves the chooser without a suggestion.
                url = null;
            }
        }

        url = ChooseURL.defaultChooseSaveFileURL(this, url);
        if(url == null) {
            return;
        }
        lastSavedURL = url;

        byte[] binaryValue;

        try {
            if(binaryType instanceof Base64BinaryType) {
                binaryValue = Base64.decode(encodedValue);
            } else {
                binaryValue = Base16.decode(encodedValue);
            }
        } catch(InvalidDataException ide) {
            Alert.showError(this,
                Msg.msg("BVD.cannotDecode",
                    binaryType.getDataTypeLabel(element),
                    MiscUtil.reason(ide)
                )
            );
            return;
        }

        File file = FileUtil.urlToFile(url);

        try {
            InputStream is = new ByteArrayInputStream(binaryValue);
            // Gunzip only when the decoded bytes are gzip data; otherwise they are saved unchanged
            // even if gunzip was requested.
            if(gunzip && FileUtil.isGzipped(binaryValue)) {
                is = new GZIPInputStream(is);
            }

            FileUtil.copy(is, new FileOutputStream(file));
        } catch(IOException ioe) {
            Alert.showError(this,
                Msg.msg("BVD.cannotSaveFile",
                    file,
                    MiscUtil.reason(ioe)
                )
            );
            return;
        }

        // Saving leaves the value unchanged, so edit() returns null.
        result = null;

        setVisible(false);
        dispose();
    }

    private void edit()
    {
        String s = encodedValue;
        if(s != null &&
           binaryType instanceof Base64BinaryType)
        {
            // Base64 text separated by spaces is shown one run per line in the 25x80 text editor.
            s = s.replace(' ', '\n');
        }

        result = EditText.editText(this, getHead(element, attributeName),
            s, false, 25, 80);
        // Cancelling the text editor keeps this dialog open.
        if(result == null) {
            return;
        }

        // An empty or blank value is rejected, and the dialog stays open so the user can choose
        // another action.
        result = result.trim();
        if(result.length() == 0) {
            Alert.showError(this,
                Msg.msg("BVD.emptyString",
                    binaryType.getDataTypeLabel(element)));
            return;
        }

        setVisible(false);
        dispose();
    }

    final void cancel() 
    {
        // The value is left unchanged: edit() returns null.
        result = null;
        setVisible(false);
        dispose();
    }
}
