/*
 * Runs the editor's main window: it builds the frame, menus, toolbar, context bar and status bar,
 * then loads, saves, prints and edits documents through the StructuredFormat objects in
 * structuredFormats, where slot 0 always holds the XML format. Slow work runs as AsyncCommand
 * subclasses: each command's init shows the wait cursor and a message, exec does the loading,
 * saving or printing, and finish restores the window and reports errors. While a command runs, the
 * glass pane blocks input, and a click sets cancelAsyncCommand, which workInProgress and
 * printInProgress poll. Menu and toolbar actions are AppAction objects that call the public
 * no-argument App method with the same name through reflection. Document events set needSave,
 * context changes refresh commandInfo and enable the edit actions, and undo manager events relabel
 * Undo and Redo, using any undoDescription a command set just before its edit.
 */
package com.obdelio.xmleditapp;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPrinter;
import com.obdelio.xmledit.gadget.PrintCanceledException;
import com.obdelio.xmledit.gadget.PrintInProgressObserver;
import com.obdelio.structformat.StructuredFormat;
import com.obdelio.structformat.StructuredFormatException;
import com.obdelio.swingutil.AsyncCommand;
import com.obdelio.swingutil.FileChooserUtil;
import com.obdelio.swingutil.MenuUtil;
import com.obdelio.xmledit.guiutil.ThinBorder;
import com.obdelio.xmledit.Caret;
import com.obdelio.xmledit.ContextChangeEvent;
import com.obdelio.xmledit.ContextChangeListener;
import com.obdelio.xmledit.ContextCommandInfo;
import com.obdelio.xmledit.DocumentView;
import com.obdelio.xmledit.JDocumentPane;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.modelimpl.Document;
import com.obdelio.xmledit.modelimpl.XPDocumentLoader;
import com.obdelio.xmledit.modeltool.DefaultElemStructEditor;
import com.obdelio.xmledit.modeltool.DocumentChecker;
import com.obdelio.xmledit.modeltool.DocumentUtil;
import com.obdelio.xmledit.modeltool.ElementCheckerDiagnostic;
import com.obdelio.xmledit.modeltool.ElementStructureChecker;
import com.obdelio.xmledit.modeltool.SearchReplaceText;
import com.obdelio.xmledit.modeltool.StyleSheetInfo;
import com.obdelio.xmledit.modeltool.SubelementUtil;
import com.obdelio.xmledit.modeltool.TextLocation;
import com.obdelio.xmledit.modeltool.TextOffset;
import com.obdelio.xmledit.modeltool.TextRange;
import com.obdelio.xmledit.modeltool.UndoManager;
import com.obdelio.xmledit.modeltool.UndoManagerEvent;
import com.obdelio.xmledit.modeltool.UndoManagerListener;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.JStyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import fr.bravitec.util.WorkCanceledException;
import fr.bravitec.util.WorkInProgressObserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The class is its own listener for the work and print observers, the document, the caret context,
 * the undo manager, keyboard actions, the subelement path and the Edit menu, so all window state
 * is updated from its methods.
 */
