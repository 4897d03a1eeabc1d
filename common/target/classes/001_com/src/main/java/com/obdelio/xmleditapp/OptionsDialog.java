package com.obdelio.xmleditapp;

import com.obdelio.awtutil.MultiLineLabel;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for editing an Options value. Each control here mirrors one Options field:
 * getOptions copies the fields into the controls, and ok copies them back.
 */
public class OptionsDialog extends JDialog implements ActionListener
{
	private Frame frame;
	private JTabbedPane tabs;

	// "Load" tab.
	private JCheckBox guessElementContent;
	private JCheckBox ignoreStyleSheets;

	// "Save" tab.
	private javax.swing.ButtonGroup encodeGroup;
	private JRadioButton encodeInUTF8, encodeInISO8859_1;
	private JCheckBox indentIfDocType, indentIfNoDocType;
	private JTextField indentation;
	private JTextField maxLineLength;

	// "Print" tab.
	private JTextField screenResolutionWhenPrinting;
	private JTextField headerBegin, headerMiddle, headerEnd;
	private JButton headerColor;
	private JCheckBox underlineHeader;
	private JTextField footerBegin, footerMiddle, footerEnd;
	private JButton footerColor;
	private JCheckBox overlineFooter;

	// "Edit" tab.
	private JTextField maxUndo;

	// "Search" tab.
	private JCheckBox ignoreCase;
	private JCheckBox wholeWord;
	private JCheckBox regularExpression;
	private javax.swing.ButtonGroup markParagraphsGroup;
	private JRadioButton markNone, markAll, markLast;

	// "Style" tab.
	private JComboBox serifFontFamily;
	private JComboBox sansSerifFontFamily;
	private JComboBox monospaceFontFamily;
	private javax.swing.ButtonGroup defaultFontGroup;
	private JRadioButton defaultFontIsSerif, defaultFontIsSans;
	private JComboBox defaultFontSize;
	private JButton defaultBackground, defaultForeground;
	
	private Options result = null;
	/**
	 * Stays null when the bundle cannot be found. msg then falls back to returning the key itself.
	 */
	private static ResourceBundle resourceBundle = null;

	static {
		try {
			resourceBundle = ResourceBundle.getBundle(
				"com.obdelio.xmleditapp.OptionsDialogRes");
		} catch(MissingResourceException ignored) {	}
	}
	
	/**
	 * Returns the localized text for id, or id itself when the bundle or the key is missing. A
	 * null bundle throws inside the try, and the broad catch handles that case too.
	 */
	private static String msg(String id)
	{
		String message = null;
		try {
			message = resourceBundle.getString(id);
		} catch(Exception e) {
			message = id;
		}
		return message;
	}

