package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * AutoCompletion suggests words taken from a list of possible choices as the
 * user types a text value in a textfield. The popup (lightweight) window which
 * displays these suggestions must not receive the focus.
 */
public class AutoCompletion 
    implements FocusListener, ComponentListener, HierarchyBoundsListener, 
	       DocumentListener, KeyListener, ActionListener, Runnable
{
    /**
     * Items answering false stay visible in the list but are never copied into the entry.
     */
    public static interface PossibleChoice 
    {
	public boolean isPossibleChoice();
    }

    // Returns o.toString() if o is not null and either is not a
    // PossibleChoice or ((PossibleChoice) o).isPossibleChoice().
    // Otherwise returns null.
    public final static String toString(Object o) 
    {
	if (o == null) {
	    return null;
	}

	if (!(o instanceof PossibleChoice) ||
	    ((PossibleChoice) o).isPossibleChoice()) {
	    return o.toString();
	}

	return null;
    }

    public static final class ChoiceList
    {
	// The list of matching choices. May be an empty array but not null.
	public Object[] list;

	// The index of the first matching choice in "list". -1 if there is
	// no such choice.
	public int first;
    }

    // Provides the list of all possible choices.
    public static interface Choices 
    {
	public void getChoices(String prefix, ChoiceList c);

	// Returns true if the list of choices returned by getChoices
	// depends on the prefix.
	public boolean choiceListDependsOnPrefix();
    }

    //--------------------------------------------------------------------------

    /**
     * Base class inherited by the various Choices implementations
     * contained inside this module.
     */
    public static abstract class ChoicesBase implements Choices
    {
	protected Object[] list;

	protected ChoicesBase(Object[] list)
	{
	    this.list = list;
	}

	public Object[] getAll()
	{
	    return list;
	}
    }

    /**
     * A Choices implementation that maintains a simple list of all 
     * possible choices as an array of objects.
     */
    public static class SimpleChoices extends ChoicesBase
    {
	// RI: "a" cannot be null.
	public SimpleChoices(Object[] a)
	{
	    super(a);
	}

	/**
	 * Always returns the whole array. "first" is the index of the first item whose toString()
	 * starts with the prefix, and an empty prefix leaves it at -1 so nothing is preselected.
	 * Matching uses plain toString(), so first may point at an item that is not a possible choice.
	 */
	public void getChoices(String prefix, ChoiceList c)
	{
	    Object[] all = getAll();

	    c.list = all;
	    c.first = -1;

	    if (prefix.length() == 0) {
		return;
	    }

	    for (int i = 0; i < all.length; ++i) {
		String s = all[i].toString();

		if (s.startsWith(prefix)) {
		    c.first = i;
		    break;
		}
	    }
	}

	public boolean choiceListDependsOnPrefix() 
	{
	    return false;
	}
    }

    /**
     * A Choices implementation that maintains a minimal list of all 
     * matching choices as an array of objects.
     */
    public static class MinimalChoices extends ChoicesBase
    {
	// RI: "a" cannot be null.
	public MinimalChoices(Object[] a)
	{
	    super(a);
	}

	public void getChoices(String prefix, ChoiceList c)
	{
	    Object[] all = getAll();

	    if (prefix.length() == 0) {
		c.list = all;
		c.first = -1;
		return;
	    }

	    // Sized for the case where every item matches and trimmed below only when fewer do. With
	    // 10 items and 3 matches, a 3-element copy is returned.
	    Object[] choices = new Object[all.length]; // Optimistic!
	    int n = 0;

	    for (int i = 0; i < all.length; ++i) {
		String s = all[i].toString();

		if (s.startsWith(prefix)) {
		    choices[n++] = all[i];
		}
	    }

	    if (n != choices.length) {
		Object[] a = new Object[n];
		System.arraycopy(choices, 0, a, 0, n);
		choices = a;
	    }

	    c.list = choices;
	    // Only matches are kept, so the first one is at index 0.
	    c.first = n > 0 ? 0 : -1;
	}

	public boolean choiceListDependsOnPrefix() 
	{
	    return true;
	}
    }

    //--------------------------------------------------------------------------

    public static final class ChoiceRenderer extends DefaultListCellRenderer
    {
	private Font normalFont = null;
	private Font boldFont = null;
	
	public Component getListCellRendererComponent(
	    JList list, Object value, int index, 
	    boolean isSelected, boolean cellHasFocus)
	{
	    super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);

	    boolean isPossibleChoice = true;

	    if (value instanceof PossibleChoice) {
		PossibleChoice o = (PossibleChoice) value;
		isPossibleChoice = o.isPossibleChoice();
	    }

	    // Items that are not possible choices are drawn disabled and in bold.
	    setEnabled(isPossibleChoice);

	    // The plain and bold fonts are derived once, from the first list painted, and reused for
	    // every list afterwards.
	    if (normalFont == null) {
		Font font = list.getFont(); 
		
		normalFont = new Font(
		    font.getFamily(), Font.PLAIN, font.getSize());
		boldFont = new Font(
		    font.getFamily(), Font.BOLD, font.getSize());
	    }

	    if (isPossibleChoice) {
		setFont(normalFont);
	    } else {
		setFont(boldFont);
	    }

	    return this;
	}
    }

    /**
     * A single renderer, and its cached fonts, is shared by every list using it.
     */
    public final static ChoiceRenderer choiceRenderer = new ChoiceRenderer();

    //--------------------------------------------------------------------------

    /**
     * This value for setAutoSuggest() indicates that autoSuggest
     * should be enabled/disabled based on the corresponding default
     * value.
     */
    public final static int AUTO_SUGGEST_UNSPECIFIED = 0;

    /**
     * Enable autoSuggest during text entry 
     * (see {@link com.obdelio.xmledit.guiutil.AutoCompletion#setAutoSuggest}).
     */
    public final static int AUTO_SUGGEST_YES = 1;

    /**
     * Disable autoSuggest during text entry 
     * (see {@link com.obdelio.xmledit.guiutil.AutoCompletion#setAutoSuggest}).
     */
    public final static int AUTO_SUGGEST_NO = 2;

    /**
     * This value for setAppendMode() indicates that appendMode
     * of the component must be set based on the corresponding default
     * value.
     */
    public final static int APPEND_MODE_UNSPECIFIED = 0;

    /**
     * Suggestion is automatically appended to the textfield while the
     * user types (see {@link com.obdelio.xmledit.guiutil.AutoCompletion#setAppendMode}).
     */
    public final static int APPEND_MODE_AUTO = 1;

    /**
     * Suggestion is appended to the textfield when the user presses
     * and releases a key represented by an AWTKeyStroke (see {@link
     * com.obdelio.xmledit.guiutil.AutoCompletion#setAppendMode}).
     */
    public final static int APPEND_MODE_MANUAL = 2;

    /**
     * Suggestion is not appended whatsoever to the textfield
     * (see {@link com.obdelio.xmledit.guiutil.AutoCompletion#setAppendMode}).
     */
    public final static int APPEND_MODE_NONE = 3;

    //--------------------------------------------------------------------------

    /**
     * Sets whether to prefer a {@link
     * com.obdelio.xmledit.guiutil.AutoCompletion.MinimalChoices} to a
     * {@link com.obdelio.xmledit.guiutil.AutoCompletion.SimpleChoices} to
     * display the list of choices. The default is "false" i.e. prefer
     * SimpleChoices.
     */
    public static void setPreferMinimalChoices(boolean flag) 
    {
	preferMinimalChoices = flag;
    }

    public static boolean getPreferMinimalChoices() 
    {
	return preferMinimalChoices;
    }

    /**
     * Sets whether autoSuggest is enabled/disabled by default.
     *
     * @param type AUTO_SUGGEST_YES or AUTO_SUGGEST_NO.
     */
    public static void setDefaultAutoSuggest(int type) 
    {
	// Out-of-range values turn auto-suggest off.
	if (type < AUTO_SUGGEST_YES || type > AUTO_SUGGEST_NO) {
	    type = AUTO_SUGGEST_NO;
	}

	defaultAutoSuggest = type;
    }

    public static int getDefaultAutoSuggest()
    {
	return defaultAutoSuggest;
    }

    /**
     * Sets the default mode for appending the suggestion to the textfield.
     *
     * @param type APPEND_MODE_AUTO or APPEND_MODE_MANUAL or APPEND_MODE_NONE
     */
    public static void setDefaultAppendMode(int type) 
    {
	// Out-of-range values turn appending off.
	if (type < APPEND_MODE_AUTO || type > APPEND_MODE_NONE) {
	    type = APPEND_MODE_NONE;
	}

	defaultAppendMode = type;
    }

    public static int getDefaultAppendMode()
    {
	return defaultAppendMode;
    }

    /**
     * Sets the default keys for appending the suggestion to the textfield
     * when the appendMode == APPEND_MODE_MANUAL.
     *
     * @param keyStrokes null means no key strokes (i.e. no append).
     */
    public static void setDefaultAppendKeyStrokes(AWTKeyStroke[] keyStrokes) 
    {
	if (keyStrokes == null) {
	    keyStrokes = new AWTKeyStroke[0];
	}

	defaultAppendKeyStrokes = keyStrokes;
    }

    public static AWTKeyStroke[] getDefaultAppendKeyStrokes()
    {
	return defaultAppendKeyStrokes;
    }

    /**
     * Sets the default number of rows that are visible in the popup list of
     * suggestions.
     *
     * @param count Number of rows that are visible in the popup list of
     * suggestions. If count is < 2, it gets max'ed to 2.
     */
    public static void setDefaultVisibleSuggestionCount(int count)
    {
	if (count < 2) {
	    count = 2;
	}

	defaultVisibleSuggestionCount = count;
    }

    public static int getDefaultVisibleSuggestionCount()
    {
	return defaultVisibleSuggestionCount;
    }

    private static boolean preferMinimalChoices = false;

    private static int defaultAutoSuggest = AUTO_SUGGEST_YES;
    private static int defaultAppendMode = APPEND_MODE_MANUAL;
    private static AWTKeyStroke[] defaultAppendKeyStrokes = {
	AWTKeyStroke.getAWTKeyStroke(
	    KeyEvent.VK_F1 /*VK_F1*/, 0 /*no modifiers*/)
    };
	
    private static int defaultVisibleSuggestionCount = 5;

    /**
     * Printable ASCII runs from 32 to 126. Tab (9) lies below this range.
     */
    private static final int FIRST_KEY_CHAR1 = (byte) ' ';  // not \t
    private static final int LAST_KEY_CHAR1  = (byte) '~'; 
    private static final int FIRST_KEY_CHAR2 = 160;      // nbsp 
    /**
     * The second range stops just below the surrogate block, which starts at 0xD800.
     */
    private static final int LAST_KEY_CHAR2  = 0xD7FF;

    private static final Object[] NO_DATA = {};

    //--------------------------------------------------------------------------

    private JTextField entry;
    private JList listbox;
    private Choices choices;
    private int autoSuggest;
    private int appendMode;
    private AWTKeyStroke[] appendKeyStrokes;
    private int visibleSuggestionCount;

    /**
     * Each of these falls back to the static default when the instance value is unspecified (0,
     * null, or a count of 0 or less). Defaults are read on every call, so changing one affects
     * every instance that never set its own.
     */
    private int autoSuggest() 
    {
	return (autoSuggest == AUTO_SUGGEST_UNSPECIFIED) ? 
		defaultAutoSuggest : autoSuggest;
    }

    private int appendMode() 
    {
	return (appendMode == APPEND_MODE_UNSPECIFIED) ? 
		defaultAppendMode : appendMode;
    }

    private AWTKeyStroke[] appendKeyStrokes()
    {
	return (appendKeyStrokes == null) ?
		defaultAppendKeyStrokes : appendKeyStrokes;
    }

    private int visibleSuggestionCount()
    {
	return (visibleSuggestionCount <= 0) ?
		defaultVisibleSuggestionCount : visibleSuggestionCount;
    }

    /**
     * A single ChoiceList is reused, and every getChoices call overwrites both of its fields.
     */
    private ChoiceList choiceList = new ChoiceList();

    private boolean working = false;

    //--------------------------------------------------------------------------

    public AutoCompletion()
    {
	this(null);
    }

    public AutoCompletion(JTextField entry)
    {
	setTextField(entry);
    }

    /**
     * Every listener is removed from the previous field before any are added to the new one, so
     * one instance never listens to two fields. Passing null only detaches.
     */
    public void setTextField(JTextField entry)
    {
	destroyPopup();

	if (this.entry != null) {
	    this.entry.removeActionListener(this);
	    this.entry.removeFocusListener(this);
	    this.entry.removeComponentListener(this);
	    this.entry.removeHierarchyBoundsListener(this);
	    this.entry.getDocument().removeDocumentListener(this);
	    this.entry.removeKeyListener(this);

	    this.entry = null;
	}

	if (entry != null) {
	    this.entry = entry;
	    this.entry.addActionListener(this);
	    this.entry.addFocusListener(this);
	    this.entry.addComponentListener(this);
	    this.entry.addHierarchyBoundsListener(this);
	    this.entry.getDocument().addDocumentListener(this);
	    this.entry.addKeyListener(this);
	}
    }

    //--------------------------------------------------------------------------
    // Popup window.

    private Popup popup = null;
    private JScrollPane popupScrollPane = null;

    // The JList used by the default popup window. May be != null but
    // popupList.getModel() may have 0 entries.
    JList popupList = null;

    /**
     * Also drops the list and scroll pane, so the next listbox() rebuilds them with the current
     * row count and entry width.
     */
    private void destroyPopup()
    {
	hidePopup();

	if (popupList != null) {
	    popupList = null;
	    popupScrollPane = null;
	}
    }

    /**
     * The list is emptied and scrolled to the top before hiding, so the next showing starts blank.
     * The list is kept for reuse, and popup is reset so that listbox() shows a new one.
     */
    final void hidePopup()
    {
	if (popup != null) {
	    if (popupList != null) {
		popupList.setListData(NO_DATA);
		ensureIndexIsVisible(popupList, 0);
	    }

	    popup.hide();
	    popup = null;
	}
    }

    public JTextField getTextField()
    {
	return entry;
    }

    //--------------------------------------------------------------------------

    // Scrolls the list so that the row following selectedIndex is also
    // visible, then selectedIndex itself.
    public final static void ensureIndexIsVisible(
	JList list, int selectedIndex)
    {
	list.ensureIndexIsVisible(selectedIndex + 1);
	list.ensureIndexIsVisible(selectedIndex);
    }

    public void setList(JList list)
    {
	destroyPopup();
	listbox = list;
    }

    public JList getList()
    {
	return listbox;
    }

    public void setChoices(Choices choices)
    {
	if (listbox != null) {
	    listbox.setListData(NO_DATA);
	    ensureIndexIsVisible(listbox, 0);
	} else {
	    destroyPopup();
	}

	this.choices = choices;
    }

    public Choices getChoices()
    {
	return choices;
    }

    public void setAutoSuggest(int type)
    {
	destroyPopup();

	// Out-of-range values become AUTO_SUGGEST_UNSPECIFIED, i.e. the static default.
	if (type < AUTO_SUGGEST_UNSPECIFIED || type > AUTO_SUGGEST_NO) {
	    type = AUTO_SUGGEST_UNSPECIFIED;
	}

	autoSuggest = type;
    }

    public int getAutoSuggest()
    {
	return autoSuggest;
    }

    public void setAppendMode(int type)
    {
	destroyPopup();

	// Out-of-range values become APPEND_MODE_UNSPECIFIED, i.e. the static default.
	if (type < APPEND_MODE_UNSPECIFIED || type > APPEND_MODE_NONE) {
	    type = APPEND_MODE_UNSPECIFIED;
	}

	appendMode = type;
    }

    public int getAppendMode()
    {
	return appendMode;
    }

    public void setAppendKeyStrokes(AWTKeyStroke[] keyStrokes)
    {
	destroyPopup();
	appendKeyStrokes = keyStrokes;
    }

    public AWTKeyStroke[] getAppendKeyStrokes()
    {
	return appendKeyStrokes;
    }

    public void setVisibleSuggestionCount(int count)
    {
	// The popup list reads the row count only when it is built, hence the rebuild.
	destroyPopup();
	visibleSuggestionCount = count;
    }

    public int getVisibleSuggestionCount()
    {
	return visibleSuggestionCount;
    }

    public void setEntry(String newEntry)
    {
	// Raised while the text is replaced so the document events fired by setText do not start
	// another suggest() pass.
	working = true;

	entry.setText(newEntry);
	entry.setCaretPosition(newEntry.length());

	working = false;
    }

    //--------------------------------------------------------------------------

    // ActionListener

    public void actionPerformed(ActionEvent e)
    {
	hidePopup();
    }

    //--------------------------------------------------------------------------

    // FocusListener

    public void focusLost(FocusEvent e)
    {
	hidePopup();
    }

    public void focusGained(FocusEvent e)
    {
	// Empty.
    }

    //--------------------------------------------------------------------------

    // ComponentListener

    public void componentResized(ComponentEvent e)
    {
	destroyPopup();
    }

    public void componentMoved(ComponentEvent e)
    {
	destroyPopup();
    }

    public void componentShown(ComponentEvent e)
    {
	destroyPopup();
    }

    public void componentHidden(ComponentEvent e)
    {
	destroyPopup();
    }

    //--------------------------------------------------------------------------

    // HierarchyBoundsListener

    public void ancestorMoved(HierarchyEvent e)
    {
	destroyPopup();
    }

    public void ancestorResized(HierarchyEvent e)
    {
	destroyPopup();
    }

    //--------------------------------------------------------------------------

    // DocumentListener

    public void insertUpdate(DocumentEvent e)
    {
	// Text set through setEntry, while working is true, never triggers a suggestion.
	if (choices != null && autoSuggest() == AUTO_SUGGEST_YES && !working) {
	    suggest();
	}
    }

    public void removeUpdate(DocumentEvent e)
    {
	if (choices != null && autoSuggest() == AUTO_SUGGEST_YES && !working) {
	    suggest();
	}
    }

    public void changedUpdate(DocumentEvent e)
    {
	// empty
    }

    //--------------------------------------------------------------------------

    public void suggest()
    {
	// prefix is never null.
	String prefix = entry.getText();

	choices.getChoices(prefix, choiceList);

	// No match for a non-empty text hides the default popup. An external listbox stays shown and
	// only has its selection cleared below.
	if (choiceList.first < 0 && prefix.length() > 0 && listbox == null) {
	    hidePopup();
	    return;
	}

	// When no external listbox is set, this creates and shows the popup as a side effect.
	JList list = listbox();

	// SimpleChoices hands back the same whole array on every call, so the list is reloaded only
	// when its size differs. Providers whose list depends on the prefix always reload.
	if (choices.choiceListDependsOnPrefix() || 
	    list.getModel().getSize() != choiceList.list.length) {

	    list.setListData(choiceList.list);
	}

	if (choiceList.first < 0) {
	    ensureIndexIsVisible(list, 0);
	    list.clearSelection();
	} else {
	    ensureIndexIsVisible(list, choiceList.first);
	    list.setSelectedIndex(choiceList.first);
	}
    }

    // "listbox" if != null. Otherwise the default popupList.
    private JList listbox()
    {
	if (listbox != null) {
	    return listbox;
	}

	if (popupList == null) {
	    popupList = new JList();

	    popupList.setSelectionMode(
		ListSelectionModel.SINGLE_SELECTION);
	    popupList.setVisibleRowCount(visibleSuggestionCount());
	    popupList.setCellRenderer(choiceRenderer);

	    popupList.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e)
		    {
			// A left double click copies the clicked item unless it is not a possible choice. The
			// popup hides either way.
			if (SwingUtilities.isLeftMouseButton(e) &&
			    e.getClickCount() == 2) // double click

			{
			    int index = popupList.locationToIndex(e.getPoint());
			    Object value = (index >= 0) ?
				popupList.getModel().getElementAt(index) : null;
			    String s = AutoCompletion.toString(value);

			    if (s != null) {
				setEntry(s);
			    }

			    hidePopup();
			}
		    }
		});

	    popupScrollPane = new JScrollPane(popupList);

	    Dimension size = popupScrollPane.getPreferredSize();
	    // The width is fixed to the entry's width when the list is built. The resize and move
	    // listeners destroy the popup so that it is rebuilt at the new width and position.
	    size.width = entry.getWidth();
	    popupScrollPane.setPreferredSize(size);

	    // The popup must not take focus. focusLost hides the popup, so a focusable popup would
	    // close itself on the first click.
	    AWTUtil.setFocusable(popupScrollPane, false);
	}

	if (popup == null) {
	    PopupFactory factory = PopupFactory.getSharedInstance();

	    Point p = entry.getLocationOnScreen();
	    // Placed in screen coordinates directly below the entry, computed only when the popup is
	    // shown.
	    popup = factory.getPopup(
		entry, popupScrollPane, p.x, 
		p.y + entry.getHeight()
		);

	    popup.show();
	}

	return popupList;
    }

    //--------------------------------------------------------------------------

    // KeyListener

    public void keyPressed(KeyEvent e)
    {
	// Without choices, every key passes through untouched.
	if (choices == null) {
	    return;
	}

	int keyCode = e.getKeyCode();

	switch (keyCode) {

	// Escape is consumed only while the popup is shown. Otherwise it reaches the field's other
	// handlers.
	case KeyEvent.VK_ESCAPE:
	    if (popup != null) {
		e.consume();
		hidePopup();
	    }
	    break;

	case KeyEvent.VK_UP:
	case KeyEvent.VK_DOWN:
	    // With auto-suggest off, Up and Down are left to the field.
	    if (autoSuggest() == AUTO_SUGGEST_YES) {
		e.consume();
		selectFromList(keyCode == KeyEvent.VK_UP);
	    }
	    break;

	default:
	    if (appendMode() == APPEND_MODE_MANUAL && isAppendKeyStroke(e)) {
		e.consume();
		manualAppend();
	    }
	    break;
	}
    }

    public void keyReleased(KeyEvent e)
    {
	if (choices != null && 
	    appendMode() == APPEND_MODE_MANUAL && isAppendKeyStroke(e)) {

	    e.consume();
	    manualAppend();
	}
    }

    public void keyTyped(KeyEvent e) 
    {
	if (choices == null) {
	    return;
	}

	switch (appendMode()) {

	case APPEND_MODE_AUTO:
	    int modifiers = e.getModifiers();

	    // Outside Mac OS the two masked values can only be equal when both are zero, so completion
	    // runs only when neither Ctrl nor Alt is held. On Mac OS it runs unless Ctrl or Meta is
	    // held, so characters typed with Option still complete.
	    if (!(!PlatformUtil.IS_MAC_OS && (modifiers & KeyEvent.CTRL_MASK) == (modifiers & KeyEvent.ALT_MASK) || PlatformUtil.IS_MAC_OS && (modifiers & (KeyEvent.CTRL_MASK | KeyEvent.META_MASK)) == 0)) {

		break;
	    }

	    char ch = e.getKeyChar();

	    // Only printable characters trigger completion: ASCII space to tilde, U+00A0 to U+D7FF,
	    // and U+E000 to U+FFFD. Control characters, tab and surrogate halves never do.
	    if ((ch >= FIRST_KEY_CHAR1 && ch <= LAST_KEY_CHAR1) ||
		(ch >= FIRST_KEY_CHAR2 && ch <= LAST_KEY_CHAR2) ||
		(ch >= '\ue000' && ch <= '\ufffd')) {

		// Key listeners get keyTyped before the text field inserts the character, so run() is
		// deferred until the text already holds it.
		SwingUtilities.invokeLater(this);
	    }
	    break;

	case APPEND_MODE_MANUAL:
	    if (isAppendKeyStroke(e)) {
		e.consume();
		manualAppend();
	    }
	    break;
	}
    }

    /**
     * getAWTKeyStrokeForEvent gives a pressed, released or typed stroke depending on the event.
     * Each of keyPressed, keyTyped and keyReleased therefore matches only strokes of its own kind,
     * and the default F1 stroke fires on key press only.
     */
    private boolean isAppendKeyStroke(KeyEvent e) 
    {
	AWTKeyStroke keyStroke = AWTKeyStroke.getAWTKeyStrokeForEvent(e);
	AWTKeyStroke[] keyStrokes = appendKeyStrokes();

	for (int i = 0; i < keyStrokes.length; ++i) {
	    if (keyStroke.equals(keyStrokes[i])) {
		return true;
	    }
	}

	return false;
    }

    private void selectFromList(boolean up)
    {
	JList list = listbox();

	String prefix = entry.getText();
	ListModel model = list.getModel();
	int max = model.getSize();

	// An empty list is first filled from the current text. The first match, or row 0 when there is
	// none, gets selected, and the entry is not changed.
	if (max == 0) {
	    choices.getChoices(prefix, choiceList);
	    list.setListData(choiceList.list);

	    int index;

	    if (choiceList.first >= 0) {
		index = choiceList.first;
	    } else {
		index = 0;
	    }

	    ensureIndexIsVisible(list, index);
	    list.setSelectedIndex(index);
	    return;
	}

	int index = list.getSelectedIndex();

	// The first Up or Down with nothing selected only selects row 0 and leaves the entry text
	// alone.
	if (index < 0) {
	    ensureIndexIsVisible(list, 0);
	    list.setSelectedIndex(0);
	    return;
	}

	Object value = model.getElementAt(index);
	String s = toString(value);

	// The selected row is copied into the entry as it is, unless it is not a possible choice or
	// already equals the text. Only then does the selection step one row, clamped to the first and
	// last rows. With 5 rows and row 4 selected, Down stays on row 4.
	if (s == null || prefix.equals(s)) { // hack around choice whose string isn't a possible choice
	    if (up) {
		--index;
	    } else {
		++index;
	    }

	    if (index < 0) {
		index = 0;
	    } else if (index >= max) {
		index = max - 1;
	    }

	    value = model.getElementAt(index);
	    list.setSelectedIndex(index);
	}

	ensureIndexIsVisible(list, index);

	s = toString(value);

	if (s != null) {
	    setEntry(s);
	    // Selecting the whole value lets the next typed character replace it.
	    entry.selectAll();
	}
    }

    private void manualAppend()
    {
	String prefix = entry.getText();

	choices.getChoices(prefix, choiceList);

	if (choiceList.first < 0 || choiceList.list.length == 0) {
	    return;
	}

	String[] a = new String[choiceList.list.length]; // Optimistic!
	int count = 0;

	// Entries before "first" are skipped. Later ones are filtered again because SimpleChoices
	// returns its whole unsorted array, and items that are not possible choices come back from
	// toString as null.
	for (int i = choiceList.first; i < choiceList.list.length; ++i) {
	    String s = toString(choiceList.list[i]);

	    if (s != null && s.startsWith(prefix)) {
		a[count++] = s;
	    }
	}

	if (count == 0) {
	    return;
	}

	String newText = prefix;
	int length = prefix.length();

	String s = a[0];
// Grows newText one character at a time while every match still starts with it, which gives their
// longest common prefix. With "ta" typed and matches "table", "tablet" and "tab", it stops at
// "tab".
outer:	for (int auto=length, maxLen=s.length(); auto < maxLen; ++auto) {
	    String currTry = newText + s.charAt(auto);

	    for (int i = 1; i < count; ++i) {
		if (!a[i].startsWith(currTry)) {
		    break outer;
		}
	    }

	    newText = currTry;
	}

	if (newText.length() > length) {
	    setEntry(newText);
	}
    }

    //--------------------------------------------------------------------------

    // Runnable

    public void run()
    {
	String prefix = entry.getText();

	// Completes only a non-empty text with the caret at its end, so typing in the middle of the
	// value never appends anything.
	if (prefix.length() == 0 || entry.getCaretPosition() != prefix.length()) {
	    return;
	}

	choices.getChoices(prefix, choiceList);

	if (choiceList.first < 0 || choiceList.list.length == 0) {
	    return;
	}

	String s = null;

	// First match. Ignore choice whose string isn't a possible choice.
	for (int i = choiceList.first; i < choiceList.list.length; ++i) {
	    String item = toString(choiceList.list[i]);

	    if (item != null && item.startsWith(prefix)) {
		s = item;
		break;
	    }
	}

	if (s != null) {
	    setEntry(s);
	    // setEntry left the caret at the end. Moving it back to the prefix length selects the
	    // completed tail, so the next typed character replaces it. With "ti" typed and "title"
	    // matched, "tle" ends up selected.
	    entry.moveCaretPosition(prefix.length());
	}
    }
}