public class App
	implements WorkInProgressObserver,
		PrintInProgressObserver,
		DocumentListener,
		ContextChangeListener,
		UndoManagerListener,
		ActionListener,
		ItemListener,
		MenuListener
{
	/**
	 * Loaded once in the constructor; quit writes it back only after updatePreferences has copied
	 * the format entries and the window bounds into it.
	 */
	private Preferences pref;
	/**
	 * Index 0 is the XMLFormat added by the constructor, and several methods rely on that:
	 * loadDocument falls back to it, saveDocument picks the encoding for it, options casts it,
	 * getStructuredFormats skips it and removeStructuredFormat refuses it.
	 */
	private StructuredFormat[] structuredFormats = new StructuredFormat[0];

	private JFrame frame;
	/**
	 * Built by MenuUtil.addMenus in addActions and null before then, so initUndoSupport,
	 * updateFileMenu, enableMenus and initToolBar may only run after addActions, which is the
	 * order the constructor uses.
	 */
	private Hashtable menus = null;
	
	private JViewport viewport;
	/**
	 * Package-visible so the viewport resize listener can read it; PrintCommand clears it for the
	 * length of a print job and its finish sets it back.
	 */
	boolean docPaneTracksViewportWidth = true;
	JStyledDocumentPane docPane;
	private JLabel clipboardTag;
	private SubelementPath subelementPath;
	/**
	 * Shows the validity icon, whose index is the highest diagnostic severity found by
	 * doCheckValidity, from 0 to 3.
	 */
	JLabel invalid;
	/**
	 * Four icons, one for each severity from 0 (valid or no DTD) to 3 (structure errors).
	 */
	private ImageIcon[] invalidIcons = new ImageIcon[4];
	private DocumentChecker docChecker = null;
	private JLabel progress;
	/**
	 * Icon 0 is the idle state; while a spinning wait cursor is on, the timer cycles through icons
	 * 1 to 4.
	 */
	private ImageIcon[] progressIcons = new ImageIcon[5];
	private Timer progressTimer = null;
	/**
	 * Next icon the progress timer will show, always between 1 and progressIcons.length - 1.
	 */
	private int progressIcon = 1;
	/**
	 * Last command started; checkNeedSave sets it to null before calling save so it can tell
	 * whether save started a SaveCommand.
	 */
	private AsyncCommand asyncCommand = null;
	// When set, the currently running AsyncCommand gets canceled.
	boolean cancelAsyncCommand = false;
	private JLabel message;
	/**
	 * One-shot timer that erases an auto-erase message after ten seconds; setMessage stops it on
	 * every call so an old timer never wipes a newer message.
	 */
	private Timer messageTimeout = null;
	
	// The name of the file being edited or (untitled) or (untitled.xml), etc.
	private String docFileName = null;
	/**
	 * True while the document has no writable file of its own, as for documents created from a
	 * template or files that are not writable, so save goes to saveAs.
	 */
	private boolean needSaveAs = false;
	/**
	 * Set by the first document change and cleared after a successful open, create, save or close;
	 * it drives the modified mark in the title and the prompt in checkNeedSave.
	 */
	private boolean needSave = false;
	/**
	 * Screen CSS style sheets of the current document, at most ten so each has a setStyle0 to
	 * setStyle9 method.
	 */
	private StyleSheetInfo[] styleSheets = null; // May be null.
	/**
	 * Position in styleSheets of the active sheet, or -1 for none; setPrintStyleSheet reads the
	 * active sheet through it.
	 */
	private int styleSheetIndex = -1;

	/**
	 * Shared buffer refilled by docPane.getContextCommandInfo: contextChanged refills it with no
	 * argument lists, so cut, copy, paste, delete, split and join test the bits from the last
	 * context change, while replace, insert and convert refill it first to get their tag lists.
	 */
	private ContextCommandInfo commandInfo = new ContextCommandInfo();
	private UndoManager undoManager;
	// Description of next action to be put on the undo stack. Used by actions
	// which want a description different from the description automatically
	// generated by the undo manager. For example, when cutting text, the
	// user may be interested in the more generic "Cut" rather than a
	// description of the deleted text. For actions not directly performed by
	// the user, this field is normally set to null.
	private String undoDescription;
	/**
	 * Holds the Undo and Redo actions, their menu items and the labels built once in
	 * initUndoSupport.
	 */
	private UndoHelper undoHelper;
	/**
	 * Options of the last search, kept for findNext and findPrevious; null until the first search.
	 */
	private SearchTextDialog.Info searchInfo = null;
	/**
	 * Set only during doReplace while the replace dialog is up; the dialog's buttons reach it
	 * through actionPerformed.
	 */
	private SearchReplaceText searchReplaceText = null;

	/**
	 * Each dialog and tool is created on first use and then reused.
	 */
	private CreateDialog createDialog = null;
	private TagChooserDialog tagChooserDialog = null;
	private SearchTextDialog searchTextDialog = null;
	private ReplaceTextDialog replaceTextDialog = null;
	private AttributesTool attributesTool = null;
	private ValidityDiagnosticsTool validityDiagnosticsTool = null;
	private OptionsDialog optionsDialog = null;
	private StructuredFormatsDialog structuredFormatsDialog = null;

	// =========================================================================

	public static void main(String[] args)
	{
		// Accepts no argument or one argument naming an existing regular file; anything else
		// prints the usage text and exits with status 1.
		if (args.length > 1 ||
		    (args.length == 1 && !new File(args[0]).isFile()))
		{
			System.out.println(msg("usage"));
			System.exit(1);
		}

		final String openFileName = (args.length == 0) ? null : args[0];
		// The constructor builds and shows the frame on the calling thread; only the first command
		// is queued on the event thread.
		final App app = new App();

		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// With no file, close resets the title, menus and style to the no-document
					// state.
					if (openFileName == null)
					{
						app.close();
					}
					else
					{
						app.open(openFileName);
					}
				}
			});
	}

	// =========================================================================

	public App()
	{
		// Loaded first because the window bounds, fonts, undo depth and extra formats all come
		// from it.
		pref = Preferences.load();

		frame = new JFrame("ObdeLio XML Editor");
		frame.setIconImage(ImageResource.get(getClass(), "appicon.gif"));
		// Closing the window does nothing by itself; the added listener decides what happens.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new AppWindowCloseListener(this));

		initGlassPane(frame.getGlassPane());

		Container workArea = frame.getContentPane();

		docPane = new JStyledDocumentPane();
		docPane.addContextChangeListener(this);

		// Installs the document pane's focus manager for the whole application.
		FocusManager.setCurrentManager(new JDocumentPane.FocusManager());
		registerKeyboardActions();

		setDefaultStyle(pref); // Must be done after JStyledDocumentPane instantiation.

		JScrollPane scroller = new JScrollPane(docPane);
		workArea.add(scroller, BorderLayout.CENTER);
		viewport = scroller.getViewport();
		// Registers the resize and scroll listeners on the viewport.
		configureViewport(viewport);

		JMenuBar bar = new JMenuBar();
		frame.setJMenuBar(bar);

		// Menus must exist before the undo support, File menu, enabling and toolbar below look up
		// their actions.
		addActions(bar);
		initUndoSupport();
		updateFileMenu();
		enableMenus();

		JToolBar toolBar = new JToolBar();
		workArea.add(toolBar, BorderLayout.NORTH);
		initToolBar(toolBar);

		JPanel bottomBars = new JPanel(new GridBagLayout());
		workArea.add(bottomBars, BorderLayout.SOUTH);

		GridBagConstraints constraints = new GridBagConstraints();

		// Both bars get one-pixel insets and stretch across the window, the context bar in row 0
		// and the status bar in row 1.
		constraints.insets.top = 1;
		constraints.insets.bottom = 1;
		constraints.insets.left = 1;
		constraints.insets.right = 1;

		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		constraints.gridx = 0;
		constraints.gridy = 0;

		JPanel contextBar = new JPanel(new GridBagLayout());
		bottomBars.add(contextBar, constraints);
		initContextBar(contextBar);

		constraints.gridy++;

		JPanel statusBar = new JPanel(new GridBagLayout());
		bottomBars.add(statusBar, constraints);
		initStatusBar(statusBar);

		// Restores the saved window bounds before showing the frame.
		frame.setBounds(pref.geometry.x, pref.geometry.y,
		                pref.geometry.width, pref.geometry.height);
		frame.show();

		// Registered first so the XML format lands in slot 0; addNonXMLFormats then appends the
		// formats listed in the preferences.
		XMLFormat xmlFormat = new XMLFormat();
		xmlFormat.setGuessingElementContent(pref.guessElementContent);
		xmlFormat.setIndentation(pref.indentIfDocType,
		                         pref.indentIfNoDocType,
		                         pref.indentation,
		                         pref.maxLineLength);
		addStructuredFormat(xmlFormat);
		addNonXMLFormats();
	}

	private void initGlassPane(Component glassPane)
	{
		// The wait cursor shows whenever waitCursor makes the glass pane visible.
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Stop mouse and key events here while the glass pane is displayed
		// so that they don't reach the underlying components. A click on the
		// status bar cancels the running command.
		glassPane.addMouseListener(new AppGlassPaneClickListener(this, glassPane));
		glassPane.addMouseMotionListener(new AppMouseMotionListener(this));
		glassPane.addKeyListener(new AppKeyListener(this));
	}

	private void registerKeyboardActions()
	{
		// Each key sends its command string to actionPerformed while the document pane has focus:
		// Insert and Shift+Insert add text after or before the selection, Ctrl+Insert and
		// Ctrl+Shift+Insert add a subelement like the selected one after or before it, and Enter
		// splits.
		docPane.registerKeyboardAction(this, "insertTextAfter",
		                               KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
		                               JComponent.WHEN_FOCUSED);
		docPane.registerKeyboardAction(this, "insertTextBefore",
		                               KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
		                                                      KeyEvent.SHIFT_MASK),
		                               JComponent.WHEN_FOCUSED);
		docPane.registerKeyboardAction(this, "insertLikeSelectedAfter",
		                               KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
		                                                      KeyEvent.CTRL_MASK),
		                               JComponent.WHEN_FOCUSED);
		docPane.registerKeyboardAction(this, "insertLikeSelectedBefore",
		                               KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
		                                                      KeyEvent.CTRL_MASK |
		                                                      KeyEvent.SHIFT_MASK),
		                               JComponent.WHEN_FOCUSED);
		docPane.registerKeyboardAction(this, "splitSelected",
		                               KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
		                               JComponent.WHEN_FOCUSED);
	}

	// Keeps the document pane as wide as the viewport and keeps the point
	// visible when the viewport is scrolled.
	private void configureViewport(JViewport viewport)
	{
		viewport.addComponentListener(new AppViewportResizeListener(this, viewport));

		// Blit mode copies the already painted pixels when scrolling instead of repainting the
		// whole view.
		viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
		viewport.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent evt)
				{
					Caret caret = docPane.getCaret();
					// The point is brought back into view only when there is no mark, so scrolling
					// while a range is selected is not pulled back to the point.
					if (caret != null && caret.getMark() == null)
					{
						docPane.ensurePointIsVisible();
					}
				}
			});
	}

	private void initToolBar(JToolBar toolBar)
	{
		// Neither the toolbar nor its buttons take focus, so a click leaves keyboard focus in the
		// document pane.
		toolBar.setRequestFocusEnabled(false);

		// One button per edit command, sharing the menu's Action so enabling it in contextChanged
		// updates both; icons come from editMenuItemIconNames at the same index.
		for (int i = 0; i < editMenuItemNames.length; ++i)
		{
			String name = editMenuItemNames[i];
			Action action = MenuUtil.getAction(menus, name);
			JButton button = toolBar.add(action);

			button.setRequestFocusEnabled(false);
			button.setText("");
			button.setIcon(new ImageIcon(ImageResource.get(getClass(),
			                                               editMenuItemIconNames[i])));
			button.setToolTipText(msg(name));

			// Buttons start disabled; contextChanged enables those allowed by the current context.
			action.setEnabled(false);
		}
	}

	private void initContextBar(JPanel contextBar)
	{
		Image clipboardIcon = ImageResource.get(getClass(), "clipboard.gif");
		Image selectedIcon = ImageResource.get(getClass(), "selected.gif");

		Color bg = contextBar.getBackground();

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.insets.top = 1;
		constraints.insets.bottom = 1;
		constraints.insets.left = 1;
		constraints.insets.right = 1;

		constraints.gridx = 0;
		constraints.gridy = 0;

		JLabel icon = new JLabel(new ImageIcon(clipboardIcon));
		constraints.fill = GridBagConstraints.VERTICAL;
		contextBar.add(icon, constraints);

		constraints.gridx++;

		// The label is sized to ten characters by measuring dummy text, its minimum and preferred
		// sizes are fixed at that, and the text is then cleared, so the label keeps its width
		// whatever tag it shows.
		String dummy = "xxxxxxxxxx";
		clipboardTag = new JLabel(dummy);
		clipboardTag.setBorder(new ThinBorder(bg, false));
		Dimension minSize = clipboardTag.getPreferredSize();
		clipboardTag.setMinimumSize(minSize);
		clipboardTag.setPreferredSize(clipboardTag.getPreferredSize());
		clipboardTag.setText("");
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contextBar.add(clipboardTag, constraints);

		constraints.gridx++;

		icon = new JLabel(new ImageIcon(selectedIcon));
		constraints.fill = GridBagConstraints.VERTICAL;
		contextBar.add(icon, constraints);

		constraints.gridx++;

		// The path bar takes the clipboard label's font and colours so both look alike, with
		// separators two shades darker than the background.
		subelementPath = new SubelementPath();

		subelementPath.setFont(clipboardTag.getFont());
		subelementPath.setForeground(clipboardTag.getForeground());
		bg = clipboardTag.getBackground();
		subelementPath.setBackground(bg);
		subelementPath.setSeparatorColor(bg.darker().darker());
		subelementPath.setSeparatorRelief(2);
		subelementPath.setBorderRelief(1);
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contextBar.add(subelementPath, constraints);

		// Choosing an entry in the path reaches itemStateChanged, which selects that subelement in
		// the document.
		subelementPath.addItemListener(this);
		subelementPath.addActionListener(this);
	}

	private void initStatusBar(JPanel statusBar)
	{
		// The array lengths set how many numbered images are loaded: progress0 to progress4 and
		// invalid0 to invalid3.
		for (int i = 0; i < progressIcons.length; ++i)
		{
			Image image = ImageResource.get(getClass(),
			                                "progress" + i + ".gif");
			progressIcons[i] = new ImageIcon(image);
		}

		for (int i = 0; i < invalidIcons.length; ++i)
		{
			Image image = ImageResource.get(getClass(),
			                                "invalid" + i + ".gif");
			invalidIcons[i] = new ImageIcon(image);
		}

		Color bg = statusBar.getBackground();

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.insets.top = 1;
		constraints.insets.bottom = 1;
		constraints.insets.left = 1;
		constraints.insets.right = 1;

		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.gridx = 0; 
		constraints.gridy = 0; 

		// Starts with the severity 0 icon and an empty tooltip; doCheckValidity updates both.
		invalid = new JLabel(invalidIcons[0]);
		invalid.setBorder(new ThinBorder(bg, false));
		invalid.setToolTipText("");
		statusBar.add(invalid, constraints);
		constraints.gridx++;

		// Clicks on the validity icon go to AppValidityClickListener.
		invalid.addMouseListener(new AppValidityClickListener(this));

		progress = new JLabel(progressIcons[0]);
		progress.setBorder(new ThinBorder(bg, false));
		statusBar.add(progress, constraints);
		constraints.gridx++;

		// Forty characters of dummy text fix the message label's width as for the clipboard label;
		// weightx 1 lets it take the rest of the bar.
		String dummy = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
		message = new JLabel(dummy);
		message.setBorder(new ThinBorder(bg, false));
		Dimension minSize = message.getPreferredSize();
		message.setMinimumSize(minSize);
		message.setPreferredSize(message.getPreferredSize());
		message.setText("");
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		statusBar.add(message, constraints);
	}

	private void addNonXMLFormats()
	{
		// Each entry is a format class name followed by its parameters, as written by
		// updatePreferences; the first null or empty entry ends the list.
		for (int i = 0; i < pref.structuredFormats.length; ++i)
		{
			String entry = pref.structuredFormats[i];
			if (entry == null)
			{
				break;
			}

			String[] args = Preferences.splitArguments(entry);
			if (args.length == 0)
			{
				break;
			}

			StructuredFormat format = null;
			try
			{
				// Returns the already registered instance when the class is listed twice, so a
				// duplicate entry adds nothing.
				format = addStructuredFormat(args[0]);
			}
			catch (Exception e)
			{
				// A class that cannot be loaded or created is reported on stderr and the loop goes
				// on with the next entry.
				String reason = e.getClass().getName();
				if (e.getMessage() != null)
				{
					reason += ": " + e.getMessage();
				}

				System.err.println(msg("cannotLoadFormat",
				                       args[0],
				                       reason));
			}

			// Parameters are all arguments after the class name; for an entry that splits into
			// three arguments, the last two are passed to setParameters.
			if (format != null && args.length > 1)
			{
				String[] params = new String[args.length - 1];
				System.arraycopy(args, 1, params, 0, params.length);

				try
				{
					format.setParameters(params);
				}
				catch (Exception e)
				{
					// A format that rejects its parameters stays registered with whatever it had
					// before.
					String reason = e.getMessage();
					if (reason == null)
					{
						reason = e.getClass().getName();
					}

					System.err.println(msg("cannotConfigureFormat",
					                       args[0],
					                       reason));
				}
			}
		}
	}

	private void initUndoSupport()
	{
		undoManager = new UndoManager();
		// Undo depth comes from the preferences; options applies it again after a change.
		undoManager.setUndoMaxCount(pref.maxUndo);
		undoManager.addUndoManagerListener(this);

		undoDescription = null;
		undoHelper = new UndoHelper();

		undoHelper.undoAction = MenuUtil.getAction(menus, "edit.undo");
		undoHelper.undoMenuItem = MenuUtil.getMenuItem(menus, "edit.undo");
		String pattern;
		// The pattern falls back to the key itself when the bundle or the key is missing, so
		// MessageFormat always gets a pattern.
		try
		{
			pattern = resourceBundle.getString("edit.undo");
		}
		catch (Exception e)
		{
			pattern = "edit.undo";
		}
		undoHelper.undoFormat = new MessageFormat(pattern);
		// Labels for an empty description, typing and attribute changes are formatted once here,
		// so undoManagerChange formats only other descriptions.
		undoHelper.undoMessage = undoHelper.formatUndoMessage("");
		undoHelper.undoTypingDescription = msg("edit.typing");
		undoHelper.undoTypingMessage = undoHelper.formatUndoMessage(undoHelper.undoTypingDescription);
		undoHelper.undoAttributeChangeDescription = msg("edit.attributeChange");
		undoHelper.undoAttributeChangeMessage = undoHelper.formatUndoMessage(undoHelper.undoAttributeChangeDescription);

		undoHelper.redoAction = MenuUtil.getAction(menus, "edit.redo");
		undoHelper.redoMenuItem = MenuUtil.getMenuItem(menus, "edit.redo");

		try
		{
			pattern = resourceBundle.getString("edit.redo");
		}
		catch (Exception e)
		{
			pattern = "edit.redo";
		}
		undoHelper.redoFormat = new MessageFormat(pattern);
		undoHelper.redoMessage = undoHelper.formatRedoMessage("");
	}

	// =========================================================================

	public void newFromTemplate()
	{
		if (createDialog == null)
		{
			createDialog = new CreateDialog(frame);
		}

		// The dialog edits a Vector copy of the template history, and its changes are copied back
		// even when the user cancels.
		Vector templateNames = Preferences.listToVector(pref.templateNames);

		String templateName = createDialog.getTemplateName(templateNames);
		Preferences.updateFromVector(pref.templateNames, templateNames);
		if (templateName == null)
		{
			return;
		}

		URL url;
		try
		{
			// The chosen template name is treated as a URL; a malformed one is printed and nothing
			// is loaded.
			url = new URL(templateName);
		}
		catch (MalformedURLException cannotHappen)
		{
			cannotHappen.printStackTrace();
			url = null;
		}

		if (url != null)
		{
			// As-is templates are loaded unchanged, and the URL joins the template history only
			// after a successful load.
			create(url, /* useAsIs= */ true);
		}
	}

	public void openAsTemplate()
	{
		// The chooser starts at the most recently opened file, or at an untitled .xml name in the
		// working directory when the history is empty.
		String template = pref.openedFileNames[0];
		if (template == null)
		{
			template = getUntitledFileName("xml");
		}

		String fileName = FileChooserUtil.getOpenFile(frame, null, template,
		                                              /* with filters = */ false);
		if (fileName == null)
		{
			return;
		}

		URL url = FileUtil.fileToURL(fileName);
		if (url != null)
		{
			// useAsIs false makes setDocument work on a copy made by copyTemplateDocument instead
			// of the loaded document.
			create(url, /* useAsIs= */ false);
		}
	}

	public void create(URL url, boolean useAsIs)
	{
		// Unsaved changes are offered for saving first; a cancel or failed save stops here.
		if (!checkNeedSave())
		{
			return;
		}

		asyncCommand = new CreateCommand(url, useAsIs);
		asyncCommand.start();
	}

	/**
	 * Loads from a URL using OpenCommand's exec; only init and finish differ, and fileName and
	 * file stay null.
	 */
	private class CreateCommand extends OpenCommand
	{
		private boolean useAsIs;
		private String urlName;
		private String templateName;

		public CreateCommand(URL url, boolean useAsIs)
		{
			super(url);
			this.useAsIs = useAsIs;
		}

		protected boolean init()
		{
			waitCursor(true, true);

			urlName = url.toExternalForm();
			// Last URL segment, used in the status messages.
			templateName = urlBaseName(urlName);
			String m = msg("loadingTemplate", templateName);
			setMessage(m + msg("clickToCancel"), /* autoErase= */ false);

			return true;
		}

		protected void finish()
		{
			if (doc != null)
			{
				syncSetMessage(msg("loadingTemplate", templateName));

				setDocument(doc, /* asTemplate= */ !useAsIs);

				// The new document gets an untitled name with the template's extension and must go
				// through Save As; a template ending in .xml gives the untitled .xml name.
				docFileName = getUntitledFileName(urlExtension(urlName));
				needSaveAs = true;
				needSave = false;
				updateTitle();
				enableMenus();
			}

			setMessage("", /* autoErase= */ false);
			waitCursor(false, true);

			if (openError != null)
			{
				// A template used as is that fails to load is dropped from the template history,
				// and one that loads is added to it.
				if (useAsIs)
				{
					pref.removeTemplateName(urlName);
				}
				JOptionPane.showMessageDialog(frame,
						msg("cannotOpenFile", urlName, openError),
						msg("error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (openCanceled)
			{
				setMessage(msg("loadingTemplateCanceled"),
						/* autoErase= */ true);
			}
			else
			{
				if (useAsIs)
				{
					pref.addTemplateName(urlName);
				}
			}
		}
	}

	private static String urlBaseName(String urlName)
	{
		String name;

		// "a/b/c.xml" gives "c.xml", a name without a slash is returned whole, and a trailing
		// slash gives "".
		int slash = urlName.lastIndexOf('/');
		if (slash < 0)
		{
			name = urlName;
		}
		else
		{
			name = urlName.substring(slash + 1);
		}

		return name;
	}

	private static String urlExtension(String urlName)
	{
		// slash becomes the index where the last segment starts, and a dot at or before it means
		// no extension: "/doc.xml" gives "xml", while ".profile" and "d.x/file" give "".
		int slash = urlName.lastIndexOf('/');
		if (slash < 0)
		{
			slash = 0;
		}
		else
		{
			slash++;
		}

		int dot = urlName.lastIndexOf('.');
		if (dot <= slash)
		{
			return "";
		}
		else
		{
			return urlName.substring(dot + 1);
		}
	}

	private String getUntitledFileName(String extension)
	{
		// Localized untitled name plus the extension, made absolute against the working directory;
		// an empty extension leaves a trailing dot.
		return new File(msg("untitled") + '.' +
		                extension).getAbsolutePath();
	}

	public void open()
	{
		String template = pref.openedFileNames[0];
		if (template == null)
		{
			template = getUntitledFileName("xml");
		}

		// The chooser comes before the save prompt, so canceling it never asks about unsaved
		// changes.
		String fileName = FileChooserUtil.getOpenFile(frame, null, template,
		                                              /* with filters = */ false);
		if (fileName == null)
		{
			return;
		}

		if (!checkNeedSave())
		{
			return;
		}

		open(fileName);
	}

	public void open(String fileName)
	{
		// Does not check for unsaved changes; open(), reopen and main handle that, or have nothing
		// to save.
		asyncCommand = new OpenCommand(fileName);
		asyncCommand.start();
	}

	private class OpenCommand extends AsyncCommand
	{
		/**
		 * Null when the command loads from a URL, as CreateCommand does.
		 */
		protected String fileName;
		protected File file;
		protected URL url;
		protected String shortName;

		/**
		 * Results written by exec and read by finish.
		 */
		protected boolean openCanceled;
		protected String openError;
		protected DocumentModel doc;

		public OpenCommand(String fileName)
		{
			this.fileName = fileName;
			file = new File(fileName);
			// fileToURL may return null, and init then returns false.
			url = FileUtil.fileToURL(file);
		}

		protected OpenCommand(URL url)
		{
			fileName = null;
			file = null;
			this.url = url;
		}

		protected boolean init()
		{
			// The file name could not be converted to a URL.
			if (url == null)
			{
				// Returns false so the command stops before showing the wait cursor or a message.
				return false;
			}

			waitCursor(true, true);

			shortName = FileChooserUtil.truncateFileName(fileName);
			String m = msg("loadingFile", shortName);
			setMessage(m + msg("clickToCancel"), /* autoErase= */ false);

			return true;
		}

		protected void exec()
		{
			try
			{
				// Cancellation arrives as WorkCanceledException once the format's observer,
				// workInProgress, returns false after a cancel click.
				doc = loadDocument(url);
			}
			catch (WorkCanceledException e)
			{
				openCanceled = true;
			}
			catch (StructuredFormatException e)
			{
				// Format errors report the location, line, column and message of the failure.
				openError = msg("documentError", e.getLocation(),
						new Integer(e.getLineNumber()),
						new Integer(e.getColumnNumber()),
						e.getMessage());
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException so a missing file gets its own message.
				openError = msg("fileNotFound", e.getMessage());
			}
			catch (IOException e)
			{
				openError = e.getMessage();
				if (openError == null)
				{
					// Exceptions without a message are reported by class name.
					openError = e.getClass().getName();
				}
			}
		}

		protected void finish()
		{
			if (doc != null)
			{
				syncSetMessage(msg("loadingFile", shortName));
				setDocument(doc, /* asTemplate= */ false);
				// A file that cannot be written makes later saves go to Save As, and finish shows
				// a read-only message.
				needSaveAs = !file.canWrite();
				needSave = false;

				docFileName = fileName;
				updateTitle();
				// A successful open moves the file into the recent history and rebuilds the File
				// menu.
				pref.addOpenedFileName(fileName);
				updateFileMenu();
				enableMenus();
			}

			setMessage("", /* autoErase= */ false);
			waitCursor(false, true);

			if (openError != null)
			{
				// A file that failed to open is removed from the recent history.
				pref.removeOpenedFileName(fileName);
				updateFileMenu();
				JOptionPane.showMessageDialog(frame,
						msg("cannotOpenFile", url.toExternalForm(), openError),
						msg("error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (openCanceled)
			{
				setMessage(msg("loadingFileCanceled"), /* autoErase= */ true);
			}
			else if (needSaveAs)
			{
				setMessage(msg("fileIsReadOnly", shortName),
						/* autoErase= */ true);
			}
 		}
	}

	private DocumentModel loadDocument(URL url)
		throws IOException, StructuredFormatException
	{
		// The format is picked from the content type, then from the URL's extension, then XML.
		URLConnection connection = url.openConnection();
		connection.connect();

		StructuredFormat structuredFormat = null;

		String contentType = connection.getContentType();
		if (contentType != null)
		{
			structuredFormat = findStructuredFormatFromType(contentType);
		}
		if (structuredFormat == null)
		{
			structuredFormat = findStructuredFormatFromExtension(url.toExternalForm());
		}

		// Default to the XML format.
		if (structuredFormat == null)
		{
			structuredFormat = structuredFormats[0];
		}

		// A content encoding given by the connection is mapped to a Java name; otherwise null goes
		// to the format, which then chooses.
		String contentEncoding = connection.getContentEncoding();
		String javaEncoding = null;
		if (contentEncoding != null)
		{
			javaEncoding = XMLUtil.ianaToJavaEncoding(contentEncoding);
		}
		if (javaEncoding == null)
		{
			javaEncoding = null;
		}

		// The format fills this empty document from the stream.
		Document doc = new Document();

		InputStream in = connection.getInputStream();
		try
		{
			structuredFormat.loadDocument(in, url, javaEncoding, doc);
		}
		finally
		{
			// The stream is closed even when the format throws.
			in.close();
		}

		// Saved with the document so saveDocument writes it back with the same format.
		doc.putDocumentProperty(FORMAT_PROPERTY, structuredFormat);
		return doc;
	}

	private StructuredFormat findStructuredFormatFromType(String type)
	{
		StructuredFormat structuredFormat;

		// Walks from the last registered format to the first, so later formats win and XML is
		// tried last.
		for (int i = structuredFormats.length - 1; i >= 0; --i)
		{
			structuredFormat = structuredFormats[i];
			String mimeType = structuredFormat.getMimeType();

			// The type is lowercased and matched by prefix, so "text/xml; charset=..." matches a
			// format whose MIME type is "text/xml".
			if (mimeType != null && type.toLowerCase().startsWith(mimeType))
			{
				return structuredFormat;
			}
		}

		return null;
	}

	private StructuredFormat findStructuredFormatFromExtension(String path)
	{
		StructuredFormat structuredFormat;

		// Also walks backward; a format with no extension list accepts any path, so it takes every
		// file not matched by formats registered after it.
		for (int i = structuredFormats.length - 1; i >= 0; --i)
		{
			structuredFormat = structuredFormats[i];
			String[] extensions = structuredFormat.getFileNameExtensions();

			// A format that lists no extensions accepts the path without checking it.
			if (extensions == null)
			{
				// Take a chance and use this format.
				return structuredFormat;
			}

			for (int j = 0; j < extensions.length; ++j)
			{
				if (hasExtension(path, extensions[j]))
				{
					return structuredFormat;
				}
			}
		}

		return null;
	}

	private static final boolean hasExtension(String path, String extension)
	{
		// Everything after the last dot must equal the extension, ignoring case: "a.XML" matches
		// "xml", "a.xmlx" does not, and a path without a dot never matches.
		int pos = path.lastIndexOf('.');
		return pos >= 0 &&
			path.length() - pos - 1 == extension.length() &&
			path.regionMatches(/* ignoreCase = */ true,
					pos + 1, extension, 0, extension.length());
	}

	/**
	 * Document property key under which loadDocument stores the format used.
	 */
	private static final String FORMAT_PROPERTY =
		"com.obdelio.xmleditapp.App:StructuredFormat";

	private void setDocument(DocumentModel doc, boolean asTemplate)
	{
		// Detach the tools from the previous document, if any.
		if (docPane.getDocument() != null)
		{
			if (tagChooserDialog != null)
			{
				tagChooserDialog.setTagHistory(null);
			}
			if (attributesTool != null)
			{
				attributesTool.setDocument(null);
			}
			// Passing null clears the checker, the diagnostics and the validity icon.
			doCheckValidity(null);

			// The undo manager and pane are detached before the new document is attached, so
			// neither keeps the old one.
			undoManager.setDocument(null);
			docPane.setDocument(null);

			refreshDocPane();
		}

		if (doc != null)
		{
			// For a document without a DTD, the tag chooser is seeded with the element names the
			// document already uses.
			if (tagChooserDialog != null && doc.getDocumentType() == null)
			{
				tagChooserDialog.setTagHistory(DocumentUtil.getAllElementTypeNames(doc));
			}

			// Template loads are copied into a fresh Document, and everything below is attached to
			// the copy.
			if (asTemplate)
			{
				Document copy = new Document();
				DocumentUtil.copyTemplateDocument(doc, copy);
				doc = copy;
			}

			// The first style sheet is applied unless there are none or the preferences ignore
			// them; otherwise no style is used.
			if (installStyleSheets(doc) && !pref.ignoreStyleSheets)
			{
				doSetStyle(0);
			}
			else
			{
				doSetStyle(-1);
			}

			if (attributesTool != null)
			{
				attributesTool.setDocument(doc);
			}

			docPane.setDocument(doc);
			refreshDocPane();
			// From now on every change to the document reaches textChanged and the other listener
			// methods, which set needSave.
			doc.addDocumentListener(this, /* isPriority= */ false);

			undoManager.setDocument(doc);

			// Validity of the new document sets the icon and may switch the editor into repair
			// mode.
			doCheckValidity(doc);
		}
	}

	private void refreshDocPane()
	{
		docPane.refresh();
		// After a refresh the view scrolls back to the top-left corner.
		viewport.setViewPosition(new Point(0,0));
		viewport.repaint();
	}

	private boolean installStyleSheets(DocumentModel doc)
	{
		// Style sheet entries the document carries under the "xml-stylesheet" property; null when
		// it has none.
		StyleSheetInfo[] prop = (StyleSheetInfo[])
			doc.getDocumentProperty("xml-stylesheet");

		StyleSheetInfo[] list = null;
		int count = 0;
		int firstNonAlternate = -1;

		if (prop != null)
		{
			list = new StyleSheetInfo[prop.length];

			for (int i = 0; i < prop.length; ++i)
			{
				StyleSheetInfo info = prop[i];

				// Keeps only text/css sheets with no media or with "screen".
				if (info.type.equals("text/css") &&
				    (info.media == null || info.media.equals("screen")))
				{
					// Remembers the position, in the kept list, of the first sheet that is not an
					// alternate.
					if (!info.alternate && firstNonAlternate < 0)
					{
						firstNonAlternate = count;
					}

					list[count++] = info;
				}
			}
		}

		if (count == 0)
		{
			uninstallStyleSheets();
			return false;
		}

		// At most ten are kept, matching the setStyle0 to setStyle9 methods.
		if (count > 10)
		{
			count = 10;
		}

		if (count == list.length)
		{
			styleSheets = list;
		}
		else
		{
			styleSheets = new StyleSheetInfo[count];
			System.arraycopy(list, 0, styleSheets, 0, count);
		}

		// doSetStyle sets the real index when a sheet is applied.
		styleSheetIndex = -1;

		// The first non-alternate sheet is moved to slot 0 so setDocument's doSetStyle(0) applies
		// it; kept [alternate A, B] becomes [B, A], and with only alternates the first stays
		// first.
		if (firstNonAlternate < 0)
		{
			firstNonAlternate = 0;
		}
		if (firstNonAlternate != 0)
		{
			StyleSheetInfo swap = list[firstNonAlternate];
			if (firstNonAlternate < styleSheets.length)
			{
				styleSheets[firstNonAlternate] = styleSheets[0];
			}
			styleSheets[0] = swap;
		}

		updateStyleMenu();
		return true;
	}

	private void uninstallStyleSheets()
	{
		styleSheets = null;
		styleSheetIndex = -1;
		updateStyleMenu();
	}

	private void updateStyleMenu()
	{
		JMenu menu = MenuUtil.getMenu(menus, "style");

		// Removes every item after noStyle, including the separator.
		for (int i = menu.getItemCount() - 1; i >= 1; --i)
		{
			menu.remove(i);
		}

		boolean hasStyleSheets = (styleSheets != null);
		if (hasStyleSheets)
		{
			menu.addSeparator();

			for (int i = 0; i < styleSheets.length; ++i)
			{
				StyleSheetInfo info = styleSheets[i];

				// Without a title, the URL's last segment minus its extension is shown:
				// ".../css/blue.css" shows "blue".
				String title = info.title;
				if (title == null)
				{
					title = info.url;
					int pos = title.lastIndexOf('/');
					if (pos >= 0 && pos < title.length() - 1)
					{
						title = title.substring(pos + 1);
					}
					pos = title.lastIndexOf('.');
					if (pos > 0)
					{
						title = title.substring(0, pos);
					}
				}

				// The action name setStyleN calls the setStyleN method for the sheet at index N.
				JMenuItem item = menu.add(new AppAction(this,
							"setStyle" + i));
				item.setText(title);
			}
		}
	}

	// =========================================================================

	public void close()
	{
		if (!checkNeedSave())
		{
			return;
		}

		// Detaching with null also clears the validity icon and resets undo.
		setDocument(null, /* asTemplate= */ false);
		docFileName = null;
		needSaveAs = false;
		needSave = false;

		updateTitle();
		enableMenus();
		// Style sheets and the active style are cleared after the document is gone.
		uninstallStyleSheets();
		doSetStyle(-1);

		setMessage("", /* autoErase= */ false);
	}

	public void save()
	{
		// An unchanged document is not written; only a message is shown.
		if (needSave)
		{
			if (needSaveAs)
			{
				saveAs();
			}
			else
			{
				// The current file is renamed to its backup before the asynchronous save writes a
				// new one; if the rename fails the save still goes ahead.
				backup(docFileName);
				save(docFileName);
			}
		}
		else
		{
			setMessage(msg("noChangesToSave"), /* autoErase= */ true);
		}
	}

	private boolean backup(String fileName)
	{
		File file = new File(fileName);
		// No file means nothing to back up.
		if (!file.exists())
		{
			return false;
		}

		// The backup is the same name followed by "~"; an older backup is deleted first because
		// File.renameTo can fail when the target exists.
		File backupFile = new File(fileName + '~');
		if (backupFile.exists())
		{
			backupFile.delete();
		}

		return file.renameTo(backupFile);
	}

	public void save(String fileName)
	{
		asyncCommand = new SaveCommand(fileName, /* saveAs */ false);
		asyncCommand.start();
	}

	private class SaveCommand extends AsyncCommand
	{
		private String fileName;
		private boolean saveAs;

		private boolean saveCanceled;
		private String saveError;

		public SaveCommand(String fileName, boolean saveAs)
		{
			this.fileName = fileName;
			this.saveAs = saveAs;
		}

		protected boolean init()
		{
			waitCursor(true, true);

			String shortName = FileChooserUtil.truncateFileName(fileName);
			setMessage(msg("savingFile", shortName), /* autoErase= */false);

			return true;
		}

		protected void exec()
		{
			try
			{
				saveDocument(fileName);
			}
			catch (WorkCanceledException e)
			{
				saveCanceled = true;
			}
			catch (Exception e)
			{
				// Any failure other than cancellation is reported by message, or by class name
				// when it has none.
				saveError = e.getMessage();
				if (saveError == null)
				{
					saveError = e.getClass().getName();
				}
			}
		}

		/**
		 * Waits for exec; finish still runs later on the event dispatch thread. Returns true when
		 * the document was written.
		 */
		public boolean saved()
		{
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
				return false;
			}
			return saveError == null && !saveCanceled;
		}

		protected void finish()
		{
			setMessage("", /* autoErase= */ false);
			waitCursor(false, true);

			if (saveError != null)
			{
				JOptionPane.showMessageDialog(frame,
						msg("cannotSaveFile", fileName, saveError),
						msg("error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (saveCanceled)
			{
				setMessage(msg("savingFileCanceled"), /* autoErase= */ true);
			}
			else
			{
				// Validity is checked again after each successful save.
				doCheckValidity(docPane.getDocument());

				needSave = false;
				// Save As makes the new file the current document, writable, and the most recent
				// history entry.
				if (saveAs)
				{
					needSaveAs = false;
					docFileName = fileName;
					updateTitle();

					pref.addOpenedFileName(fileName);
					updateFileMenu();
				}
				else
				{
					updateTitle();
				}
			}
		}
	}

	private void saveDocument(String fileName)
		throws IOException, StructuredFormatException
	{
		DocumentModel doc = docPane.getDocument();

		// Format recorded by loadDocument when the document was loaded.
		StructuredFormat structuredFormat = (StructuredFormat)
			doc.getDocumentProperty(FORMAT_PROPERTY);

		String encoding;

		// The XML format writes ISO8859_1 or UTF8 depending on the preferences; other formats get
		// null and choose for themselves.
		if (structuredFormat == structuredFormats[0]/*XML*/)
		{
			encoding = pref.encodeInISO8859_1 ? "ISO8859_1" : "UTF8";
		}
		else
		{
			encoding = null;
		}

		// Opening the stream truncates an existing file; it is closed even when writing fails.
		OutputStream out = new FileOutputStream(fileName);
		try
		{
			structuredFormat.saveDocument(doc, out,
					FileUtil.fileToURL(fileName),
					encoding);
		}
		finally
		{
			out.close();
		}
	}

	public void saveAs()
	{
		// The chooser starts at the current document's name.
		String fileName = FileChooserUtil.getSaveFile(frame, null, docFileName,
		                                              /* with filters = */ false);
		if (fileName == null)
		{
			return;
		}

		saveAs(fileName);
	}

	public void saveAs(String fileName)
	{
		asyncCommand = new SaveCommand(fileName, /* saveAs */ true);
		asyncCommand.start();
	}

	// =========================================================================

	public void pageSetup()
	{
		PrinterJob printJob = PrinterJob.getPrinterJob();
		// pageDialog returns the page unchanged when canceled, so the preference only changes when
		// the user accepts.
		pref.pageFormat = printJob.pageDialog(pref.pageFormat);
	}

	public void print()
	{
		PrinterJob printJob = PrinterJob.getPrinterJob();
		GadgetPrinter printer = new GadgetPrinter();

		// The saved page format is adjusted to what the printer supports, and this result drives
		// the layout.
		PageFormat pageFormat = printJob.validatePage(pref.pageFormat);

		printJob.setPrintable(printer, pageFormat);

		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		// The print dialog fills the attributes; canceling it prints nothing.
		if (!printJob.printDialog(attributes))
		{
			return;
		}
		// The page is the one of Page Setup, which the layout uses, not the dialog's.
		attributes.remove(Media.class);
		attributes.remove(MediaPrintableArea.class);
		attributes.remove(OrientationRequested.class);

		// Runs the print job as an async command so the window stays responsive and the job can be
		// canceled.
		asyncCommand = new PrintCommand(printJob, printer, pageFormat, attributes);
		asyncCommand.start();
	}

	private class PrintCommand extends AsyncCommand
	{
		private PrinterJob printJob;
		private GadgetPrinter printer;
		private PageFormat pageFormat;
		private PrintRequestAttributeSet attributes;

		private String printingMessage;
		private StyleSheet savedStyleSheet;

		private boolean printCanceled;
		private String printError;

		public PrintCommand(PrinterJob printJob, GadgetPrinter printer,
		                    PageFormat pageFormat, PrintRequestAttributeSet attributes)
		{
			this.printJob = printJob;
			this.printer = printer;
			this.pageFormat = pageFormat;
			this.attributes = attributes;
		}

		protected boolean init()
		{
			waitCursor(true, true);

			// The selection decides between printing the whole document and printing the selected
			// element.
			SubelementModel selection = docPane.getSubelementSelection().getSubelement();

			if (selection == null)
			{
				String shortName = FileChooserUtil.truncateFileName(docFileName);
				printingMessage = msg("printingFile", shortName);
			}
			else
			{
				printingMessage = msg("printingSelectedElement");
			}
			syncSetMessage(printingMessage);

			// Swaps in a print version of the style sheet when there is one; finish restores the
			// sheet returned here.
			savedStyleSheet = setPrintStyleSheet();
			// The printer reports each page to printInProgress, which also checks for
			// cancellation.
			printer.setObserver(App.this);

			printer.setScreenResolution(pref.screenResolutionWhenPrinting);

			// Headers and footers use the font of the default style.
			Font font = docPane.getStyledViewFactory().getDefaultStyle().font;

			// Each header part is set only when its preference is not null, and the font, colour
			// and underline are applied only if at least one part was set; the footer block below
			// reuses the flag the same way.
			boolean hasHeader = false;
			if (pref.headerBegin != null)
			{
				printer.setHeaderBegin(substituteHeaderVariables(pref.headerBegin));
				hasHeader = true;
			}
			if (pref.headerMiddle != null)
			{
				printer.setHeaderMiddle(substituteHeaderVariables(pref.headerMiddle));
				hasHeader = true;
			}
			if (pref.headerEnd != null)
			{
				printer.setHeaderEnd(substituteHeaderVariables(pref.headerEnd));
				hasHeader = true;
			}
			if (hasHeader)
			{
                printer.setHeaderFont(font);
                printer.setHeaderColor(pref.headerColor);
                printer.setHeaderUnderlined(pref.underlineHeader);
			}

			hasHeader = false;
			if (pref.footerBegin != null)
			{
				printer.setFooterBegin(substituteHeaderVariables(pref.footerBegin));
				hasHeader = true;
			}
			if (pref.footerMiddle != null)
			{
				printer.setFooterMiddle(substituteHeaderVariables(pref.footerMiddle));
				hasHeader = true;
			}
			if (pref.footerEnd != null)
			{
				printer.setFooterEnd(substituteHeaderVariables(pref.footerEnd));
				hasHeader = true;
			}
			if (hasHeader)
			{
                printer.setFooterFont(font);
                printer.setFooterColor(pref.footerColor);
                printer.setFooterOverlined(pref.overlineFooter);
			}

			DocumentView docView = docPane.getDocumentView();
			// The whole document view is printed unless a selected element narrows it below.
			Gadget printedGadget = docView;

			if (selection != null)
			{
				// Print only the gadget displaying the selected element.
 				SubelementView view = docView.getSubelementView(selection);
				if (view != null)
				{
					Gadget gadget = docView.getGadgetContainingView(view);
					if (gadget != null)
					{
						printedGadget = gadget;
					}
				}
			}

			// Stops the viewport resize listener from laying the document out again while
			// the printer lays it out. finish sets it back to true.
			docPaneTracksViewportWidth = false;

			// The printer lays out the chosen gadget with the page format before the job calls
			// back for pages.
			printer.begin(printedGadget, pageFormat);

			return true;
		}

		protected void exec()
		{
			try
			{
				// print runs the whole job and throws PrintCanceledException when printing is
				// canceled.
				printJob.print(attributes);
			}
			catch (PrintCanceledException e)
			{
				printCanceled = true;
			}
			catch (PrinterException e)
			{
				printError = e.getMessage();
				if (printError == null)
				{
					printError = e.getClass().getName();
				}
			}
		}

		protected void finish()
		{
			syncSetMessage(printingMessage);

			// Restores the viewport tracking that init turned off.
			docPaneTracksViewportWidth = true;

			// Ends the printer's layout before the screen style sheet is restored.
			printer.end();
			if (savedStyleSheet != null)
			{
				docPane.getStyledViewFactory().setStyleSheet(savedStyleSheet);
			}

			setMessage("", /* autoErase= */ false);
			waitCursor(false, true);

			if (printError != null)
			{
				JOptionPane.showMessageDialog(frame,
						msg("cannotPrint", printError),
						msg("error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (printCanceled)
			{
				setMessage(msg("printingCanceled"), /* autoErase= */ true);
			}
		}
	}

	private StyleSheet setPrintStyleSheet()
	{
		StyledViewFactory factory = docPane.getStyledViewFactory();
		StyleSheet savedStyleSheet = factory.getStyleSheet();

		String[] otherMedia;

		// A print sheet is used only when the active sheet lists "print" among its other media; it
		// is loaded again for print media from the active entry in styleSheets.
		if (savedStyleSheet != null && (otherMedia = savedStyleSheet.getOtherMedia()) != null && StringUtil.contains(otherMedia, "print"))
		{
			StyleSheetInfo info = styleSheets[styleSheetIndex];
			StyleSheet printStyleSheet = loadStyleSheet(info.content, info.url, /* print = */ true);

			if (printStyleSheet == null)
			{
				// When the print sheet cannot load, null tells finish there is nothing to restore
				// and printing uses the screen sheet.
				savedStyleSheet = null;
			}
			else
			{
				factory.setStyleSheet(printStyleSheet);
			}
		}
		else
		{
			savedStyleSheet = null;
		}

		return savedStyleSheet;
	}

	private String substituteHeaderVariables(String template)
	{
		// %F becomes the full document name and %P the localized pageIndex text, so "%F - %P"
		// gives the document name followed by that text.
		String text = StringUtil.replaceAll(template, "%F", docFileName);
		text = StringUtil.replaceAll(text, "%P", msg("pageIndex"));

		return text;
	}

	// From PrintInProgressObserver interface.
	public boolean printInProgress(GadgetPrinter printer,
		int pageIndex, int pageCount)
	{
		// Called from the printing work; yield lets other threads run between pages.
		Thread.yield();
		// Only while pages remain is the message updated and the cancel flag checked; pageIndex 0
		// of 3 is shown as page 1 of 3.
		if (pageIndex < pageCount)
		{
			// Posted through invokeLater because printing does not run on the event thread.
			asyncSetMessage(msg("printingPage", new Integer(1 + pageIndex),
			                    new Integer(pageCount)) +
			                msg("clickToCancel"));

			if (cancelAsyncCommand)
			{
				// Returning false tells the printer to stop printing.
				return false;
			}
		}

		return true;
	}

	// =========================================================================

	public void quit()
	{
		if (!checkNeedSave())
		{
			return;
		}

		// Preferences are written only after the unsaved-changes prompt passes, and exit follows
		// at once.
		updatePreferences();
		pref.save();
		System.exit(0);
	}

	private void updatePreferences()
	{
		// Every slot is cleared so removed formats leave no stale entries.
		int count = pref.structuredFormats.length;
		for (int i = 0; i < count; ++i)
		{
			pref.structuredFormats[i] = null;
		}

		// Formats 1 to count - 1 go to slots 0 to count - 2: with five slots and eight formats,
		// count is 6 and formats 1 to 5 are saved while formats 6 and 7 are not.
		count = Math.min(1 + pref.structuredFormats.length,
		                 structuredFormats.length);
		for (int i = 1/* don't save xml */; i < count; ++i)
		{
			StructuredFormat format = structuredFormats[i];

			// The entry is the class name followed by each quoted parameter, separated by spaces,
			// in the form addNonXMLFormats reads back.
			StringBuffer entry = new StringBuffer();
			entry.append(format.getClass().getName());

			String[] params = format.getParameters();
			if (params != null)
			{
				for (int j = 0; j < params.length; ++j)
				{
					entry.append(' ');
					entry.append(Preferences.quoteArgument(params[j]));
				}
			}

			pref.structuredFormats[i - 1/* NO xml */] = entry.toString();
		}

		// Current window bounds are saved for the next start.
		pref.geometry = frame.getBounds();
	}

	// =========================================================================

	public void reopen0()
	{
		// The reopenN actions created by updateFileMenu reopen the history entry at index N.
		reopen(0);
	}

	public void reopen1()
	{
		reopen(1);
	}

	public void reopen2()
	{
		reopen(2);
	}

	public void reopen3()
	{
		reopen(3);
	}

	public void reopen4()
	{
		reopen(4);
	}

	public void reopen(int index)
	{
		// A slot with no file does nothing.
		String fileName = pref.openedFileNames[index];
		if (fileName == null)
		{
			return;
		}

		// A file that no longer exists causes a beep and leaves the history, without any save
		// prompt.
		if (!new File(fileName).exists())
		{
			frame.getToolkit().beep();
			pref.removeOpenedFileName(fileName);
			updateFileMenu();

			return;
		}

		if (!checkNeedSave())
		{
			return;
		}

		open(fileName);
	}

	// =========================================================================

	public void undo()
	{
		if (undoManager.canUndo())
		{
			// Cleared so undoManagerChange keeps the descriptions already stored in the actions.
			undoDescription = null;
			undoAction();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	private void undoAction()
	{
		docPane.beginAction(); // for the caret
		// The selection is dropped before undoing, and the point then moves into the modified
		// subelement so the change is visible.
		docPane.cancelSelection();
		SubelementModel modified = undoManager.undo();
		if (modified != null)
		{
			docPane.movePointInto(modified, /* mayModifyMark= */ true);
		}
		docPane.endAction();
	}

	public void redo()
	{
		if (undoManager.canRedo())
		{
			undoDescription = null;
			redoAction();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	private void redoAction()
	{
		docPane.beginAction();
		docPane.cancelSelection();
		SubelementModel modified = undoManager.redo();
		if (modified != null)
		{
			docPane.movePointInto(modified, /* mayModifyMark= */ true);
		}
		docPane.endAction();
	}

	// =========================================================================

	public void cut()
	{
		// Bit 4 is the cut bit, as editMenuItemCommands pairs it with "edit.cut"; commandInfo
		// holds the bits from the last context change.
		if ((commandInfo.commands & 4) != 0)
		{
			// The undo entry gets the same label the Edit menu shows for this context.
			undoDescription = commandInfoToLabel(commandInfo, 4);
			docPane.cut();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void copy()
	{
		if ((commandInfo.commands & 2) != 0)
		{
			// Copy leaves the document unchanged, so no undo description is needed.
			undoDescription = null;
			docPane.copy();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void paste()
	{
		if ((commandInfo.commands & 8) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 8);
			docPane.paste();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void pasteBefore()
	{
		if ((commandInfo.commands & 0x10) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 16);
			docPane.pasteBefore();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void pasteAfter()
	{
		if ((commandInfo.commands & 0x20) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 32);
			docPane.pasteAfter();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void delete()
	{
		if ((commandInfo.commands & 1) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 1);
			docPane.delete();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void replace()
	{
		// Requesting argument flag 16 makes the pane fill replaceArguments with the tags offered
		// below.
		commandInfo.needArguments = 16;
		docPane.getContextCommandInfo(commandInfo);

		if ((commandInfo.commands & 0x800) != 0)
		{
			String description = commandInfoToLabel(commandInfo, 2048);
			// The chooser lists the tags allowed here; a null tag means the user canceled and
			// nothing changes.
			String tag = getTagChooserDialog().selectTag(description,
			                                             commandInfo.replaceArguments,
			                                             hasDocType());
			if (tag != null)
			{
				undoDescription = description;
				docPane.replace(tag);
			}
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void insert()
	{
		// Insert asks for flag 1 and gets insertArguments; insertBefore, insertAfter and convert
		// use flags 2, 4 and 8 the same way.
		commandInfo.needArguments = 1;

		docPane.getContextCommandInfo(commandInfo);

		if ((commandInfo.commands & 0x40) != 0)
		{
			String description = commandInfoToLabel(commandInfo, 64);
			String tag = getTagChooserDialog().selectTag(description,
			                                             commandInfo.insertArguments,
			                                             hasDocType());
			if (tag != null)
			{
				undoDescription = description;
				docPane.insert(tag);
			}
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	private boolean hasDocType()
	{
		DocumentModel doc = docPane.getDocument();
		// True only when a document is loaded and has a DTD.
		return doc != null && doc.getDocumentType() != null;
	}

	public void insertBefore()
	{
		commandInfo.needArguments = 2;
		docPane.getContextCommandInfo(commandInfo);

		if ((commandInfo.commands & 0x80) != 0)
		{
			String description = commandInfoToLabel(commandInfo, 128);
			String tag = getTagChooserDialog().selectTag(description,
			                                             commandInfo.insertBeforeArguments,
			                                             hasDocType());
			if (tag != null)
			{
				undoDescription = description;
				docPane.insertBefore(tag);
			}
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void insertAfter()
	{
		commandInfo.needArguments = 4;
		docPane.getContextCommandInfo(commandInfo);

		if ((commandInfo.commands & 0x100) != 0)
		{
			String description = commandInfoToLabel(commandInfo, 256);
			String tag = getTagChooserDialog().selectTag(description,
			                                             commandInfo.insertAfterArguments,
			                                             hasDocType());
			if (tag != null)
			{
				undoDescription = description;
				docPane.insertAfter(tag);
			}
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void split()
	{
		if ((commandInfo.commands & 0x400) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 1024);
			docPane.split();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void join()
	{
		if ((commandInfo.commands & 0x1000) != 0)
		{
			undoDescription = commandInfoToLabel(commandInfo, 4096);
			docPane.join();
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	public void convert()
	{
		commandInfo.needArguments = 8;
		docPane.getContextCommandInfo(commandInfo);

		if ((commandInfo.commands & 0x200) != 0)
		{
			String description = commandInfoToLabel(commandInfo, 512);
			String tag = getTagChooserDialog().selectTag(description,
			                                             commandInfo.convertArguments,
			                                             hasDocType());
			if (tag != null)
			{
				undoDescription = description;
				docPane.convert(tag);
			}
		}
		else
		{
			frame.getToolkit().beep();
		}
	}

	// =========================================================================

	public void selectAll()
	{
		docPane.selectAll();
	}

	// =========================================================================

	public void pasteFileBefore()
	{
		// The label comes from the paste command's menu text without a trailing "..."; where is 0
		// for before, 1 for at and 2 for after the selection.
		undoDescription = commandUndoDescription("edit.pasteBefore");
		doPasteFile(0);
	}

	public void pasteFile()
	{
		undoDescription = commandUndoDescription("edit.paste");
		doPasteFile(1);
	}

	public void pasteFileAfter()
	{
		undoDescription = commandUndoDescription("edit.pasteAfter");
		doPasteFile(2);
	}

	private String commandUndoDescription(String id)
	{
		String message = msg(id);

		// "Paste..." becomes "Paste"; text without the three dots is returned unchanged.
		if (message.endsWith("..."))
		{
			message = message.substring(0, message.length() - 3);
		}

		return message;
	}

	private void doPasteFile(int where)
	{
		String template = pref.openedFileNames[0];
		if (template == null)
		{
			template = getUntitledFileName("xml");
		}

		String fileName = FileChooserUtil.getOpenFile(frame, null, template,
				/* with filters = */ false);
		if (fileName == null)
		{
			// A canceled chooser clears the description so the next edit is not mislabeled.
			undoDescription = null;
			return;
		}

		asyncCommand = new PasteFileCommand(fileName, where);
		asyncCommand.start();
	}

	private class PasteFileCommand extends AsyncCommand
	{
		private String fileName;
		private int where;

		private boolean loadCanceled;
		private String loadError;

		public PasteFileCommand(String fileName, int where)
		{
			this.fileName = fileName;
			this.where = where;
		}

		protected boolean init()
		{
			waitCursor(true, true);

			String shortName = FileChooserUtil.truncateFileName(fileName);
			setMessage(msg("loadingFile", shortName), /* autoErase= */ false);

			return true;
		}

		protected void exec()
		{
			try
			{
				// false means the pane could not paste at the selection, which causes a beep.
				if (!pasteAtSelected(new File(fileName), where))
				{
					frame.getToolkit().beep();
				}
			}
			catch (WorkCanceledException e)
			{
				loadCanceled = true;
			}
			catch (IOException e)
			{
				// A missing file gets its own message; other failures use the exception's message,
				// or its class name when it has none.
				if (e instanceof FileNotFoundException)
				{
					loadError = msg("fileNotFound", e.getMessage());
				}
				else
				{
					loadError = e.getMessage();
				}

				if (loadError == null)
				{
					loadError = e.getClass().getName();
				}
			}
		}

		protected void finish()
		{
			// Clears the paste description after the command, whether it succeeded or not.
			undoDescription = null;

			setMessage("", /* autoErase= */ false);
			waitCursor(false, true);

			if (loadError != null)
			{
				JOptionPane.showMessageDialog(frame,
						msg("cannotLoadFile", fileName, loadError),
						msg("error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (loadCanceled)
			{
				setMessage(msg("loadingFileCanceled"), /* autoErase= */ true);
			}
		}
	}

	private boolean pasteAtSelected(File file, int where)
		throws IOException
	{
		return pasteAtSelected(FileUtil.fileToURL(file), where);
	}

	private boolean pasteAtSelected(URL url, int where)
		throws IOException
	{
		URLConnection connection = url.openConnection();
		connection.connect();

		String contentEncoding = connection.getContentEncoding();
		String javaEncoding = null;
		if (contentEncoding != null)
		{
			javaEncoding = XMLUtil.ianaToJavaEncoding(contentEncoding);
		}
		// The default encoding is used when the connection gives none; it matters only when the
		// file is pasted as plain text.
		if (javaEncoding == null)
		{
			javaEncoding = FileUtil.defaultEncoding();
		}

		InputStream in = connection.getInputStream();
		byte[] bytes = null;

		try
		{
			// All bytes are read first so they can be parsed as XML and, if that fails, decoded
			// again as text.
			bytes = FileUtil.loadBytes(in);
		}
		finally
		{
			in.close();
		}

		Document document = new Document();
		OpenEntity entity = new OpenEntity(new ByteArrayInputStream(bytes),
				url.toExternalForm(), url);
		XPDocumentLoader loader = new XPDocumentLoader();
		// The loader reports progress here, so a cancel click can stop parsing.
		loader.setObserver(this);

		try
		{
			loader.load(entity, document);
		}
		catch (IOException ignored)
		{
			// A file that fails to parse is pasted as text instead of failing the command.
			document = null;
		}

		String content;

		if (document == null)
		{
			// Not well-formed XML: paste it as plain text.
			content = new String(bytes, 0, bytes.length, javaEncoding);
		}
		else
		{
			// A parsed file is pasted as the serialized text of its root element.
			content = SubelementUtil.toString(document.getRootElement());
		}

		return docPane.pasteAtSelected(content, where);
	}

	// =========================================================================

	public void search()
	{
		// The dialog starts from the preference options; a null result means it was canceled.
		SearchTextDialog.Info info = getSearchReplaceInfo(/*replace=*/false,
				/*backward=*/false);
		if (info == null)
		{
			return;
		}

		// Kept so findNext and findPrevious can repeat the search.
		searchInfo = info;
		doFind(info, info.backward);
	}

	private SearchTextDialog.Info getSearchReplaceInfo(boolean replace,
		boolean backward)
	{
		if (searchTextDialog == null)
		{
			searchTextDialog = new SearchTextDialog(frame);
		}

		SearchTextDialog.Info in = new SearchTextDialog.Info();

		if (replace)
		{
			// A non-null replacement puts the dialog in replace mode.
			in.replacement = "";
		}

		in.ignoreCase = pref.ignoreCase;
		in.wholeWord = pref.wholeWord;
		in.regularExpression = pref.regularExpression;
		in.backward = backward;

		return searchTextDialog.getInfo(in);
	}

	public void searchBackward()
	{
		SearchTextDialog.Info info = getSearchReplaceInfo(/*replace=*/false,
				/*backward=*/true);
		if (info == null)
		{
			return;
		}

		searchInfo = info;
		doFind(info, info.backward);
	}

	public void findNext()
	{
		if (checkSearchInfo())
		{
			// Repeats forward whatever direction the original search used.
			doFind(searchInfo, /*backward=*/false);
		}
	}

	private boolean checkSearchInfo()
	{
		if (searchInfo == null)
		{
			frame.getToolkit().beep();
			// Without a prior search there is nothing to repeat.
			setMessage(msg("noSearchedText"), /*autoErase=*/true);
			return false;
		}
		else
		{
			return true;
		}
	}

	public void findPrevious()
	{
		if (checkSearchInfo())
		{
			doFind(searchInfo, /*backward=*/true);
		}
	}

	private void doFind(SearchTextDialog.Info info, boolean backward)
	{
		SearchReplaceText searchReplaceText = createSearchReplaceText(info,
				/*replacement=*/null, backward);
		if (searchReplaceText == null)
		{
			return;
		}

		TextOffset[] span = searchReplaceText.search();
		if (span == null)
		{
			// The message shows at most twenty characters of the searched text.
			setMessage(msg("searchedTextNotFound", shorten(info.searched, 20)),
					/*autoErase=*/true);
			return;
		}
		else
		{
			setMessage("", /*autoErase=*/true);
		}

		// Selecting the match also moves where the next search starts.
		docPane.selectText(span[0], span[1]);
	}

	// "aaaaa" -> "aaa..."
	private static final String shorten(String s, int max)
	{
		if (s.length() > max)
		{
			// A 25-character string with max 20 becomes its first 17 characters followed by "...".
			s = s.substring(0, max - 3) + "...";
		}
		return s;
	}

	private SearchReplaceText createSearchReplaceText(SearchTextDialog.Info info,
		String replacement, boolean backward)
	{
		ElementModel inside;
		TextLocation textLocation;
		TextOffset from;

		Caret caret = docPane.getCaret();
		if (caret == null)
		{
			// Without a caret there is no place to search from, so nothing is searched.
			return null;
		}

		// Replacing with a selected element: search inside that element.
		if (replacement != null && commandInfo.context == 2)
		{
			SubelementModel sub = commandInfo.subelement;

			if (sub.getSubelementType() == 1)
			{
				// Subelement type 1 is used as an element and searched itself; otherwise its
				// parent element is searched.
				inside = (ElementModel) sub;
			}
			else
			{
				inside = sub.getParentElement();
			}

			// A null start searches the whole element.
			from = null;
		}
		else 
		{
			inside = null;

			if (commandInfo.context == 1)
			{
				// With a mark set, the search starts from the end of the range lying in the search
				// direction, so repeating a find moves past the current match.
				if ((backward && !commandInfo.markAfterPoint) ||
				    (!backward && commandInfo.markAfterPoint))
				{
					textLocation = caret.getMark();
				}
				else
				{
					textLocation = caret.getPoint();
				}
			}
			else
			{
				textLocation = caret.getPoint();
			}

			from = new TextOffset();
			from.text = textLocation.getText();
			// With no text at the caret the document has no text to search.
			if (from.text == null)
			{
				frame.getToolkit().beep();
				setMessage(msg("documentContainsNoText"), /*autoErase=*/true);
				return null;
			}

			from.offset = textLocation.getOffset();
		}

		int options;
		// Preference 0, 1 or any other value gives option bit 1, 2 or 4; ignore case adds 8, whole
		// word 0x10 and backward 0x20, so preference 1 with ignore case going backward gives 2 | 8
		// | 0x20 = 42.
		switch (pref.markParagraphs)
		{
		case 0:
			options = 1;
			break;
		case 1:
			options = 2;
			break;
		default:
			options = 4;
			break;
		}
		if (info.ignoreCase)
		{
			options |= 8;
		}
		if (info.wholeWord)
		{
			options |= 0x10;
		}
		if (backward)
		{
			options |= 0x20;
		}

		SearchReplaceText searchReplaceText;

		// Going backward searches from the start up to the caret, and going forward from the caret
		// to the end; the regular expression or the plain text is used as the options say.
		if (backward)
		{
			if (info.regularExpression)
			{
				searchReplaceText = new SearchReplaceText(inside,
						/*from=*/null, /*to=*/from, info.searchedRE,
						replacement, options);
			}
			else
			{
				searchReplaceText = new SearchReplaceText(inside,
						/*from=*/null, /*to=*/from, info.searched,
						replacement, options);
			}
		}
		else
		{
			if (info.regularExpression)
			{
				searchReplaceText = new SearchReplaceText(inside,
						from, /*to=*/null, info.searchedRE,
						replacement, options);
			}
			else
			{
				searchReplaceText = new SearchReplaceText(inside,
						from, /*to=*/null, info.searched,
						replacement, options);
			}
		}
		return searchReplaceText;
	}

	public void searchReplace()
	{
		SearchTextDialog.Info info = getSearchReplaceInfo(/*replace=*/true,
				/*backward=*/false);
		if (info == null)
		{
			return;
		}

		doReplace(info);
	}

	public void searchReplaceBackward()
	{
		SearchTextDialog.Info info = getSearchReplaceInfo(/*replace=*/true,
				/*backward=*/true);
		if (info == null)
		{
			return;
		}

		doReplace(info);
	}

	private void doReplace(SearchTextDialog.Info info)
	{
		searchReplaceText = createSearchReplaceText(info, info.replacement,
				info.backward);
		if (searchReplaceText == null)
		{
			return;
		}

		// The first match is found and selected before the dialog opens; with none, a message is
		// shown and the searcher is dropped.
		if (!searchText())
		{
			setMessage(msg("searchedTextNotFound", shorten(info.searched, 20)),
					/*autoErase=*/true);
			searchReplaceText = null;
			return;
		}

		if (replaceTextDialog == null)
		{
			replaceTextDialog = new ReplaceTextDialog(frame, this);
		}

		// The dialog's buttons send replaceText, skipText and replaceAllText commands to
		// actionPerformed.
		replaceTextDialog.showDialog();

		// Once showDialog returns, the count of replacements made is reported.
		int count = searchReplaceText.getReplacementCount();
		searchReplaceText = null;
		setMessage(msg("replacedText", new Integer(count), shorten(info.searched, 20)),
				/*autoErase=*/true);
	}

	private boolean searchText()
	{
		TextOffset[] span = searchReplaceText.search();
		if (span == null)
		{
			return false;
		}

		docPane.selectText(span[0], span[1]);
		return true;
	}

	private void replaceText()
	{
		// Names the undo entry for this one replacement and is cleared right after.
		undoDescription = msg("searchReplaceText");

		docPane.beginAction(); // for the caret
		TextRange range = searchReplaceText.replace();
		docPane.endAction();

		undoDescription = null;

		// Nothing else found: select the last replacement.
		if (!searchText())
		{
			docPane.selectText(range);
			replaceTextDialog.setVisible(false);
		}
	}

	private void skipText()
	{
		// Moves to the next match without replacing; the dialog closes when there is none.
		if (!searchText())
		{
			replaceTextDialog.setVisible(false);
		}
	}

	private void replaceAllText()
	{
		// Everything is replaced in one action, the last replaced range is selected and the dialog
		// closes.
		undoDescription = msg("searchReplaceAllText");

		docPane.beginAction(); // for the caret
		TextRange[] ranges = searchReplaceText.replaceAll();
		docPane.endAction();

		undoDescription = null;

		docPane.selectText(ranges[ranges.length - 1]);
		replaceTextDialog.setVisible(false);
	}

	// =========================================================================

	public void noStyle()
	{
		// The setStyleN methods are called by the setStyleN menu items built in updateStyleMenu.
		setStyle(-1);
	}

	public void setStyle0()
	{
		setStyle(0);
	}

	public void setStyle1()
	{
		setStyle(1);
	}

	public void setStyle2()
	{
		setStyle(2);
	}

	public void setStyle3()
	{
		setStyle(3);
	}

	public void setStyle4()
	{
		setStyle(4);
	}

	public void setStyle5()
	{
		setStyle(5);
	}

	public void setStyle6()
	{
		setStyle(6);
	}

	public void setStyle7()
	{
		setStyle(7);
	}

	public void setStyle8()
	{
		setStyle(8);
	}

	public void setStyle9()
	{
		setStyle(9);
	}

	private void setStyle(int index)
	{
		// Wait cursor without the spinner; the finally block restores it even if loading throws.
		waitCursor(true, false);
		try
		{
			doSetStyle(index);
		}
		finally
		{
			waitCursor(false, false);
		}
	}

	private void doSetStyle(int index)
	{
		StyleSheet styleSheet = null;

		if (index >= 0)
		{
			StyleSheetInfo info = styleSheets[index];
			// The sheet is loaded again from the document's entry each time it is chosen.
			styleSheet = loadStyleSheet(info.content, info.url, /* print = */ false);

			if (styleSheet == null)
			{
				// Menu items: noStyle, separator, then the style sheets.
				JMenu menu = MenuUtil.getMenu(menus, "style");
				JMenuItem item = menu.getItem(2 + index);
				item.setEnabled(false);
			}
		}

		StyledViewFactory factory = docPane.getStyledViewFactory();
		// setStyleSheet is skipped only when both the old and the new sheet are null.
		if (styleSheet != null || factory.getStyleSheet() != null)
		{
			factory.setStyleSheet(styleSheet);
		}

		// Recorded even when loading failed, and setPrintStyleSheet reads it.
		styleSheetIndex = index;

		boolean hasStyle = styleSheet != null;
		// noStyle is enabled only when a sheet is active.
		MenuUtil.getAction(menus, "style.noStyle").setEnabled(hasStyle);
	}

	private StyleSheet loadStyleSheet(String content, String url, boolean printing)
	{
		StyleSheetLoader loader = new StyleSheetLoader();
		if (printing)
		{
			// For printing, the loader handles print media rules.
			loader.setHandledMedia(StyleSheetLoader.PRINT);
		}

		StyleSheet styleSheet = new StyleSheet();
		String error = null;
		try
		{
			// Inline content is parsed with the URL as its base; otherwise the sheet is read from
			// the URL.
			if (content == null)
			{
				loader.load(new URL(url), /*observer=*/null, styleSheet);
			}
			else
			{
				loader.load(content, new URL(url), /*observer=*/null, styleSheet);
			}
		}
		catch (Exception e)
		{
			// Any failure yields null and an error dialog with the URL and the reason.
			styleSheet = null;
			error = e.getMessage();
			if (error == null)
			{
				error = e.getClass().getName();
			}
		}

		if (styleSheet == null)
		{
			JOptionPane.showMessageDialog(frame,
					msg("cannotLoadFile", url, error),
					msg("error"), JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			StyleSheetLoader.Warning[] warnings = loader.getWarnings();
			if (warnings.length > 0)
			{
				StringBuffer messages = new StringBuffer();
				for (int j = 0; j < warnings.length; ++j)
				{
					StyleSheetLoader.Warning warn = warnings[j];

					String msgId;
					// Warning types 1 and 2 are reported as an unsupported property or property
					// value; any other type as a syntax error.
					switch (warn.type)
					{
					case 1:
						msgId = "styleSheetUnsupportedProperty";
						break;
					case 2:
						msgId = "styleSheetUnsupportedPropertyValue";
						break;
					default:
						msgId = "styleSheetSyntaxError";
						break;
					}

					// Each warning gives the sheet's base name, line, column and detail, followed
					// by a blank line.
					messages.append(msg(msgId, urlBaseName(warn.url.toExternalForm()),
								new Integer(warn.lineNumber),
								new Integer(warn.columnNumber),
								warn.detail));
					messages.append("\n\n");
				}

				// Shown in a read-only wrapped area of 10 rows by 40 columns; warnings do not
				// reject the sheet.
				JTextArea textArea = new JTextArea(messages.toString(), 10, 40);
				textArea.setEditable(false);
				textArea.setLineWrap(true);
				textArea.setWrapStyleWord(true);

				JOptionPane.showMessageDialog(frame,
						new Object[]{msg("styleSheetHasErrors", url),
							new JScrollPane(textArea)},
						msg("warning"), JOptionPane.WARNING_MESSAGE);
				return styleSheet;
			}
		}

		return styleSheet;
	}

	// =========================================================================

	public void editAttributes()
	{
		if (attributesTool == null)
		{
			attributesTool = new AttributesTool(frame);
			// Created on first use and given the current document; setDocument keeps it up to date
			// afterwards.
			attributesTool.setDocument(docPane.getDocument());
		}

		commandInfo.needArguments = 0;
		docPane.getContextCommandInfo(commandInfo);
		// The tool edits the element chosen by the current context, or none.
		attributesTool.setElement(getSelectedElement(commandInfo));

		attributesTool.showTool();
	}

	private static ElementModel getSelectedElement(ContextCommandInfo context)
	{
		ElementModel selectedElement = null;

		// Context 2 gives the selected subelement when its type is 1; context 4 gives the parent
		// of the point's text; other contexts give null.
		switch (context.context)
		{
		case 2:
			if (context.subelement.getSubelementType() == 1)
			{
				selectedElement = (ElementModel) context.subelement;
			}
			break;
		case 4:
			selectedElement = context.pointText.getParentElement();
			break;
		default:
			break;
		}

		return selectedElement;
	}

	// =========================================================================

	public void checkValidity()
	{
		DocumentModel doc = docPane.getDocument();

		// Documents without a DTD cannot be checked, so this only beeps.
		if (doc == null || doc.getDocumentType() == null)
		{
			frame.getToolkit().beep();
			return;
		}

		doCheckValidity(doc);

		// doCheckValidity has created the tool by now, since the document has a DTD; with no
		// diagnostics the document is reported valid, otherwise the tool opens unless it is
		// already visible.
		if (validityDiagnosticsTool.getDiagnostics() == null)
		{
			setMessage(msg("documentIsValid"), /* autoErase= */ true);
		}
		else if (!validityDiagnosticsTool.isVisible())
		{
			validityDiagnosticsTool.showDiagnostics();
		}
	}

	private void doCheckValidity(DocumentModel doc)
	{
		DefaultElemStructEditor structEditor = (DefaultElemStructEditor)
			docPane.getDocumentView().getElementStructureEditor();

		// Without a DTD the checker, repair mode, diagnostics and icon are all reset.
		if (doc == null || doc.getDocumentType() == null)
		{
			docChecker = null;
			structEditor.setLenient(false);
			if (validityDiagnosticsTool != null)
			{
				validityDiagnosticsTool.setDiagnostics(null);
			}
			invalid.setIcon(invalidIcons[0]);
			invalid.setToolTipText("");
			return;
		}

		// The checker is kept until a null or DTD-less call clears it, which setDocument does
		// before attaching a new document.
		if (docChecker == null)
		{
			docChecker = new DocumentChecker(doc);
		}

		ElementCheckerDiagnostic[] diagnostics = docChecker.check();
		int invalidity = 0;

		// Structure diagnostics are severity 3, reasons of 10 or more are severity 1 and other
		// reasons severity 2; the icon shows the highest, so reasons 12 and 3 give severity 2.
		for (int i = 0; i < diagnostics.length; ++i)
		{
			ElementCheckerDiagnostic d = diagnostics[i];

			int severity;

			if (d instanceof ElementStructureChecker.Diagnostic)
			{
				severity = 3;
			}
			else if (d.invalidReason >= 10)
			{
				severity = 1;
			}
			else
			{
				severity = 2;
			}

			if (severity > invalidity)
			{
				invalidity = severity;
			}
		}

		invalid.setIcon(invalidIcons[invalidity]);
		// The tooltip key is "invalidReason." followed by the severity; a valid document has an
		// empty tooltip.
		invalid.setToolTipText((invalidity == 0) ? "" :
				msg("invalidReason." + invalidity));

		if (validityDiagnosticsTool == null)
		{
			validityDiagnosticsTool =
				new ValidityDiagnosticsTool(frame, docPane.getDocumentView());
		}
		validityDiagnosticsTool.setDiagnostics(diagnostics);

		// Structural errors switch the editor to lenient (repair) mode.
		boolean wasLenient = structEditor.isLenient();
		// Leaving repair mode happens once severity drops below 3, with an information dialog.
		if (wasLenient && invalidity < 3)
		{
			structEditor.setLenient(false);
			JOptionPane.showMessageDialog(frame,
					msg("usingNormalMode"),
					msg("info"), JOptionPane.INFORMATION_MESSAGE);
		}
		else if (!wasLenient && invalidity >= 3)
		{
			structEditor.setLenient(true);
			JOptionPane.showMessageDialog(frame,
					msg("usingRepairMode"),
					msg("warning"), JOptionPane.WARNING_MESSAGE);
		}
	}

	// =========================================================================

	public void refreshSelected()
	{
		ElementModel refreshed = docPane.refreshSelected();

		if (refreshed == null)
		{
			// A beep means there was nothing to refresh.
			frame.getToolkit().beep();
		}
		else
		{
			setMessage(msg("refreshed", refreshed.getElementTypeName()),
					/* autoErase= */ true);
		}
	}

	// =========================================================================

	public void options()
	{
		if (optionsDialog == null)
		{
			optionsDialog = new OptionsDialog(frame);
		}

		// Returns null when the dialog is canceled.
		Options newOptions = optionsDialog.getOptions(pref);
		if (newOptions == null)
		{
			return;
		}

		// The font and colour fields are compared before the new options replace the old ones, so
		// the default style is rebuilt only when one of them changed.
		boolean newDefaultStyle =
			newOptions.defaultFontSize != pref.defaultFontSize ||
			newOptions.defaultFontIsSerif != pref.defaultFontIsSerif ||
			!newOptions.defaultBackground.equals(pref.defaultBackground) ||
			!newOptions.defaultForeground.equals(pref.defaultForeground) ||
			!newOptions.serifFontFamily.equals(pref.serifFontFamily) ||
			!newOptions.sansSerifFontFamily.equals(pref.sansSerifFontFamily) ||
			!newOptions.monospaceFontFamily.equals(pref.monospaceFontFamily);

		pref.setOptions(newOptions);

		// Slot 0 holds the XMLFormat, which gets the new content-guessing and indentation
		// settings.
		XMLFormat xmlFormat = (XMLFormat) structuredFormats[0];
		xmlFormat.setGuessingElementContent(pref.guessElementContent);
		xmlFormat.setIndentation(pref.indentIfDocType,
		                         pref.indentIfNoDocType,
		                         pref.indentation,
		                         pref.maxLineLength);

		undoManager.setUndoMaxCount(pref.maxUndo);

		if (newDefaultStyle)
		{
			setDefaultStyle(pref);
			applyDefaultStyle();
		}
	}

	private void setDefaultStyle(Options options)
	{
		Style defaultStyle = new Style();

		// A 5-pixel padding on every side; the font is plain, serif or sans-serif family as
		// chosen, at the chosen size.
		defaultStyle.paddingLeft = 5;
		defaultStyle.paddingBottom = 5;
		defaultStyle.paddingRight = 5;
		defaultStyle.paddingTop = 5;

		StyledViewFactory styledViewFactory = docPane.getStyledViewFactory();
		// The factory also gets the three generic font families that style sheets can refer to.
		styledViewFactory.setSerifFontFamily(options.serifFontFamily);
		styledViewFactory.setSansSerifFontFamily(options.sansSerifFontFamily);
		styledViewFactory.setMonospaceFontFamily(options.monospaceFontFamily);

		defaultStyle.font = new Font((options.defaultFontIsSerif) ?
		                             options.serifFontFamily :
		                             options.sansSerifFontFamily,
		                             Font.PLAIN,
		                             options.defaultFontSize);
		defaultStyle.backgroundColor = options.defaultBackground;
		defaultStyle.color = options.defaultForeground;

		styledViewFactory.setDefaultStyle(defaultStyle);
	}

	private void applyDefaultStyle()
	{
		StyledViewFactory styledViewFactory = docPane.getStyledViewFactory();

		StyleSheet styleSheet = styledViewFactory.getStyleSheet();
		// The current sheet is set again so the views are restyled with the new default style;
		// with no sheet active nothing happens.
		if (styleSheet != null)
		{
			waitCursor(true, false);
			try
			{
				styledViewFactory.setStyleSheet(styleSheet);
			}
			finally
			{
				waitCursor(false, false);
			}
		}
	}

	// =========================================================================

	public void structuredFormats()
	{
		if (structuredFormatsDialog == null)
		{
			structuredFormatsDialog = new StructuredFormatsDialog(frame);
		}

		// The dialog works on this application's list of formats.
		structuredFormatsDialog.edit(this);
	}

	// Returns all registered formats except the XML one.
	public StructuredFormat[] getStructuredFormats()
	{
		// A copy of slots 1 onward; with only XML registered the result is empty.
		StructuredFormat[] formats = new StructuredFormat[structuredFormats.length - 1];
		System.arraycopy(structuredFormats, 1, formats, 0, formats.length);
		return formats;
	}

	public StructuredFormat addStructuredFormat(String className)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		int index = indexOfStructuredFormat(className);
		if (index >= 0)
		{
			// Already registered.
			return structuredFormats[index];
		}

		// The class needs an accessible no-argument constructor, and the created object must be a
		// StructuredFormat.
		StructuredFormat format = (StructuredFormat)
			Class.forName(className).newInstance();
		addStructuredFormat(format);

		return format;
	}

	private int indexOfStructuredFormat(String className)
	{
		for (int i = 0; i < structuredFormats.length; ++i)
		{
			// Exact class-name match; the first match wins.
			if (structuredFormats[i].getClass().getName().equals(className))
			{
				return i;
			}
		}

		return -1;
	}

	private void addStructuredFormat(StructuredFormat format)
	{
		// The format reports progress to workInProgress, so its loads can be canceled.
		format.setWorkInProgressObserver(this);

		int registered = structuredFormats.length;
		StructuredFormat[] formats = new StructuredFormat[registered + 1];

		// The array grows by one and the new format is appended, so the find methods try it before
		// every earlier format.
		System.arraycopy(structuredFormats, 0, formats, 0, registered);
		formats[registered] = format;

		structuredFormats = formats;
	}

	public StructuredFormat removeStructuredFormat(String className)
	{
		int index = indexOfStructuredFormat(className);
		// Never remove the XML format.
		if (index <= 0)
		{
			return null;
		}

		StructuredFormat removed = structuredFormats[index];

		// Removing index 2 from [XML, A, B, C] copies slots 0 to 1, then the one-slot tail C into
		// slot 2, giving [XML, A, C].
		StructuredFormat[] formats = new StructuredFormat[structuredFormats.length - 1];
		if (index > 0)
		{
			System.arraycopy(structuredFormats, 0, formats, 0, index);
		}
		int first = index + 1;
		int tail = structuredFormats.length - first;
		if (tail > 0)
		{
			System.arraycopy(structuredFormats, first, formats, index, tail);
		}

		structuredFormats = formats;

		return removed;
	}

	// =========================================================================

	// From DocumentListener interface.
	public void textChanged(TextEvent event, int listenerIndex)
	{
		// Only the first change after a save or load updates the title; the other change events do
		// the same.
		if (!needSave)
		{
			needSave = true;
			updateTitle();
		}
	}

	// From DocumentListener interface.
	public void elementAttributeChanged(ElementAttributeEvent event,
		int listenerIndex)
	{
		if (!needSave)
		{
			needSave = true;
			updateTitle();
		}
	}

	// From DocumentListener interface.
	public void elementStructureChanged(ElementStructureEvent event,
		int listenerIndex)
	{
		if (!needSave)
		{
			needSave = true;
			updateTitle();
		}
	}

	// From DocumentListener interface.
	public void batchEditingStarted(BatchEditingEvent event, int listenerIndex)
	{
	}

	// From DocumentListener interface.
	public void batchEditingCompleted(BatchEditingEvent event, int listenerIndex)
	{
	}

	// From DocumentListener interface.
	public void documentEventHappened(DocumentEvent event, int listenerIndex)
	{
	}

	// =========================================================================

	// From ContextChangeListener interface.
	public void contextChanged(ContextChangeEvent event)
	{
		// No argument lists are requested, only the allowed commands and the context.
		commandInfo.needArguments = 0;
		docPane.getContextCommandInfo(commandInfo);

		// Each edit action and its toolbar button is enabled when its bit is set in the context's
		// commands.
		for (int i = 0; i < editMenuItemNames.length; ++i)
		{
			int command = editMenuItemCommands[i];
			Action action = MenuUtil.getAction(menus, editMenuItemNames[i]);
			action.setEnabled((commandInfo.commands & command) != 0);
		}

		if (commandInfo.clipboardTag == null)
		{
			clipboardTag.setText("");
		}
		else
		{
			clipboardTag.setText(commandInfo.clipboardTag);
		}

		SubelementModel sub = null;

		// The path bar shows the subelement matching the context: with a range, the point's text
		// or the mark's text depending on markAfterPoint; the selected subelement; the point's
		// text; or the parent of the point's text.
		switch (commandInfo.context)
		{
		case 1:
			if (commandInfo.markAfterPoint)
			{
				sub = commandInfo.pointText;
			}
			else
			{
				sub = commandInfo.markText;
			}
			break;
		case 2:
			sub = commandInfo.subelement;
			break;
		case 3:
			sub = commandInfo.pointText;
			break;
		case 4:
			sub = commandInfo.pointText.getParentElement();
			break;
		default:
			sub = null;
			break;
		}

		subelementPath.setSubelement(sub);

		// The attributes tool follows the selection only while it is visible.
		if (attributesTool != null && attributesTool.isVisible())
		{
			attributesTool.setElement(getSelectedElement(commandInfo));
		}
	}

	// =========================================================================

	// From ItemListener interface.
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// Only selections are acted on; the item is the subelement chosen in the path bar.
			docPane.selectSubelement((SubelementModel) e.getItem());
		}
	}

	// =========================================================================

	// From UndoManagerListener interface.
	public void undoManagerChange(UndoManagerEvent e)
	{
		String itemLabel;
		String description;
		UndoManager.Action action;

		// The Undo label comes from, in order, an undoDescription set by the current command (also
		// stored in the action), the action's stored description, a typing or attribute-change
		// label for a single text or attribute event, or the generic label.
		action = undoManager.getTopUndoAction();
		if (action == null)
		{
			itemLabel = undoHelper.undoMessage;
		}
		else
		{
			if (undoDescription == null)
			{
				description = action.getDescription();
			}
			else
			{
				action.setDescription(undoDescription);
				description = undoDescription;
			}

			if (description == null)
			{
				DocumentEvent[] actionEvents = action.getDocumentEvents();

				if (actionEvents.length == 1)
				{
					DocumentEvent actionEvent = actionEvents[0];

					if (actionEvent instanceof TextEvent)
					{
						action.setDescription(undoHelper.undoTypingDescription);
						itemLabel = undoHelper.undoTypingMessage;
					}
					else if (actionEvent instanceof ElementAttributeEvent)
					{
						action.setDescription(undoHelper.undoAttributeChangeDescription);
						itemLabel = undoHelper.undoAttributeChangeMessage;
					}
					else
					{
						itemLabel = undoHelper.undoMessage;
					}
				}
				else
				{
					itemLabel = undoHelper.undoMessage;
				}
			}
			else
			{
				itemLabel = undoHelper.formatUndoMessage(description);
			}
		}

		undoHelper.undoAction.setEnabled(action != null);
		undoHelper.undoMenuItem.setText(itemLabel);

		// Cleared after use so a later edit without its own description is not mislabeled.
		undoDescription = null;

		action = undoManager.getTopRedoAction();
		// The Redo label uses the stored description, or the generic label when there is none.
		if (action != null && (description = action.getDescription()) != null)
		{
			itemLabel = undoHelper.formatRedoMessage(description);
		}
		else
		{
			itemLabel = undoHelper.redoMessage;
		}

		undoHelper.redoAction.setEnabled(action != null);
		undoHelper.redoMenuItem.setText(itemLabel);
	}

	// =========================================================================

	// From ActionListener interface.
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// Starts true so the replace dialog's commands never cause a beep.
		boolean done = true;

		if (command.equals("insertTextAfter"))
		{
			undoDescription = commandUndoDescription("edit.insertAfter");
			// insertAtSelected returns false when nothing was inserted, which causes a beep below.
			done = docPane.insertAtSelected(/*text=*/true, /*before=*/false);
		}
		else if (command.equals("insertTextBefore"))
		{
			undoDescription = commandUndoDescription("edit.insertBefore");
			done = docPane.insertAtSelected(/*text=*/true, /*before=*/true);
		}
		else if (command.equals("insertLikeSelectedAfter"))
		{
			undoDescription = commandUndoDescription("edit.insertAfter");
			done = docPane.insertAtSelected(/*text=*/false, /*before=*/false);
		}
		else if (command.equals("insertLikeSelectedBefore"))
		{
			undoDescription = commandUndoDescription("edit.insertBefore");
			done = docPane.insertAtSelected(/*text=*/false, /*before=*/true);
		}
		else if (command.equals("splitSelected"))
		{
			undoDescription = commandUndoDescription("edit.split");
			done = docPane.splitSelected();
		}
		else if (command.equals("replaceText"))
		{
			replaceText();
		}
		else if (command.equals("skipText"))
		{
			skipText();
		}
		else if (command.equals("replaceAllText"))
		{
			replaceAllText();
		}

		// Cleared after every command so the next edit is not labeled with this one.
		undoDescription = null;

		if (!done)
		{
			frame.getToolkit().beep();
		}
	}

	// =========================================================================

	private void updateTitle()
	{
		StringBuffer title = new StringBuffer();

		if (docFileName == null)
		{
			title.append("ObdeLio XML Editor");
		}
		else
		{
			// The modified mark is shown only when a file name is set and the document needs
			// saving.
			title.append(docFileName);
			if (needSave)
			{
				title.append(" (");
				title.append(msg("modified"));
				title.append(')');
			}
		}

		frame.setTitle(title.toString());
	}

	private void updateFileMenu()
	{
		JMenu menu = MenuUtil.getMenu(menus, "file");

		// Remove the recently opened files which follow the fixed items.
		for (int i = (menu.getItemCount() - 1); i >= 12; --i)
		{
			menu.remove(i);
		}

		// The separator and entries appear only when the history is not empty, and the list stops
		// at the first null slot.
		if (pref.openedFileNames[0] != null)
		{
			menu.addSeparator();

			for (int i = 0; i < pref.openedFileNames.length; ++i)
			{
				String fileName = pref.openedFileNames[i];
				if (fileName == null)
				{
					break;
				}

				// The action name reopenN calls the reopen method for history slot N; the text is
				// the shortened file name.
				JMenuItem item = menu.add(new AppAction(this,
				                                        "reopen" + i));
				item.setText(FileChooserUtil.truncateFileName(fileName));
 			}
		}
	}

	private void enableMenus()
	{
		DocumentModel doc = docPane.getDocument();
		boolean docLoaded = doc != null;
		boolean hasDocType = docLoaded && doc.getDocumentType() != null;

		MenuUtil.getAction(menus, "file.close").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "file.save").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "file.saveAs").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "file.print").setEnabled(docLoaded);

		// Clearing the description and calling undoManagerChange with null relabels Undo and Redo
		// for the current undo state.
		undoDescription = null;
		undoManagerChange(null);

		// edit menu enabled in contextChanged()
		MenuUtil.getAction(menus, "edit.selectAll").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "edit.insertFile.pasteFileBefore").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "edit.insertFile.pasteFile").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "edit.insertFile.pasteFileAfter").setEnabled(docLoaded);

		MenuUtil.getAction(menus, "search.search").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "search.searchBackward").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "search.findNext").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "search.findPrevious").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "search.searchReplace").setEnabled(docLoaded);
		MenuUtil.getAction(menus, "search.searchReplaceBackward").setEnabled(docLoaded);

		// Validity checking needs a document with a DTD; the other items need only a loaded
		// document.
		MenuUtil.getAction(menus, "tools.checkValidity").setEnabled(hasDocType);
		MenuUtil.getAction(menus, "tools.refreshSelected").setEnabled(docLoaded);
	}

	// =========================================================================

	private void setNeedSave()
	{
		if (!needSave)
		{
			needSave = true;
			updateTitle();
		}
	}

	private boolean checkNeedSave()
	{
		if (needSave)
		{
			// The prompt appears only when there are unsaved changes.
			int option = JOptionPane.showConfirmDialog(frame,
					msg("saveDocument.message", docFileName),
					msg("saveDocument.title"),
					JOptionPane.YES_NO_CANCEL_OPTION);

			switch (option)
			{
			// YES saves and waits for the save's worker, so the caller goes on only with the file
			// written. A failed or canceled save, like Cancel or closing the dialog, returns false.
			case JOptionPane.YES_OPTION:
				// Cleared so the check below sees only a command started by save; if save goes to
				// Save As and the chooser is canceled, no SaveCommand exists and false is
				// returned.
				asyncCommand = null;
				save();
				if (!(asyncCommand instanceof SaveCommand) || !((SaveCommand) asyncCommand).saved())
				{
					return false;
				}
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return false;
			}
		}

		return true;
	}

	// =========================================================================

	private void waitCursor(boolean on, boolean spinning)
	{
		Component glassPane = frame.getGlassPane();

		// Only the change from hidden to visible and back does anything, so calls while the pane
		// is already shown do not restart it; the cancel flag is reset at both changes so a click
		// from one command cannot cancel the next.
		if (on && !glassPane.isVisible())
		{
			cancelAsyncCommand = false;
			glassPane.setVisible(true);

			// The spinner starts only when requested and not already running: every 250 ms from
			// the start it shows icons 1, 2, 3, 4, then 1 again, never the idle icon 0.
			if (spinning && progressTimer == null)
			{
				progressIcon = 1;

				progressTimer = new Timer(250,
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							progress.setIcon(progressIcons[progressIcon]);

							++progressIcon;
							if (progressIcon == progressIcons.length)
							{
								progressIcon = 1;
							}
						}
					});
				progressTimer.setInitialDelay(0);
				progressTimer.setRepeats(true);
				progressTimer.setCoalesce(false);
				progressTimer.start();
			}
		}
		else if (!on && glassPane.isVisible())
		{
			cancelAsyncCommand = false;
			glassPane.setVisible(false);

			if (progressTimer != null)
			{
				progressTimer.stop();
				progressTimer = null;
				// The idle icon returns when the timer stops.
				progress.setIcon(progressIcons[0]);
			}
		}
	}

	private void syncSetMessage(String text)
	{
		setMessage(text, /* autoErase= */ false);
		// Paints at once so the text shows before the event thread goes on to slow work; the 1000
		// by 1000 area covers the whole label.
		message.paintImmediately(0, 0, 1000, 1000);
	}

	private void asyncSetMessage(final String text)
	{
		// Lets worker threads such as the printing progress callback set the message on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setMessage(text, /* autoErase= */ false);
				}
			});
	}

	private void setMessage(String text, boolean autoErase)
	{
		if (messageTimeout != null)
		{
			messageTimeout.stop();
			messageTimeout = null;
		}

		message.setText(text);
		// Empty text only clears the label, with no timer.
		if (text.length() == 0)
		{
			return;
		}

		if (autoErase)
		{
			// Auto-erase messages vanish after ten seconds unless another message replaces them
			// first.
			messageTimeout = new Timer(10000,
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						message.setText("");
					}
				});
			messageTimeout.setRepeats(false);
			messageTimeout.start();
		}
	}

	// =========================================================================

	public boolean workInProgress(Object worker, boolean working)
	{
		// Called by formats and loaders while they work; yield gives other threads a turn.
		Thread.yield();

		// Returns false, which stops the work, only while working with the cancel flag set.
		if (working && cancelAsyncCommand)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	// =========================================================================

	private TagChooserDialog getTagChooserDialog()
	{
		if (tagChooserDialog == null)
		{
			// Created on first use; for a document without a DTD its history is seeded with the
			// element names already in use.
			tagChooserDialog = new TagChooserDialog(frame);
			DocumentModel doc = docPane.getDocument();

			if (doc != null && doc.getDocumentType() == null)
			{
				tagChooserDialog.setTagHistory(DocumentUtil.getAllElementTypeNames(doc));
			}
		}

		return tagChooserDialog;
	}

	// =========================================================================

	private void addActions(JMenuBar bar)
	{
		// Each AppAction name must be a public no-argument App method, which it calls when chosen;
		// the File menu's twelve entries are the fixed items updateFileMenu keeps.
		MenuUtil.MenuSpec[] menuSpecs = new MenuUtil.MenuSpec[] {
			new MenuUtil.MenuSpec("file", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "newFromTemplate"), KeyEvent.VK_N),
				new MenuUtil.MenuItemSpec(new AppAction(this, "openAsTemplate")),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "open"), KeyEvent.VK_O),
				new MenuUtil.MenuItemSpec(new AppAction(this, "save"), KeyEvent.VK_S),
				new MenuUtil.MenuItemSpec(new AppAction(this, "saveAs")),
				new MenuUtil.MenuItemSpec(new AppAction(this, "close")),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "pageSetup"), KeyEvent.VK_P, 3),
				new MenuUtil.MenuItemSpec(new AppAction(this, "print"), KeyEvent.VK_P),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "quit"), KeyEvent.VK_Q)
			}),
			new MenuUtil.MenuSpec("edit", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "undo"), KeyEvent.VK_Z),
				new MenuUtil.MenuItemSpec(new AppAction(this, "redo"), KeyEvent.VK_Y),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "cut"), KeyEvent.VK_X),
				new MenuUtil.MenuItemSpec(new AppAction(this, "copy"), KeyEvent.VK_C),
				new MenuUtil.MenuItemSpec(new AppAction(this, "pasteBefore"), KeyEvent.VK_U),
				new MenuUtil.MenuItemSpec(new AppAction(this, "paste"), KeyEvent.VK_V),
				new MenuUtil.MenuItemSpec(new AppAction(this, "pasteAfter"), KeyEvent.VK_W),
				new MenuUtil.MenuItemSpec(new AppAction(this, "delete"), KeyEvent.VK_K),
				new MenuUtil.MenuItemSpec(new AppAction(this, "replace"), KeyEvent.VK_R),
				new MenuUtil.MenuItemSpec(new AppAction(this, "insertBefore"), KeyEvent.VK_H),
				new MenuUtil.MenuItemSpec(new AppAction(this, "insert"), KeyEvent.VK_I),
				new MenuUtil.MenuItemSpec(new AppAction(this, "insertAfter"), KeyEvent.VK_J),
				new MenuUtil.MenuItemSpec(new AppAction(this, "split"), KeyEvent.VK_ENTER),
				new MenuUtil.MenuItemSpec(new AppAction(this, "join"), KeyEvent.VK_BACK_SPACE),
				new MenuUtil.MenuItemSpec(new AppAction(this, "convert"), KeyEvent.VK_T),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "selectAll"), KeyEvent.VK_A),
				new MenuUtil.MenuSpec("insertFile", new MenuUtil.MenuItemSpec[] {
					new MenuUtil.MenuItemSpec(new AppAction(this, "pasteFileBefore")),
					new MenuUtil.MenuItemSpec(new AppAction(this, "pasteFile")),
					new MenuUtil.MenuItemSpec(new AppAction(this, "pasteFileAfter")) })
			}),
			new MenuUtil.MenuSpec("search", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "search"), KeyEvent.VK_F),
				new MenuUtil.MenuItemSpec(new AppAction(this, "searchBackward"), KeyEvent.VK_F, 3),
				new MenuUtil.MenuItemSpec(new AppAction(this, "findNext"), KeyEvent.VK_G),
				new MenuUtil.MenuItemSpec(new AppAction(this, "findPrevious"), KeyEvent.VK_G, 3),
				new MenuUtil.MenuItemSpec(new AppAction(this, "searchReplace"), KeyEvent.VK_M),
				new MenuUtil.MenuItemSpec(new AppAction(this, "searchReplaceBackward"), KeyEvent.VK_M, 3)
			}),
			new MenuUtil.MenuSpec("style", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "noStyle"))
			}),
			new MenuUtil.MenuSpec("tools", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "editAttributes"), KeyEvent.VK_E),
				new MenuUtil.MenuItemSpec(new AppAction(this, "checkValidity")),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "refreshSelected"), KeyEvent.VK_L)
			}),
			new MenuUtil.MenuSpec("options", new MenuUtil.MenuItemSpec[] {
				new MenuUtil.MenuItemSpec(new AppAction(this, "options")),
				new MenuUtil.MenuItemSpec(),
				new MenuUtil.MenuItemSpec(new AppAction(this, "structuredFormats"))
			})
		};

		menus = MenuUtil.addMenus(bar, menuSpecs, resourceBundle);

		// Opening the Edit menu calls menuSelected, which relabels the items for the current
		// context.
		JMenu editMenu = MenuUtil.getMenu(menus, "edit");
		editMenu.addMenuListener(this);
	}

	// =========================================================================

	// From MenuListener interface.
	public void menuSelected(MenuEvent e)
	{
		for (int i = 0; i < editMenuItemNames.length; ++i)
		{
			JMenuItem item = MenuUtil.getMenuItem(menus, editMenuItemNames[i]);
			int command = editMenuItemCommands[i];
			// Labels come from the context of the last contextChanged; commands that open a tag
			// dialog get "..." added.
			String label = commandInfoToLabel(commandInfo, command);

			switch (command)
			{
			case 64:
			case 128:
			case 256:
			case 512:
			case 2048:
				// These commands open a dialog.
				label += "...";
				break;
			default:
				break;
			}

			item.setText(label);
		}

		for (int i = 0; i < insertFileMenuItemNames.length; ++i)
		{
			JMenuItem item = MenuUtil.getMenuItem(menus, insertFileMenuItemNames[i]);
			int command = insertFileMenuItemCommands[i];
			// The insert-file items reuse the paste labels for their position and add "..."
			// because they open a file chooser.
			String label = commandInfoToLabel(commandInfo, command);

			// These commands open a file chooser.
			label += "...";
			item.setText(label);
		}
	}

	// From MenuListener interface.
	public void menuDeselected(MenuEvent e)
	{
	}

	// From MenuListener interface.
	public void menuCanceled(MenuEvent e)
	{
	}

	private String commandInfoToLabel(ContextCommandInfo commandInfo,
		int command)
	{
		String label = null;
		String arg0, arg1;

		// Context 1 uses the ".sel" labels; context 2 names the subelement as "#PCDATA" with an
		// empty second argument for type 0, otherwise as "<name>" with the localized element word;
		// context 4 names the parent of the point's text but uses the ".point" labels for paste
		// and insert; any other context uses the ".point" labels.
		switch (commandInfo.context)
		{
		case 1:
			switch (command)
			{
			case 1:
				label = msg("edit.delete.sel");
				break;
			case 2:
				label = msg("edit.copy.sel");
				break;
			case 4:
				label = msg("edit.cut.sel");
				break;
			case 8:
				label = msg("edit.paste.sel");
				break;
			case 16:
				label = msg("edit.pasteBefore.sel");
				break;
			case 32:
				label = msg("edit.pasteAfter.sel");
				break;
			case 64:
				label = msg("edit.insert.sel");
				break;
			case 128:
				label = msg("edit.insertBefore.sel");
				break;
			case 256:
				label = msg("edit.insertAfter.sel");
				break;
			case 512:
				label = msg("edit.convert.sel");
				break;
			case 1024:
				label = msg("edit.split.sel");
				break;
			case 2048:
				label = msg("edit.replace.sel");
				break;
			case 4096:
				label = msg("edit.join.sel");
				break;
			default:
				break;
			}
			break;

		case 2:
			if (commandInfo.subelement.getSubelementType() == 0)
			{
				arg0 = "#PCDATA";
				arg1 = "";
			}
			else
			{
				arg0 = "<" + ((ElementModel)commandInfo.subelement).
					getElementTypeName() + ">";
				arg1 = msg("edit.element");
			}

			switch (command)
			{
			case 1:
				label = msg("edit.delete.sub", arg0, arg1);
				break;
			case 2:
				label = msg("edit.copy.sub", arg0, arg1);
				break;
			case 4:
				label = msg("edit.cut.sub", arg0, arg1);
				break;
			case 8:
				label = msg("edit.paste.sub", arg0, arg1);
				break;
			case 16:
				label = msg("edit.pasteBefore.sub", arg0, arg1);
				break;
			case 32:
				label = msg("edit.pasteAfter.sub", arg0, arg1);
				break;
			case 64:
				label = msg("edit.insert.sub", arg0, arg1);
				break;
			case 128:
				label = msg("edit.insertBefore.sub", arg0, arg1);
				break;
			case 256:
				label = msg("edit.insertAfter.sub", arg0, arg1);
				break;
			case 512:
				label = msg("edit.convert.sub", arg0, arg1);
				break;
			case 1024:
				label = msg("edit.split.sub", arg0, arg1);
				break;
			case 2048:
				label = msg("edit.replace.sub", arg0, arg1);
				break;
			case 4096:
				label = msg("edit.join.sub", arg0, arg1);
				break;
			default:
				break;
			}
			break;

		case 4:
			{
				arg0 = "<" + commandInfo.pointText.getParentElement().
					getElementTypeName() + ">";
				arg1 = msg("edit.element");

				switch (command)
				{
				case 1:
					label = msg("edit.delete.sub", arg0, arg1);
					break;
				case 2:
					label = msg("edit.copy.sub", arg0, arg1);
					break;
				case 4:
					label = msg("edit.cut.sub", arg0, arg1);
					break;
				case 8:
					label = msg("edit.paste.point");
					break;
				case 16:
					label = msg("edit.pasteBefore.sub", arg0, arg1);
					break;
				case 32:
					label = msg("edit.pasteAfter.sub", arg0, arg1);
					break;
				case 64:
					label = msg("edit.insert.point");
					break;
				case 128:
					label = msg("edit.insertBefore.sub", arg0, arg1);
					break;
				case 256:
					label = msg("edit.insertAfter.sub", arg0, arg1);
					break;
				case 512:
					label = msg("edit.convert.sub", arg0, arg1);
					break;
				case 1024:
					label = msg("edit.split.sub", arg0, arg1);
					break;
				case 2048:
					label = msg("edit.replace.sub", arg0, arg1);
					break;
				case 4096:
					label = msg("edit.join.sub", arg0, arg1);
					break;
				default:
					break;
				}
			}
			break;

		default:
			switch (command)
			{
			case 1:
				label = msg("edit.delete.point");
				break;
			case 2:
				label = msg("edit.copy.point");
				break;
			case 4:
				label = msg("edit.cut.point");
				break;
			case 8:
				label = msg("edit.paste.point");
				break;
			case 16:
				label = msg("edit.pasteBefore.point");
				break;
			case 32:
				label = msg("edit.pasteAfter.point");
				break;
			case 64:
				label = msg("edit.insert.point");
				break;
			case 128:
				label = msg("edit.insertBefore.point");
				break;
			case 256:
				label = msg("edit.insertAfter.point");
				break;
			case 512:
				label = msg("edit.convert.point");
				break;
			case 1024:
				label = msg("edit.split.point");
				break;
			case 2048:
				label = msg("edit.replace.point");
				break;
			case 4096:
				label = msg("edit.join.point");
				break;
			default:
				break;
			}
			break;
		}

		// null for a command bit that matches no case; in context 2 with element "para", bit 4
		// gives the "edit.cut.sub" text formatted with "<para>".
		return label;
	}

	/**
	 * Parallel to editMenuItemCommands and editMenuItemIconNames: entries at the same index give
	 * an action's name, command bit and icon, and this order is the toolbar order.
	 */
	private static final String[] editMenuItemNames = {
		"edit.cut",
		"edit.copy",
		"edit.pasteBefore",
		"edit.paste",
		"edit.pasteAfter",
		"edit.delete",
		"edit.replace",
		"edit.insertBefore",
		"edit.insert",
		"edit.insertAfter",
		"edit.split",
		"edit.join",
		"edit.convert"
	};

	private static final int[] editMenuItemCommands = {
		4,
		2,
		16,
		8,
		32,
		1,
		2048,
		128,
		64,
		256,
		1024,
		4096,
		512
	};

	private static final String[] editMenuItemIconNames = {
		"cut.gif",
		"copy.gif",
		"pastebefore.gif",
		"paste.gif",
		"pasteafter.gif",
		"delete.gif",
		"replace.gif",
		"insbefore.gif",
		"insert.gif",
		"insafter.gif",
		"split.gif",
		"join.gif",
		"convert.gif"
	};

	/**
	 * Paired by index with the paste bits 16, 8 and 32, used only to label the insert-file items.
	 */
	private static final String[] insertFileMenuItemNames = {
		"edit.insertFile.pasteFileBefore",
		"edit.insertFile.pasteFile",
		"edit.insertFile.pasteFileAfter"
	};

	private static final int[] insertFileMenuItemCommands = {
		16,
		8,
		32
	};

	// =========================================================================

	// Invokes the no-argument method of App having the name of this action.
	private static class AppAction extends AbstractAction
	{
		private final App app;
		public AppAction(App app, String name)
		{
			super(name);
			this.app = app;
		}

		public void actionPerformed(ActionEvent e)
		{
			// The name given to the constructor, stored as Action.NAME, is also the method called.
			String command = (String) getValue(Action.NAME);

			try
			{
				// getMethod finds only public methods; a missing method or an exception thrown by
				// the method is logged to stderr.
				App.class.getMethod(command, noParamTypes).invoke(app, noArgs);
			}
			catch (Exception ex)
			{
				Throwable target;

				if (ex instanceof InvocationTargetException)
				{
					// Exceptions thrown inside the called method arrive wrapped, so the real cause
					// is reported.
					target = ((InvocationTargetException) ex).getTargetException();
				}
				else
				{
					target = ex;
				}

				String message = target.getMessage();
				if (message == null)
				{
					message = target.toString();
				}
				else
				{
					message = target.toString() + ": " + message;
				}

				System.err.println(msg("internalError", message));
				target.printStackTrace();
			}
		}
	}

	/**
	 * Shared empty arrays for looking up and calling no-argument methods.
	 */
	private static final Class[] noParamTypes = new Class[0];
	private static final Object[] noArgs = new Object[0];

	// =========================================================================

	private static ResourceBundle resourceBundle = null;

	static
	{
		// The default locale is set from user.language with no country before the bundle is
		// loaded, so the bundle matches that language.
		String language = System.getProperty("user.language");
		if (language != null)
		{
			Locale.setDefault(new Locale(language, ""));
		}

		try
		{
			// A missing bundle leaves resourceBundle null, and every msg call then returns its id.
			resourceBundle = ResourceBundle.getBundle("com.obdelio.xmleditapp.AppRes");
		}
		catch (MissingResourceException ignored)
		{
		}
	}

	// Retrieves a localized text.
	public static String msg(String id)
	{
		String message = null;
		try
		{
			// A null bundle or a missing key throws, and the id itself is returned instead.
			message = resourceBundle.getString(id);
			return message;
		}
		catch (Exception e)
		{
			return id;
		}
	}

	// Retrieves a localized message.
	public static String msg(String id, Object arg0)
	{
		String message = null;
		try
		{
			// A missing key returns the bare id without its arguments; otherwise the arguments
			// fill {0} onward in the pattern.
			message = resourceBundle.getString(id);
		}
		catch (Exception e)
		{
			return id;
		}

		return MessageFormat.format(message, arg0);
	}

	// Retrieves a localized message.
	public static String msg(String id, Object arg0, Object arg1)
	{
		String message = null;
		try
		{
			message = resourceBundle.getString(id);
		}
		catch (Exception e)
		{
			return id;
		}

		return MessageFormat.format(message, arg0, arg1);
	}

	// Retrieves a localized message.
	public static String msg(String id, Object arg0, Object arg1, Object arg2)
	{
		String message = null;
		try
		{
			message = resourceBundle.getString(id);
		}
		catch (Exception e)
		{
			return id;
		}

		return MessageFormat.format(message, arg0, arg1, arg2);
	}

	// Retrieves a localized message.
	public static String msg(String id, Object arg0, Object arg1, Object arg2, Object arg3)
	{
		String message = null;
		try
		{
			message = resourceBundle.getString(id);
		}
		catch (Exception e)
		{
			return id;
		}

		return MessageFormat.format(message, arg0, arg1, arg2, arg3);
	}

	// Retrieves a localized message.
	public static String msg(String id, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		String message = null;
		try
		{
			message = resourceBundle.getString(id);
		}
		catch (Exception e)
		{
			return id;
		}

		return MessageFormat.format(message, arg0, arg1, arg2, arg3, arg4);
	}
}