	public OptionsDialog(Frame frame)
	{
		// The true flag makes the dialog modal. getOptions depends on this, because its show()
		// call only returns once the dialog is hidden.
		super(frame, msg("title"), true);

		this.frame = frame;

		// Closing the window counts as Cancel, so getOptions returns null rather than a half-built
		// result.
		this.addWindowListener(new WindowAdapter () {
				public void windowClosing(WindowEvent e) { cancel(); }
			});
			
		JPanel workArea = (JPanel) this.getContentPane();
		workArea.setLayout(new GridBagLayout());

		// Escape sends the "cancel" command through actionPerformed, the same path as the Cancel
		// button.
		workArea.registerKeyboardAction(
			this, "cancel", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		constraints.gridx = 0;
		constraints.gridy = 0;
		
		// The order of these tabs fixes their indices (load 0, save 1, print 2, edit 3, search 4,
		// style 5). The tab arguments passed to checkNumericField in ok depend on these indices,
		// so reordering the tabs means updating those calls.
		tabs = new JTabbedPane();
		tabs.addTab(msg("load"), loadTab());
		tabs.addTab(msg("save"), saveTab());
		tabs.addTab(msg("print"), printTab());
		tabs.addTab(msg("edit"), editTab());
		tabs.addTab(msg("search"), searchTab());
		tabs.addTab(msg("style"), styleTab());		
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0; constraints.weighty = 1.0;
		workArea.add(tabs, constraints);

		constraints.gridy = constraints.gridy + 1;
		JPanel buttonFrame = new JPanel(new GridLayout(1, 2, 10, 0));
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0; constraints.weighty = 0.0;
		constraints.insets.bottom = 5;
		workArea.add(buttonFrame, constraints);
			
		JButton button = new JButton(msg("ok"));
		button.setActionCommand("ok");
		button.addActionListener(this);
		buttonFrame.add(button);
		// Enter triggers OK from any control that does not consume the key itself.
		this.getRootPane().setDefaultButton(button);

		button = new JButton(msg("cancel"));
		button.setActionCommand("cancel");
		button.addActionListener(this);
		buttonFrame.add(button);
		
		this.pack();
		this.setResizable(true);
	}
	
	private JPanel loadTab()
	{
		JPanel loadTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		constraints.anchor = GridBagConstraints.WEST;
		
		// The checkbox has no text of its own. Its text sits in a MultiLineLabel in the next
		// column, and a right inset of 0 keeps the two visually joined.
		guessElementContent = new JCheckBox();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets.right = 0;
		loadTab.add(guessElementContent, constraints);
		MultiLineLabel label = new MultiLineLabel(
			msg("guessElementContent"));
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.insets.right = 5;
		loadTab.add(label, constraints);

		ignoreStyleSheets = new JCheckBox();
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets.right = 0;
		loadTab.add(ignoreStyleSheets, constraints);
		label = new MultiLineLabel(
			msg("ignoreStyleSheets"));
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.insets.right = 5;
		loadTab.add(label, constraints);

		return loadTab;
	}
	
	private JPanel saveTab()
	{
		JPanel saveTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		constraints.anchor = GridBagConstraints.WEST;

		MultiLineLabel label = new MultiLineLabel(msg("encoding"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		saveTab.add(label, constraints);
		// The radio buttons and checkboxes below reuse the label font so the whole tab uses one
		// typeface.
		Font labelFont = label.getFont();

		encodeInUTF8 = new JRadioButton("UTF-8");
		encodeInUTF8.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridy = 0;
		saveTab.add(encodeInUTF8, constraints);
		encodeInISO8859_1 = new JRadioButton("ISO-8859-1");
		encodeInISO8859_1.setFont(labelFont);
		constraints.gridx = 2;
		constraints.gridy = 0;
		saveTab.add(encodeInISO8859_1, constraints);
		encodeGroup = new javax.swing.ButtonGroup();
		encodeGroup.add(encodeInUTF8);
		encodeGroup.add(encodeInISO8859_1);

		label = new MultiLineLabel(msg("indent"));
		constraints.gridx = 0;
		constraints.gridy = 1;
		saveTab.add(label, constraints);
		indentIfDocType = new JCheckBox(msg("indentIfDocType"));
		indentIfDocType.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridy = 1;
		saveTab.add(indentIfDocType, constraints);
		indentIfNoDocType = new JCheckBox(msg("indentIfNoDocType"));
		indentIfNoDocType.setFont(labelFont);
		constraints.gridx = 2;
		constraints.gridy = 1;
		saveTab.add(indentIfNoDocType, constraints);
		
		label = new MultiLineLabel(msg("indentation"));
		constraints.gridx = 0;
		constraints.gridy = 2;
		saveTab.add(label, constraints);
		indentation = new JTextField(15);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 2;
		saveTab.add(indentation, constraints);
		// A text field with an action listener handles Enter itself, so it would not reach the
		// default button. Setting the "ok" command keeps Enter working as OK here.
		indentation.setActionCommand("ok");
		indentation.addActionListener(this);

		label = new MultiLineLabel(msg("maxLineLength"));
		constraints.gridx = 0;
		// gridwidth was set to 2 for the previous field and must go back to 1 before the next
		// label. The same constraints object is shared across every row.
		constraints.gridwidth = 1;
		constraints.gridy = 3;
		saveTab.add(label, constraints);
		maxLineLength = new JTextField(15);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 3;
		saveTab.add(maxLineLength, constraints);
		maxLineLength.setActionCommand("ok");
		maxLineLength.addActionListener(this);

		return saveTab;
	}

	private JPanel printTab()
	{
		JPanel printTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		constraints.anchor = GridBagConstraints.WEST;

		MultiLineLabel label = new MultiLineLabel(
			msg("screenResolutionWhenPrinting"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		printTab.add(label, constraints);
		screenResolutionWhenPrinting = new JTextField(15);
		constraints.gridx = 1;
		constraints.gridy = 0;
		printTab.add(screenResolutionWhenPrinting, constraints);
		screenResolutionWhenPrinting.setActionCommand("ok");
		screenResolutionWhenPrinting.addActionListener(this);
		
		// The header and footer panels have their own GridBagLayout, so the rows added to them
		// below start again at gridy 0.
		JPanel headerFrame = new JPanel(new GridBagLayout());
		headerFrame.setBorder(new TitledBorder(msg("header")));
		constraints.gridx = 0;
		constraints.gridwidth = 2;
		constraints.gridy = 1;
		printTab.add(headerFrame, constraints);
		
		JPanel footerFrame = new JPanel(new GridBagLayout());
		footerFrame.setBorder(new TitledBorder(msg("footer")));
		constraints.gridy = 2;
		printTab.add(footerFrame, constraints);

		label = new MultiLineLabel(msg("headerBegin"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 0;
		headerFrame.add(label, constraints);
		headerBegin = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 0;
		headerFrame.add(headerBegin, constraints);
		headerBegin.setActionCommand("ok");
		headerBegin.addActionListener(this);

		label = new MultiLineLabel(msg("headerMiddle"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 1;
		headerFrame.add(label, constraints);
		headerMiddle = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 1;
		headerFrame.add(headerMiddle, constraints);
		headerMiddle.setActionCommand("ok");
		headerMiddle.addActionListener(this);

		label = new MultiLineLabel(msg("headerEnd"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 2;
		headerFrame.add(label, constraints);
		headerEnd = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 2;
		headerFrame.add(headerEnd, constraints);
		headerEnd.setActionCommand("ok");
		headerEnd.addActionListener(this);

		label = new MultiLineLabel(msg("headerColor"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 3;
		headerFrame.add(label, constraints);
		Font labelFont = label.getFont();
		headerColor = new JButton();
		headerColor.setPreferredSize(new Dimension(40, 20));
		constraints.gridx = 1;
		constraints.gridy = 3;
		headerFrame.add(headerColor, constraints);
		// All colour buttons share the "selectColor" command. selectColor tells them apart by the
		// source component, and the chosen colour is stored as the button's background.
		headerColor.setActionCommand("selectColor");
		headerColor.addActionListener(this);
		underlineHeader = new JCheckBox(msg("underlineHeader"));
		underlineHeader.setFont(labelFont);
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.EAST;
		headerFrame.add(underlineHeader, constraints);

		label = new MultiLineLabel(msg("footerBegin"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 0;
		// The anchor was set to EAST for the underline checkbox and has to be put back to WEST
		// here, or the footer rows would inherit it.
		constraints.anchor = GridBagConstraints.WEST;
		footerFrame.add(label, constraints);
		footerBegin = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 0;
		footerFrame.add(footerBegin, constraints);
		footerBegin.setActionCommand("ok");
		footerBegin.addActionListener(this);

		label = new MultiLineLabel(msg("footerMiddle"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 1;
		footerFrame.add(label, constraints);
		footerMiddle = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 1;
		footerFrame.add(footerMiddle, constraints);
		footerMiddle.setActionCommand("ok");
		footerMiddle.addActionListener(this);

		label = new MultiLineLabel(msg("footerEnd"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 2;
		footerFrame.add(label, constraints);
		footerEnd = new JTextField(25);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 2;
		footerFrame.add(footerEnd, constraints);
		footerEnd.setActionCommand("ok");
		footerEnd.addActionListener(this);

		label = new MultiLineLabel(msg("footerColor"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 3;
		footerFrame.add(label, constraints);
		footerColor = new JButton();
		footerColor.setPreferredSize(new Dimension(40, 20));
		constraints.gridx = 1;
		constraints.gridy = 3;
		footerFrame.add(footerColor, constraints);
		footerColor.setActionCommand("selectColor");
		footerColor.addActionListener(this);
		overlineFooter = new JCheckBox(msg("overlineFooter"));
		overlineFooter.setFont(labelFont);
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.EAST;
		footerFrame.add(overlineFooter, constraints);

		label = new MultiLineLabel(msg("helpAboutVariables"));
		label.setFont(new Font(labelFont.getFamily(), Font.ITALIC, 
				       labelFont.getSize()));
		// The help text takes its colour from the title of the header border, so it matches the
		// frame captions.
		label.setForeground(((TitledBorder) headerFrame.getBorder()).
				    getTitleColor());
		constraints.gridx = 0;
		constraints.gridwidth = 2;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.CENTER;
		printTab.add(label, constraints);

		return printTab;	
	}

	private JPanel editTab()
	{
		JPanel editTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		constraints.anchor = GridBagConstraints.WEST;

		MultiLineLabel label = new MultiLineLabel(msg("maxUndo"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		editTab.add(label, constraints);
		maxUndo = new JTextField(15);
		constraints.gridx = 1;
		constraints.gridy = 0;
		editTab.add(maxUndo, constraints);
		maxUndo.setActionCommand("ok");
		maxUndo.addActionListener(this);

		return editTab;
	}

	private JPanel searchTab()
	{
		JPanel searchTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		
		constraints.anchor = GridBagConstraints.WEST;

		JPanel markParagraphsFrame = new JPanel(new GridBagLayout());
		markParagraphsFrame.setBorder(
			new TitledBorder(msg("markParagraphs")));
		constraints.gridx = 0;
		constraints.gridy = 0;
		searchTab.add(markParagraphsFrame, constraints);

		// The button's text is a single space. Its real text is the MultiLineLabel in column 1.
		// The button is created first so that it shows in row 0, even though markLast stands for
		// markParagraphs value 2.
		markLast = new JRadioButton(" ");
		markLast.setHorizontalTextPosition(SwingConstants.LEFT);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets.left = 5;
		constraints.insets.right = 0;
		markParagraphsFrame.add(markLast, constraints);
		MultiLineLabel label = new MultiLineLabel(msg("markLast"));
		Font labelFont = label.getFont();
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.insets.left = 0;
		constraints.insets.right = 5;
		markParagraphsFrame.add(label, constraints);

		markNone = new JRadioButton(" ");
		markNone.setHorizontalTextPosition(SwingConstants.LEFT);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets.left = 5;
		constraints.insets.right = 0;
		markParagraphsFrame.add(markNone, constraints);
		label = new MultiLineLabel(msg("markNone"));
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.insets.left = 0;
		constraints.insets.right = 5;
		markParagraphsFrame.add(label, constraints);

		markAll = new JRadioButton(" ");
		markAll.setHorizontalTextPosition(SwingConstants.LEFT);
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.insets.left = 5;
		constraints.insets.right = 0;
		markParagraphsFrame.add(markAll, constraints);
		label = new MultiLineLabel(msg("markAll"));
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.insets.left = 0;
		constraints.insets.right = 5;
		markParagraphsFrame.add(label, constraints);

		markParagraphsGroup = new javax.swing.ButtonGroup();
		markParagraphsGroup.add(markLast);
		markParagraphsGroup.add(markNone);
		markParagraphsGroup.add(markAll);

		// The insets were changed while filling the inner frame and are reset before these
		// checkboxes go into the outer tab.
		ignoreCase = new JCheckBox(msg("ignoreCase"));
		ignoreCase.setFont(labelFont);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		searchTab.add(ignoreCase, constraints);

		wholeWord = new JCheckBox(msg("wholeWord"));
		wholeWord.setFont(labelFont);
		constraints.gridx = 0;
		constraints.gridy = 2;
		searchTab.add(wholeWord, constraints);

		regularExpression = new JCheckBox(msg("regularExpression"));
		regularExpression.setFont(labelFont);
		constraints.gridx = 0;
		constraints.gridy = 3;
		searchTab.add(regularExpression, constraints);
		
		return searchTab;
	}

	private JPanel styleTab()
	{
		JPanel styleTab = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.bottom = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;

		constraints.anchor = GridBagConstraints.WEST;

		MultiLineLabel label = new MultiLineLabel(msg("serifFontFamily"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 0;
		styleTab.add(label, constraints);
		Font labelFont = label.getFont();
		// The combo is not editable, so only entries from FONT_FAMILIES can be selected. In
		// getOptions, a family name that is not in the list leaves the previous selection in
		// place.
		serifFontFamily = new JComboBox(StyledViewFactory.FONT_FAMILIES);
		serifFontFamily.setEditable(false);
		serifFontFamily.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 0;
		styleTab.add(serifFontFamily, constraints);
		
		label = new MultiLineLabel(msg("sansSerifFontFamily"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 1;
		styleTab.add(label, constraints);
		sansSerifFontFamily = new JComboBox(StyledViewFactory.FONT_FAMILIES);
		sansSerifFontFamily.setEditable(false);
		sansSerifFontFamily.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 1;
		styleTab.add(sansSerifFontFamily, constraints);

		label = new MultiLineLabel(msg("monospaceFontFamily"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 2;
		styleTab.add(label, constraints);
		monospaceFontFamily = new JComboBox(StyledViewFactory.FONT_FAMILIES);
		monospaceFontFamily.setEditable(false);
		monospaceFontFamily.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 2;
		styleTab.add(monospaceFontFamily, constraints);

		label = new MultiLineLabel(msg("defaultFontFamily"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 3;
		styleTab.add(label, constraints);
		defaultFontIsSerif = new JRadioButton(msg("serif"));
		defaultFontIsSerif.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridy = 3;
		styleTab.add(defaultFontIsSerif, constraints);
		defaultFontIsSans = new JRadioButton(msg("sansSerif"));
		defaultFontIsSans.setFont(labelFont);
		constraints.gridx = 2;	
		constraints.gridy = 3;
		styleTab.add(defaultFontIsSans, constraints);
		defaultFontGroup = new javax.swing.ButtonGroup();
		defaultFontGroup.add(defaultFontIsSerif);
		defaultFontGroup.add(defaultFontIsSans);

		label = new MultiLineLabel(msg("defaultFontSize"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 4;
		styleTab.add(label, constraints);
		defaultFontSize = new JComboBox();
		// Offers sizes 10 through 20 as Integer items. getOptions selects by Integer equality, and
		// ok casts the selected item back to Integer.
		for(int i=10; i <= 20; ++i) {
			defaultFontSize.addItem(new Integer(i));
		}
		defaultFontSize.setEditable(false);
		defaultFontSize.setFont(labelFont);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 4;
		styleTab.add(defaultFontSize, constraints);
		
		label = new MultiLineLabel(msg("defaultBackground"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 5;
		styleTab.add(label, constraints);
		defaultBackground = new JButton();
		defaultBackground.setPreferredSize(new Dimension(40, 20));
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 5;
		styleTab.add(defaultBackground, constraints);
		defaultBackground.setActionCommand("selectColor");
		defaultBackground.addActionListener(this);

		label = new MultiLineLabel(msg("defaultForeground"));
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridy = 6;
		styleTab.add(label, constraints);
		defaultForeground = new JButton();
		defaultForeground.setPreferredSize(new Dimension(40, 20));
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy = 6;
		styleTab.add(defaultForeground, constraints);
		defaultForeground.setActionCommand("selectColor");
		defaultForeground.addActionListener(this);

		return styleTab;
	}
		
	/**
	 * Loads in into the controls, then blocks until the dialog is closed. Returns a new Options on
	 * OK, or null on Cancel, Escape or window close. in itself is never modified.
	 */
	public Options getOptions(Options in)
	{
		guessElementContent.setSelected(in.guessElementContent);
		ignoreStyleSheets.setSelected(in.ignoreStyleSheets);

		// Exactly one encoding button is selected: UTF-8 whenever encodeInISO8859_1 is false.
		encodeInUTF8.setSelected(!in.encodeInISO8859_1);
		encodeInISO8859_1.setSelected(in.encodeInISO8859_1);
		indentIfDocType.setSelected(in.indentIfDocType);
		indentIfNoDocType.setSelected(in.indentIfNoDocType);
		indentation.setText(Integer.toString(in.indentation));
		maxLineLength.setText(Integer.toString(in.maxLineLength));

		screenResolutionWhenPrinting.setText(
			Double.toString(in.screenResolutionWhenPrinting));
		// Null strings are shown as empty fields. ok turns empty or blank fields back into null,
		// so null survives a round trip.
		headerBegin.setText(in.headerBegin == null ? "" : in.headerBegin);
		headerMiddle.setText(in.headerMiddle == null ?"" :in.headerMiddle );
		headerEnd.setText(in.headerEnd == null ? "" : in.headerEnd);
		headerColor.setBackground(in.headerColor);
		underlineHeader.setSelected(in.underlineHeader);
		footerBegin.setText(in.footerBegin == null ? "" : in.footerBegin);
		footerMiddle.setText(in.footerMiddle == null ? "" : in.footerMiddle);
		footerEnd.setText(in.footerEnd == null ? "" : in.footerEnd);
		footerColor.setBackground(in.footerColor);
		overlineFooter.setSelected(in.overlineFooter);

		maxUndo.setText(Integer.toString(in.maxUndo));

		ignoreCase.setSelected(in.ignoreCase);
		wholeWord.setSelected(in.wholeWord);
		regularExpression.setSelected(in.regularExpression);
		// Codes 0 = none, 1 = all, 2 = last. Any other value selects no button, and ok then leaves
		// markParagraphs as new Options() sets it.
		markNone.setSelected(in.markParagraphs == 0);
		markAll.setSelected(in.markParagraphs == 1);
		markLast.setSelected(in.markParagraphs == 2);
		
		serifFontFamily.setSelectedItem(in.serifFontFamily);
		sansSerifFontFamily.setSelectedItem(in.sansSerifFontFamily);
		monospaceFontFamily.setSelectedItem(in.monospaceFontFamily);
		defaultFontIsSerif.setSelected(in.defaultFontIsSerif);
		defaultFontIsSans.setSelected(!in.defaultFontIsSerif);
		defaultFontSize.setSelectedItem(new Integer(in.defaultFontSize));
		defaultBackground.setBackground(in.defaultBackground);
		defaultForeground.setBackground(in.defaultForeground);

		this.setLocationRelativeTo(frame);
		// show() on a modal dialog returns only after ok or cancel hides it. result is read after
		// that.
		this.show(); // Blocking

		return result;
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if(command.equals("selectColor"))
			selectColor((Component) e.getSource());
		else if(command.equals("ok"))
			ok();
		else if(command.equals("cancel"))
			cancel();
	}

	private void selectColor(Component component)
	{
		// The title keys are the same resource keys used for the colour labels in the tabs.
		String title = "";
		if(component == defaultBackground)
			title = "defaultBackground";
		else if(component == defaultForeground)
			title = "defaultForeground";
		else if(component == headerColor)
			title = "headerColor";
		else if(component == footerColor)
			title = "footerColor";

		String localizedTitle = msg(title);
		// Label texts end with a colon, which is out of place in a window title. "Color:" becomes
		// "Color".
		if(localizedTitle.endsWith(":")) {
			localizedTitle = localizedTitle.substring(
				0, localizedTitle.length() - 1);
		}
	
		Color color = JColorChooser.showDialog(
			frame, localizedTitle, component.getBackground());
		// showDialog returns null when the chooser is cancelled, and the current colour is then
		// kept.
		if(color != null) {
			component.setBackground(color);
		}
	}
	
	private void ok()
	{
		// result is assigned before validation. If a field is invalid, ok returns early with the
		// dialog still visible. A later ok replaces result, and cancel sets it to null, so a
		// partly filled result is never returned.
		result = new Options();
		
		result.guessElementContent = guessElementContent.isSelected();
		result.ignoreStyleSheets = ignoreStyleSheets.isSelected();
		result.encodeInISO8859_1 = encodeInISO8859_1.isSelected();
		result.indentIfDocType = indentIfDocType.isSelected();
		result.indentIfNoDocType = indentIfNoDocType.isSelected();

		// Indentation must be between 0 and 10 inclusive. The value is parsed as a double and
		// truncated by the cast, so "4.9" gives 4.
		result.indentation = (int) checkNumericField(
			indentation, 1, 0, 10, -1);
		if(result.indentation == -1) {
			return;
		}
		result.maxLineLength = (int) checkNumericField(
			maxLineLength, 1, 1, Integer.MAX_VALUE, -1);
		if(result.maxLineLength == -1) {
			return;
		}

		// Allowed values run from 50 to 150 inclusive, kept as a double. Tab index 2 is the Print
		// tab.
		result.screenResolutionWhenPrinting = checkNumericField(
			screenResolutionWhenPrinting, 2, 50, 150, -1);
		if(result.screenResolutionWhenPrinting == -1) {
			return;
		}

		result.headerBegin = headerBegin.getText().trim();
		if(result.headerBegin.length() == 0)
			result.headerBegin = null;
		result.headerMiddle = headerMiddle.getText().trim();
		if(result.headerMiddle.length() == 0)
			result.headerMiddle = null;
		result.headerEnd = headerEnd.getText().trim();
		if(result.headerEnd.length() == 0)
			result.headerEnd = null;
		result.headerColor = headerColor.getBackground();
		result.underlineHeader = underlineHeader.isSelected();

		result.footerBegin = footerBegin.getText().trim();
		if(result.footerBegin.length() == 0)
			result.footerBegin = null;
		result.footerMiddle = footerMiddle.getText().trim();
		if(result.footerMiddle.length() == 0)
			result.footerMiddle = null;
		result.footerEnd = footerEnd.getText().trim();
		if(result.footerEnd.length() == 0)
			result.footerEnd = null;
		result.footerColor = footerColor.getBackground();
		result.overlineFooter = overlineFooter.isSelected();

		// Allowed values run from 1 to 100. Tab index 3 is the Edit tab.
		result.maxUndo = (int) checkNumericField(
			maxUndo, 3, 1, 100, -1);
		if(result.maxUndo == -1) {
			return;
		}

		result.ignoreCase = ignoreCase.isSelected();
		result.wholeWord = wholeWord.isSelected();
		result.regularExpression = regularExpression.isSelected();
		if(markNone.isSelected()) {
			result.markParagraphs = 0;
		} else if(markAll.isSelected()) {
			result.markParagraphs = 1;
		} else if(markLast.isSelected()) {
			result.markParagraphs = 2;
		}

		result.serifFontFamily = (String) serifFontFamily.getSelectedItem();
		result.sansSerifFontFamily = 
			(String) sansSerifFontFamily.getSelectedItem();
		result.monospaceFontFamily =
			(String) monospaceFontFamily.getSelectedItem();
		result.defaultFontIsSerif = defaultFontIsSerif.isSelected();
		result.defaultFontSize = 
			((Integer) defaultFontSize.getSelectedItem()).intValue();
		result.defaultBackground = defaultBackground.getBackground();
		result.defaultForeground = defaultForeground.getBackground();

		// Hiding the dialog ends the blocking show() in getOptions, which then returns result.
		this.setVisible(false);
	}

	/**
	 * Parses the trimmed text of field as a double and checks that it lies in [min, max]. If the
	 * text is empty, cannot be parsed or is out of range, it switches to tab, beeps, selects the
	 * field's text and returns invalid. invalid must lie outside [min, max], or a valid entry
	 * equal to it would be rejected. For example, with invalid = -1 and min = 0, typing "-1" is
	 * reported as an error either way.
	 */
	private double checkNumericField(
		JTextField field, int tab, double min, double max, double invalid)
	{
		String s = field.getText().trim();

		double number;
		if(s.length() == 0) {
			number = invalid;
		} else {
			try {
				number = Double.valueOf(s).doubleValue();
			} catch(NumberFormatException e) {
				number = invalid;
			}
			
			// The check against invalid keeps a failed parse from also going through the range
			// test.
			if(number != invalid && (number < min || number > max)) {
				number = invalid;
			}
		}

		if(number == invalid) {
			tabs.setSelectedIndex(tab);
			field.getToolkit().beep();
			field.requestFocus();
			field.selectAll();
		}

		return number;
	}
	
	/**
	 * Clears result before hiding the dialog, so getOptions returns null.
	 */
	final void cancel()
	{
		result = null;
		this.setVisible(false);
	}
}
