package com.obdelio.xmledit.search;

import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.guiutil.TextIcon;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class SearchReplacePane extends JPanel implements ActionListener {
    protected TextIcon functionKeyIcons[] = new TextIcon[6]; 

    protected SearchReplaceForm searchReplaceForm;
    protected JButton startButton;
    protected JButton skipButton;
    protected JButton skipElementButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;

    protected boolean done = true;
    protected SearchReplaceForm.Info searchReplaceInfo = null;
    protected SearchReplaceText searchReplaceText = null;
    protected TextOffset selectionMark = null;
    protected TextOffset selectionDot = null;
    
    protected DocumentView docView = null;

    public SearchReplacePane(boolean openDialog) {
	super(new GridBagLayout());
    
	registerKeyBoardActions();
	createFunctionKeyIcons();

	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.NORTHWEST;

	// SearchReplaceForm.

	searchReplaceForm = new SearchReplaceForm();
	// Enter in the form starts a search, like the start button.
	searchReplaceForm.setActionCommand("start");
	searchReplaceForm.addActionListener(this);

	// With openDialog, the form spans five rows in column 0 and the buttons fill column 1.
	// Otherwise the buttons are stacked under the form in column 0.
	c.gridx = 0;
	c.gridy = 0;
	if (openDialog)
	    c.gridheight = 5;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 1.0;
	add(searchReplaceForm, c);

	// "Start search" / "Stop search".

	String start_str = Msg.msg("SRP.start");
	startButton = new JButton(start_str);
	startButton.setActionCommand("start");
	startButton.addActionListener(this);

	if (openDialog) {
	    c.gridx = 1;
	    c.gridy = 0;
	    c.gridheight = 1;
	} else {
	    c.gridy += 1;
	}	
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 0.0;
	c.weighty = 0.0;
	if (openDialog) {
	    // The insets object is shared by all later buttons, so top, left and right carry over.
	    // GridBagLayout copies the constraints on add(), so changing them afterwards does not
	    // affect earlier components.
	    c.insets.top = 2;
	    c.insets.left = 7;
	} else {
	    c.insets.left = 2;
	}
	c.insets.right = 2;
	add(startButton, c);
	configureButton(startButton);

	// "Skip" (disabled until "Start search" becomes "Stop search".)

	String skip_str = Msg.msg("SRP.skip");
	skipButton = new JButton(skip_str);
	skipButton.setActionCommand("skip");
	skipButton.addActionListener(this);

	c.gridy += 1;
	c.insets.top = 1;
	add(skipButton, c);
	configureButton(skipButton);

	// "Skip element".

	String skipElement_str = Msg.msg("SRP.skipElement");
	skipElementButton = new JButton(skipElement_str);
	skipElementButton.setActionCommand("skipElement");
	skipElementButton.addActionListener(this);

	c.gridy += 1;
	add(skipElementButton, c);
	configureButton(skipElementButton);

	// "Replace" (disabled if "Replacement text" is empty.)

	String replace_str = Msg.msg("SRP.doReplace");
	replaceButton = new JButton(replace_str);
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);

	c.gridy += 1;
	add(replaceButton, c);
	configureButton(replaceButton);

	// "Replace all" (disabled if "Replacement text" is empty.)

	String replaceAll_str = Msg.msg("SRP.replaceAll");
	replaceAllButton = new JButton(replaceAll_str);
	replaceAllButton.setActionCommand("replaceAll");
	replaceAllButton.addActionListener(this);

	c.gridy += 1;
	// Only the last button gets a bottom margin.
	c.insets.bottom = 2;
	add(replaceAllButton, c);
	configureButton(replaceAllButton);

	// Fill SearchReplaceForm with some appropriate defaults.
 
	searchReplaceForm.setInfo(defaultInfo());
	// Sets the initial idle labels, icons and enabled states of the buttons.
	setDone(true);
    }

    protected void registerKeyBoardActions() {
	int modifiers = 0;
 
	// F2 sends "stop" even when idle; cancel() then does nothing because done is already true.
	registerKeyboardAction(this, "stop", // F2
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, modifiers),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 

	registerKeyboardAction(this, "skip", // F3
	    KeyStroke.getKeyStroke(KeyEvent.VK_F3, modifiers),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 

	registerKeyboardAction(this, "skipElement", // F4
	    KeyStroke.getKeyStroke(KeyEvent.VK_F4, modifiers),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 

	registerKeyboardAction(this, "replace", // F5
	    KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifiers),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 

	registerKeyboardAction(this, "replaceAll", // F6
	    KeyStroke.getKeyStroke(KeyEvent.VK_F6, modifiers),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 
    }

    protected void createFunctionKeyIcons() {
	Font font = getFont();
	// Two points smaller but never below 10, so 12 gives 10 and 14 gives 12.
	Font smallFont = new Font(
	    font.getFamily(), Font.BOLD, Math.max(10, font.getSize() - 2));
	
	Color color0 = getBackground().darker().darker();
	// Keeps a blue component of at least 192, so the key labels stay tinted even on dark
	// backgrounds.
	Color color1 = new Color(
	    color0.getRed(), color0.getGreen(), Math.max(192, color0.getBlue()));

	int i = 0;

	// Slot 0 is the plain icon that every button shows while idle. Slots 1..5 read "F" + (i + 1),
	// that is F2..F6, matching the keys bound above: startButton gets F2 and replaceAllButton gets
	// F6.
	functionKeyIcons[i++] = new TextIcon(this, "F9", smallFont, null, null);
	for (; i < functionKeyIcons.length; ++i) {
	    functionKeyIcons[i] = new TextIcon(this, "F" + (i + 1), smallFont, 
		color1, null);
	}
    }

    protected SearchReplaceForm.Info defaultInfo() {
	SearchReplaceForm.Info info = new SearchReplaceForm.Info();
	info.searched = "";
	info.replacement = null;
	info.ignoreCase = true;
	info.wholeWord = false;
	info.regularExpression = false;
	info.smartMode = true;
	info.backwards = false;
	return info;
    }

    protected void configureButton(JButton button) {
	button.setIcon(functionKeyIcons[0]);
	DialogUtil.setIconic(button);
	button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Any change of state ends the current session by dropping its info, text and selection.
     * Replace buttons are always disabled here; only start() re-enables them, and only when a
     * replacement was given.
     */
    protected void setDone(boolean done) {
	this.done = done;

	searchReplaceInfo = null;
    	searchReplaceText = null;
	selectionMark = null;
	selectionDot = null;

	String text;
	String actionCommand;
	if (done) {
	    text = Msg.msg("SRP.start");
	    actionCommand = "start";
	} else {
	    text = Msg.msg("SRP.stop");
	    actionCommand = "stop";
	}

	startButton.setText(text);
	startButton.setActionCommand(actionCommand);

	if (done) {
	    startButton.setIcon(functionKeyIcons[0]);
	    skipButton.setIcon(functionKeyIcons[0]);
	    skipElementButton.setIcon(functionKeyIcons[0]);
	    replaceButton.setIcon(functionKeyIcons[0]);
	    replaceAllButton.setIcon(functionKeyIcons[0]);
	} else {
	    startButton.setIcon(functionKeyIcons[1]);
	    skipButton.setIcon(functionKeyIcons[2]);
	    skipElementButton.setIcon(functionKeyIcons[3]);
	    replaceButton.setIcon(functionKeyIcons[4]);
	    replaceAllButton.setIcon(functionKeyIcons[5]);
	}

	searchReplaceForm.setEnabled(done);
	skipButton.setEnabled(!done);
	skipElementButton.setEnabled(!done);
	replaceButton.setEnabled(false);
	replaceAllButton.setEnabled(false);
    }

    public JTextField getSearchedField() {
    	return searchReplaceForm.getSearchedField();
    }

    public void setDocumentView(DocumentView docView) {
	// A running session is bound to the previous view, so it is ended before switching.
	if (!done) setDone(true);	
	this.docView = docView;

	boolean enabled = docView != null && docView.getDocument() != null;
	// The form and start button are toggled together, and only when their state actually changes.
	if (startButton.isEnabled() != enabled) {
	    searchReplaceForm.setEnabled(enabled);
	    startButton.setEnabled(enabled);
	}
    }

    public DocumentView getDocumentView() {
	return docView;
    }

    public void search(boolean backwards) {
    	if (docView == null || docView.getDocument() == null)
	    return;

	if (!done) setDone(true);

	searchReplaceForm.setReplacing(false);
	searchReplaceForm.setDirection(backwards);

	JTextField tf = searchReplaceForm.getSearchedField();
	tf.selectAll();
	tf.requestFocus();
    }

    public void searchReplace(boolean backwards) {
    	if (docView == null || docView.getDocument() == null)
	    return;
	
	if (!done) setDone(true);

	searchReplaceForm.setReplacing(true);
	searchReplaceForm.setDirection(backwards);

	// Both fields are preselected, but focus goes to the searched text.
	searchReplaceForm.getReplacementField().selectAll();

	JTextField tf = searchReplaceForm.getSearchedField();
	tf.selectAll();
	tf.requestFocus();
    }

    public void findAgain(boolean backwards) {
    	if (docView == null || docView.getDocument() == null)
	    return;

	if (!done) setDone(true);

	Object result[] = getSearchReplaceInfo();
	if (result == null)
	    return;
	
	SearchReplaceForm.Info info = (SearchReplaceForm.Info) result[0];
	Matcher matcher = (Matcher) result[1];

	info.backwards = backwards;
	// A null replacement makes this a plain search.
	info.replacement = null;
	
    	// This local object shadows the field: a one-off search that leaves the session state
    	// untouched.
    	SearchReplaceText searchReplaceText = SearchUtil.createSearchReplaceText(
	    docView, info, matcher);
	if (searchReplaceText == null)
	    return;

	TextOffset result_[] = searchReplaceText.search();
	if (result_ == null) {
	    ShowStatus.showStatus(Msg.msg("SRP.searchedTextNotFound",
		    ShowStatus.shorten(info.searched, 20)));
	} else {
	    // Show mark and dot.

	    ShowStatus.showStatus("");

	    int mark, dot;
	    if (info.backwards) {
		mark = 1;
		dot = 0;
	    } else {
		mark = 0;
		dot = 1;
	    }
	    
	    TextOffset markOffset = result_[mark];
	    TextOffset dotOffset = result_[dot];
	    docView.selectShowText(markOffset.text, markOffset.offset,
		dotOffset.text, dotOffset.offset);
	}
    }
    
    public void cancel() {
    	if (!done) setDone(true);
    }

    /**
     * Returns {info, matcher}, where matcher is null unless regularExpression is set. Returns
     * null, after flagging the field, if the searched text is empty or the expression is rejected.
     * History is recorded only for valid input.
     */
    protected Object[] getSearchReplaceInfo() {
	SearchReplaceForm.Info info = searchReplaceForm.getInfo();
	if (info.searched.length() == 0) {
	    DialogUtil.badField(searchReplaceForm.getSearchedField());	    
	    Alert.showError(docView.getPanel(), Msg.msg("SRP.noSearchedText"));
	    return null;
	}

	Matcher matcher = null;
	if (info.regularExpression) {
	    matcher = SearchUtil.createMatcher(
		info.searched, info.ignoreCase, docView.getPanel());
	    if (matcher == null) {
		DialogUtil.badField(searchReplaceForm.getSearchedField());
		return null;
	    }
	}

	searchReplaceForm.addToSearchHistory(info.searched);
	searchReplaceForm.addToReplaceHistory(info.replacement);

	return new Object[] { info, matcher };
    }

    public void actionPerformed(ActionEvent e) {
    	String actionCommand = e.getActionCommand();

	if ("start".equals(actionCommand))
	    start();
	else if ("stop".equals(actionCommand))
	    stop();
	else if ("skip".equals(actionCommand))
	    skip();
	else if ("skipElement".equals(actionCommand))
	    skipElement();
	else if ("replace".equals(actionCommand))
	    replace();
	else if ("replaceAll".equals(actionCommand))
	    replaceAll();
	else if ("cancel".equals(actionCommand))
	    cancel();
    }
    
    protected boolean start() {
	// setDone(false) must run before searchReplaceInfo is assigned, because setDone clears it. It
	// also disables the form and turns the start button into "stop". Every failure path below
	// calls setDone(true) to undo this.
	setDone(false);

	Object result[] = getSearchReplaceInfo();
	if (result == null) {
	    setDone(true);
	    return false;
	}

	searchReplaceInfo = (SearchReplaceForm.Info) result[0];
	Matcher matcher = (Matcher) result[1];
	
	// Without replacement text, Replace and Replace all stay disabled, as setDone left them.
	if (searchReplaceInfo.replacement != null) {
	    replaceButton.setEnabled(true);
	    replaceAllButton.setEnabled(true);
	}

    	searchReplaceText = SearchUtil.createSearchReplaceText(
	    docView, searchReplaceInfo, matcher);
	if (searchReplaceText == null) {
	    setDone(true);
	    return false;
	}

	TextOffset result_[] = searchReplaceText.search();
	if (result_ == null) {
	    searchFailed();
	    return false;
	}

	searchSuccessful(result_);
	return true;
    }

    protected void searchFailed() {
	ShowStatus.showStatus(Msg.msg("SRP.searchedTextNotFound",
		ShowStatus.shorten(searchReplaceInfo.searched, 20)));
	setDone(true);
    }

    protected void searchSuccessful(TextOffset result[]) {
	// Show mark and dot.

	ShowStatus.showStatus("");

	// search() returns the match as {start, end}. Going backwards, the dot goes on the start so
	// the caret sits before the match.
	int mark, dot;
	if (searchReplaceInfo.backwards) {
	    mark = 1;
	    dot = 0;
	} else {
	    mark = 0;
	    dot = 1;
	}
	
	selectionMark = result[mark].copy();
	selectionDot = result[dot].copy();

	docView.selectShowText(selectionMark.text, selectionMark.offset,
	    selectionDot.text, selectionDot.offset);
    }

    protected void stop() {
	cancel();
    }

    protected void skip() {
    	// Function keys reach here even while the buttons are disabled, so an idle pane must
    	// ignore them.
    	if (done) return;

    	TextOffset result[] = searchReplaceText.search();
	if (result == null) {
	    searchFailed();
	    return;
	}

	searchSuccessful(result);
    }

    protected void skipElement() {
    	if (done) return;

    	TextOffset result[] = searchReplaceText.skipElement();
	if (result == null) {
	    searchFailed();
	    return;
	}

	searchSuccessful(result);
    }

    protected void replace() {
    	if (done) return;
	
	// Forget the selection mark/dot before modifying the text.

	selectionMark = null;
	selectionDot = null;
	
    	TextRange range = searchReplaceText.replace();
	// A null range means nothing was replaced, so no undo label is set.
	if (range != null)
	    docView.describeUndo(Msg.msg("SRP.searchReplaceText")); 

	// After a replacement, move straight to the next match; the session ends only when none
	// remains.
	TextOffset result[] = searchReplaceText.search();
	if (result != null) {
	    searchSuccessful(result);
	    return;
	}

	// Build the message before setDone(true): setDone clears searchReplaceText and
	// searchReplaceInfo, and both are read here.
	String msg = Msg.msg("SRP.replacedText", 
	    new Integer(searchReplaceText.getReplacementCount()),
	    ShowStatus.shorten(searchReplaceInfo.searched, 20));
	setDone(true);
	// At the end, select the last replaced text, if any.
	if (range != null)
	    docView.selectShowText(
		range.text, range.offset, range.text, range.offset+range.count);
	ShowStatus.showStatus(msg);
    }

    protected void replaceAll() {
    	if (done) return;

	// Forget the selection mark/dot before modifying the text.

	selectionMark = null;
	selectionDot = null;

    	TextRange range[] = searchReplaceText.replaceAll();
	// An empty array means nothing was replaced.
	if (range.length > 0)
	    docView.describeUndo(Msg.msg("SRP.searchReplaceAllText")); 

	// Built before setDone(true), which clears searchReplaceText and searchReplaceInfo.
	String msg = Msg.msg("SRP.replacedText", 
	    new Integer(searchReplaceText.getReplacementCount()),
	    ShowStatus.shorten(searchReplaceInfo.searched, 20));
	setDone(true);
	if (range.length > 0) {
	    TextRange last = range[range.length - 1];
	    docView.selectShowText(last.text, last.offset, 
		last.text, last.offset + last.count);
	}
	ShowStatus.showStatus(msg);
    }
}
