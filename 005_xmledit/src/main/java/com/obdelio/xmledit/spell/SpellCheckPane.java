/*
 * Runs an interactive spell check over the document shown in a DocumentView and hosts the form,
 * buttons and F2 to F8 key bindings that drive it. start() builds a CheckableCharSequence from the
 * caret or the later end of the selection and passes it to the SpellChecker; showResult() then
 * calls checkNext() until it reaches an error worth showing, handling on its own any word the user
 * already ignored or replaced throughout. Each user action either edits the text, records a choice
 * or moves the input, then calls checkNext() and showResult() again. Any edit or jump builds a
 * fresh sequence starting after the changed text, because offsets in the old sequence no longer
 * match the document. The done flag, set only through setDone(), gates every action and decides
 * which controls are enabled and which icons show.
 */
package com.obdelio.xmledit.spell;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.guiutil.TextIcon;
import com.obdelio.xmledit.guiutil.ThinBorder;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A pane used to control spell check.
 */
public class SpellCheckPane
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * One icon per button position. Index 0 is set on every button while no check runs; indices 1
     * to 7 label the running buttons with their function keys.
     */
    protected TextIcon[] functionKeyIcons = new TextIcon[8];

    /**
     * Read-only line naming the kind of error found; cleared by setDone.
     */
    protected JTextField errorField;
    /**
     * Read-only copy of the word or text the checker flagged.
     */
    protected JTextField badWordField;
    /**
     * Text that replace and replaceAll write into the document. It is prefilled from the first
     * suggestion, and Enter in it triggers "replace".
     */
    protected JTextField replacementField;
    protected JList suggestionList;
    /**
     * Shows the entries of getAvailableLanguages(true); its selected index is used directly into
     * languages.
     */
    protected JComboBox languageCombo;
    /**
     * Its label and action command switch between start and stop in setDone, so this one button
     * both starts and stops a check.
     */
    protected JButton startButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;
    protected JButton ignoreButton;
    protected JButton ignoreAllButton;
    protected JButton skipElementButton;
    protected JButton learnButton;

    // -----------------------------------------------------------------------
    // Public
    // -----------------------------------------------------------------------

    /**
     * Constructs a spell check pane.
     *
     * @param buttonsAtRight if true, buttons appear to the right of the pane;
                               if false, they appear below the spell check
                               form
     */
    public SpellCheckPane(boolean buttonsAtRight)
    {
        // Column 0 holds the form. The buttons go either in column 1, one per row, or stacked
        // below the form in column 0.
        super(new GridBagLayout());

        // Icons must exist before any configureButton call below, which reads functionKeyIcons[0].
        this.registerKeyBoardActions();
        this.createFunctionKeyIcons();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets.left = 2;
        gridBagConstraints.insets.right = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        /* Create spell check form. */
        {
            JPanel form = this.createForm();

            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            if (buttonsAtRight) {
                // The form spans the seven button rows so that, with buttons at the right, each
                // button gets its own row beside it.
                gridBagConstraints.gridheight = 7;
            }
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;

            this.add(form, gridBagConstraints);
        }

        /* Create buttons. */
        String label;

        label = Msg.msg("SCP.start");
        startButton = new JButton(label);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        // At the right, the buttons start at row 0 of column 1. Below, they continue in column 0
        // from row 1 after the form, so the seven buttons take rows 1 to 7.
        if (buttonsAtRight) {
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 1;
        } else {
            gridBagConstraints.gridy++;
        }

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;

        if (buttonsAtRight) {
            gridBagConstraints.insets.top = 2;
            // A wider left inset separates the button column from the form.
            gridBagConstraints.insets.left = 7;
        } else {
            gridBagConstraints.insets.left = 2;
        }

        this.add(startButton, gridBagConstraints);
        configureButton(startButton);

        label = Msg.msg("SCP.replace");
        replaceButton = new JButton(label);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 1;
        this.add(replaceButton, gridBagConstraints);
        configureButton(replaceButton);

        label = Msg.msg("SCP.replaceAll");
        replaceAllButton = new JButton(label);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);

        gridBagConstraints.gridy++;
        this.add(replaceAllButton, gridBagConstraints);
        configureButton(replaceAllButton);

        label = Msg.msg("SCP.ignore");
        ignoreButton = new JButton(label);
        ignoreButton.setActionCommand("ignore");
        ignoreButton.addActionListener(this);

        gridBagConstraints.gridy++;
        this.add(ignoreButton, gridBagConstraints);
        configureButton(ignoreButton);

        label = Msg.msg("SCP.ignoreAll");
        ignoreAllButton = new JButton(label);
        ignoreAllButton.setActionCommand("ignoreAll");
        ignoreAllButton.addActionListener(this);

        gridBagConstraints.gridy++;
        this.add(ignoreAllButton, gridBagConstraints);
        configureButton(ignoreAllButton);

        label = Msg.msg("SCP.skipElement");
        skipElementButton = new JButton(label);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);

        gridBagConstraints.gridy++;
        this.add(skipElementButton, gridBagConstraints);
        configureButton(skipElementButton);

        label = Msg.msg("SCP.learn");
        learnButton = new JButton(label);
        learnButton.setActionCommand("learn");
        learnButton.addActionListener(this);

        gridBagConstraints.gridy++;
        // Only the last button gets a bottom inset, which pads the bottom of the stack.
        gridBagConstraints.insets.bottom = 2;
        this.add(learnButton, gridBagConstraints);
        configureButton(learnButton);

        /* Initialize languages. */
        initLanguages();

        // Must run last: it puts every control into the idle state and reads every field set
        // above. No check has run, so mustSavePersonalDictionaries is still false and nothing is
        // saved.
        setDone(true);
    }

    /**
     * Builds seven rows. Most rows span both grid columns (gridwidth 2); only the last row splits
     * into a language label and combo box.
     */
    protected JPanel createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.insets.top = 2;
        gridBagConstraints.insets.left = 2;
        gridBagConstraints.insets.right = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Width 2 lets single components span both columns used by the language row at the bottom.
        gridBagConstraints.gridwidth = 2;

        String label;

        // line 1

        errorField = new JTextField();
        errorField.setEditable(false);
        Color background = getBackground();
        // A thin border in the panel background colour makes the read-only field blend into the
        // form.
        errorField.setBorder(new ThinBorder(background, false, 0, 0));
        errorField.setForeground(Color.red.darker());

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        form.add(errorField, gridBagConstraints);

        // line 2

        badWordField = new JTextField(20);
        badWordField.setEditable(false);
        badWordField.setBorder(new ThinBorder(background, false, 0, 0));

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 1;
        form.add(badWordField, gridBagConstraints);

        // line 3

        label = Msg.msg("SCP.replaceWith");

        JLabel replacementFieldLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(replacementFieldLabel, label);

        gridBagConstraints.insets.top = 2;
        gridBagConstraints.gridy++;
        form.add(replacementFieldLabel, gridBagConstraints);

        // line 4

        replacementField = new JTextField();
        // Pressing Enter in this field fires "replace" through actionPerformed, the same as the
        // Replace button and F3.
        replacementField.setActionCommand("replace");
        replacementField.addActionListener(this);

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 1;
        form.add(replacementField, gridBagConstraints);

        replacementFieldLabel.setLabelFor(replacementField);

        // line 5

        label = Msg.msg("SCP.suggestions");

        JLabel suggestionsLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(suggestionsLabel, label);

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 2;
        form.add(suggestionsLabel, gridBagConstraints);

        // line 6

        suggestionList = new JList();
        // Selecting a suggestion copies it into replacementField through valueChanged.
        suggestionList.addListSelectionListener(this);

        suggestionList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                // On a double click, the first click has already selected the entry and copied it
                // into replacementField, so replace() writes that suggestion.
                if (event.getClickCount() == 2) {
                    replace();
                }
            }
        });

        suggestionsLabel.setLabelFor(suggestionList);

        JScrollPane scrollPane = new JScrollPane(suggestionList);

        gridBagConstraints.gridy++;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        // Only the suggestion list grows vertically when the panel is resized.
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets.top = 1;
        form.add(scrollPane, gridBagConstraints);

        // line 7

        label = Msg.msg("SCP.language");

        JLabel languageLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(languageLabel, label);

        gridBagConstraints.gridy++;
        // Last row: the label takes column 0 and the combo box takes column 1, each one cell wide.
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets.top = 2;
        gridBagConstraints.insets.right = 0;
        gridBagConstraints.insets.bottom = 2;
        form.add(languageLabel, gridBagConstraints);

        // line 7 (continued)

        languageCombo = new JComboBox();
        languageCombo.setEditable(false);

        gridBagConstraints.gridx++;
        gridBagConstraints.insets.right = 2;
        form.add(languageCombo, gridBagConstraints);

        languageLabel.setLabelFor(languageCombo);

        return form;
    }

    /**
     * Binds F2 to F8 to the same action commands as the buttons.
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work whenever focus is anywhere inside
     * this pane. F2 sends "stop" even though the start button sends "start" while idle.
     */
    protected void registerKeyBoardActions()
    {
        registerKeyboardAction(this, "stop",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "replace",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "replaceAll",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "ignore",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "ignoreAll",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "skipElement",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "learn",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * The icon font is bold and two points smaller than the pane font but never below 10. For
     * example, 12 gives 10, 14 gives 12 and 11 gives 10. The colour is the background darkened
     * twice with its blue part raised to at least 192.
     */
    protected void createFunctionKeyIcons()
    {
        Font font = getFont();
        Font smallFont = new Font(font.getFamily(), Font.BOLD,
                                  Math.max(10, font.getSize()-2));
        Color color = getBackground().darker().darker();
        color = new Color(color.getRed(), color.getGreen(), 
                          Math.max(192, color.getBlue()));

        int i = 0;

        // Index 0 gets the text "F9" with null colours. Only setDone and configureButton use it,
        // for buttons while no check runs.
        functionKeyIcons[i++] = new TextIcon(this, "F9", smallFont, null, null);

        // Indices 1 to 7 become "F2" to "F8" ("F"+(1+i)), matching the key bindings and the order
        // of buttons in setDone.
        for (; i < functionKeyIcons.length; ++i) {
            functionKeyIcons[i] = new TextIcon(this, "F"+(1+i), 
                                               smallFont, color, null);
        }
    }

    /**
     * Every button starts with the idle icon. Left alignment keeps the icons of the stacked
     * buttons in one column.
     */
    protected void configureButton(JButton b)
    {
        b.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(b);
        b.setHorizontalAlignment(SwingConstants.LEFT);
    }

    // languages

    protected String[] languages;

    /**
     * Does nothing when no spell checker is available, leaving the combo box empty and languages
     * null.
     */
    protected void initLanguages()
    {
        spellChecker = SpellCheckerFactory.getSpellChecker();
        if (spellChecker != null) {
            languages = SpellCheckerFactory.getAvailableLanguages(false);

            DefaultComboBoxModel model = new DefaultComboBoxModel(
                SpellCheckerFactory.getAvailableLanguages(true));
            languageCombo.setModel(model);

            /*
             * Select the last selected language. If this fails, select
             * English. If this also fails, select the first available
             * language.
             */
            String language =
                SpellCheckerFactory.getSelectedLanguage();

            // Fallback order: the stored language, then "en", then the first entry. For example, a
            // stored "fr" that is not in languages falls back to "en" if present, otherwise to
            // languages[0] at index 0.
            if (language == null) {
                language = "en";
            }

            int index = StringUtil.indexOf(languages, language);
            if (index < 0) {
                language = "en";
                index = StringUtil.indexOf(languages, language);
                if (index < 0) {
                    index = 0;
                    language = languages[0];
                }
            }

            // Stores the language actually chosen, so later reads of getSelectedLanguage agree
            // with the combo box.
            SpellCheckerFactory.setSelectedLanguage(language);

            /*
	     * Do this AFTER changing the combo box model. This avoids
	     * receiving a useless ActionEvent.
	     */
            languageCombo.setSelectedIndex(index);
            // The listener is added only after the initial selection, so setting the index above
            // does not call selectLanguage.
            languageCombo.setActionCommand("selectLanguage");
            languageCombo.addActionListener(this);
        }
    }

    /**
     * getSelectedValue is null when the selection is cleared, for example when setListData
     * replaces the list. In that case the field keeps its text.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        String selected = (String) suggestionList.getSelectedValue();
        if (selected != null) {
            replacementField.setText(selected);
        }
    }

    /**
     * Dispatches on the action command, so buttons, F keys, Enter in the replacement field and the
     * language combo all go through here. Unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if ("start".equals(command)) {
            start();
        } else if ("stop".equals(command)) {
            stop();
        } else if ("replace".equals(command)) {
            replace();
        } else if ("replaceAll".equals(command)) {
            replaceAll();
        } else if ("ignore".equals(command)) {
            ignore();
        } else if ("ignoreAll".equals(command)) {
            ignoreAll();
        } else if ("skipElement".equals(command)) {
            skipElement();
        } else if ("learn".equals(command)) {
            learn();
        } else if ("selectLanguage".equals(command)) {
            selectLanguage();
        } else if ("cancel".equals(command)) {
            cancel();
        }
    }

    // -----------------------------------------------------------------------
    // SpellCheckPane
    // -----------------------------------------------------------------------

    public JTextField getReplacementField()
    {
        return replacementField;
    }

    /**
     * Ends any running check first, while docView still refers to the old view, so its state and
     * any dictionary error alert belong to the old view and not to the new one.
     */
    public void setDocumentView(DocumentView docView)
    {
        if (!this.done) {
            setDone(true);
        }

        this.docView = docView;
        // Start is enabled only when there is a view with a document.
        this.startButton.setEnabled(
            docView != null && docView.getDocument() != null);
    }

    public DocumentView getDocumentView()
    {
        return this.docView;
    }

    /**
     * Starts spell checking the document view passed to the latest
     * invocation of {@link #setDocumentView setDocumentView()}.
     *
     * @return true if spell checking is finished;
     *         false if it is still in progress
     */
    public boolean spellCheck()
    {
        // Restarts from scratch even if a check is already running. Returns true when start()
        // finished at once (no errors, no spell checker, or no text), and false when the first
        // error is on screen waiting for the user.
        if (this.docView != null && docView.getDocument() != null) {
            if (!this.done) {
                setDone(true);
            }

            start();
            return this.done;
        } else {
            return true; // as if completed normally
        }
    }

    /**
     * Cancels spell checking.
     */
    public void cancel()
    {
        // Does nothing when idle, so calling it twice is harmless. Otherwise it resets state and
        // saves learned personal words.
        if (!this.done) {
            setDone(true);
        }
    }

    // -----------------------------------------------------------------------
    // Protected
    // -----------------------------------------------------------------------

    protected DocumentView docView;

    /**
     * Replaced on every start() so each run uses a fresh checker.
     */
    protected SpellChecker spellChecker = null;
    /**
     * True while no check runs. Every action method returns at once when it is set.
     */
    protected boolean done = true;

    // Currently selected bad word.
    protected TextOffset selectionMark = null;
    /**
     * Copies of the range last selected in the view for the flagged word or replacement.
     */
    protected TextOffset selectionDot = null;

    // Current word spell check result.
    protected int checkResult = 0;

    // Current spell check section.
    protected CheckableCharSequence charInput = null;

    /**
     * Shared empty list data used to clear the suggestion list.
     */
    protected static final String[] NO_SUGGESTIONS = new String[0];

    // Words ignored by the user during spell checking.
    protected HashMap ignoredWords = new HashMap();

    // Words replaced by the user during spell checking:
    // HashMap<badWord,goodWord>
    protected HashMap replacedWords = new HashMap();

    /**
     * Set by learn() when a word goes into the personal dictionary; setDone saves once and then
     * clears the flag.
     */
    protected boolean mustSavePersonalDictionaries = false;

    // Tree traversal.
    protected Traversal.TextNodeMatcher textNodeMatcher =
        new Traversal.TextNodeMatcher();

    /**
     * The only way the done flag changes. It always clears the current word, position, input and
     * the replace-all map, whether a run starts or ends. It saves personal dictionaries if learn()
     * marked them, and on failure shows an alert on the current view's panel.
     */
    protected void setDone(boolean done)
    {
        this.done = done;
        this.selectionMark = null;
        this.selectionDot = null;
        checkResult = 0;
        charInput = null;

        replacedWords.clear();
        if (mustSavePersonalDictionaries) {
            mustSavePersonalDictionaries = false;
            try {
                spellChecker.savePersonalDictionaries();
            } catch (IOException e) {
                Alert.showError(docView.getPanel(),
                                Msg.msg("SCP.spellCheckerError",
                                        e.getClass().getName(), e.getMessage()));
            }
        }

        errorField.setText("");
        badWordField.setText("");
        replacementField.setText("");
        suggestionList.setListData(NO_SUGGESTIONS);

        String label;
        String cmd;

        if (done) {
            label = Msg.msg("SCP.start");
            cmd = "start";
        } else {
            label = Msg.msg("SCP.stop");
            cmd = "stop";
        }
        startButton.setText(label);
        startButton.setActionCommand(cmd);

        // Idle buttons all show icon 0. Running buttons show F2 to F8 in the same order as
        // registerKeyBoardActions.
        if (done) {
            startButton.setIcon(functionKeyIcons[0]);
            replaceButton.setIcon(functionKeyIcons[0]);
            replaceAllButton.setIcon(functionKeyIcons[0]);
            ignoreButton.setIcon(functionKeyIcons[0]);
            ignoreAllButton.setIcon(functionKeyIcons[0]);
            skipElementButton.setIcon(functionKeyIcons[0]);
            learnButton.setIcon(functionKeyIcons[0]);
        } else {
            startButton.setIcon(functionKeyIcons[1]);
            replaceButton.setIcon(functionKeyIcons[2]);
            replaceAllButton.setIcon(functionKeyIcons[3]);
            ignoreButton.setIcon(functionKeyIcons[4]);
            ignoreAllButton.setIcon(functionKeyIcons[5]);
            skipElementButton.setIcon(functionKeyIcons[6]);
            learnButton.setIcon(functionKeyIcons[7]);
        }

        // Controls that act on a current error are usable only during a run. showResult may
        // disable replaceAll, ignoreAll and learn again for errors that are not word errors.
        replacementField.setEnabled(!done);
        suggestionList.setEnabled(!done);
        replaceButton.setEnabled(!done);
        replaceAllButton.setEnabled(!done);
        ignoreButton.setEnabled(!done);
        ignoreAllButton.setEnabled(!done);
        skipElementButton.setEnabled(!done);
        learnButton.setEnabled(!done);
    }

    /**
     * Order matters: setDone(false) clears the last run's state before the new input is built, and
     * is undone by setDone(true) if no input can be built.
     */
    protected void start()
    {
        /*
         * Grab a fresh SpellChecker each time a spell check operation
         * starts.
         */
        spellChecker = SpellCheckerFactory.getSpellChecker();
        if (spellChecker == null) {
            Alert.showError(docView.getPanel(), Msg.msg("SCP.noDictionaries"));
            return;
        }

        setDone(false);

        // Clears any earlier "completed" status message.
        ShowStatus.showStatus("");

        charInput = createCharSequence();

        if (charInput == null) {
            setDone(true);
            return;
        }

        spellChecker.setInput(charInput);

        try {
            // The first error, if any, is shown; with no errors at all, showResult reports
            // completion and the run ends at once.
            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Shows the exception class and message over the view's panel, then ends the run. Every
     * action's SpellException lands here.
     */
    protected void spellCheckerError(Exception e)
    {
        String message = Msg.msg("SCP.spellCheckerError",
            e.getClass().getName(), e.getMessage());
        Alert.showError(docView.getPanel(), message);

        setDone(true);
    }

    /**
     * Returns null when the view has no mark manager, or when there is no caret because the
     * document holds no text (after an alert). Otherwise it returns a sequence starting at the
     * caret or at the later end of the selection, moved back to the start of the word it falls in.
     */
    protected CheckableCharSequence createCharSequence()
    {
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return null;
        }

        TextLocation dot = markManager.getDot();

        if (dot == null) {
            // Document is empty (no text).
            Alert.showError(docView.getPanel(),
                            Msg.msg("SCP.documentContainsNoText"));
            return null;
        }

        TextLocation start = dot;
        TextLocation mark = markManager.getMark();

        // If there is a selection, start spell checking from whichever of
        // dot and mark comes last. Otherwise start spell checking from the
        // caret position.
        if (mark != null) {
            TextNode markedTextNode = mark.getTextNode();
            int markedOffset = mark.getOffset();

            TextNode dotTextNode = dot.getTextNode();
            int dotOffset = dot.getOffset();

            if (markedTextNode == dotTextNode) {
                // Same node: the larger offset is later. For example, mark at 7 and dot at 3 start
                // the check at 7.
                if (markedOffset > dotOffset) {
                    start = mark;
                }
            } else {
                // Searches forward from the mark's node for the dot's node. A null result means
                // the dot's node does not follow the mark's node, so the mark is the later end.
                this.textNodeMatcher.searchedNode = dotTextNode;

                if (Traversal.traverseAfter(
                        markedTextNode, textNodeMatcher) == null) {

                    start = mark;
                }
            }
        }

        TextOffset texo = new TextOffset(
            start.getTextNode(), start.getOffset());

        // Avoid splitting a word between two calls to
        // spellChecker.setInput().

        char[] startText = texo.text.getTextChars();
        // Moves back only inside this one text node, and only when the start sits on a non-space
        // character. Trace: in "say hello" at offset 6 ('l'), the offset moves back through 'e'
        // and 'h' to 4 and stops at the space.
        if ((texo.offset < startText.length)
            && !XMLUtil.isXMLSpace(startText[texo.offset])) {

            // "fddog dog|" -> "fddog ^dog|"
            while (texo.offset > 0) {
                if (!XMLUtil.isXMLSpace(startText[texo.offset-1])) {
                    --texo.offset;
                } else {
                    break;
                }
            }
        }

        // Built from a new TextOffset, so later offset changes here do not touch the mark
        // manager's locations.
        return new CheckableCharSequence(null, texo, null, null, 1, null);
    }

    /**
     * Loops over checkNext() results until it finds an error to show, or ends the run on 0. Word
     * errors found among ignoredWords are skipped, and those found in replacedWords are replaced
     * without asking. It then selects the flagged text, fills the form, and moves focus to the
     * replacement field.
     */
    protected void showResult()
        throws SpellException
    {
        while (true) {
            switch (checkResult) {
            case 0: // no more errors
                ShowStatus.showStatus(Msg.msg("SCP.spellCheckingCompleted"));
                setDone(true);
                return;

            case 2: // unknown word
            case 3: // wrong capitalization
                {
                    String bad = spellChecker.getWord();

                    if (ignoredWords.containsKey(bad)) {
                        // Skip.
                        checkResult = spellChecker.checkNext();
                        continue;
                    } else {
                        String good = (String) replacedWords.get(bad);
                        if (good != null) {
                            // Already replaced.
                            replaceBadWord(good);
                            checkResult = spellChecker.checkNext();
                            continue;
                        }
                    }
                }
                // fall thru.
            case 4: // duplicated words
            case 5: // bad punctuation
                // Show it.
                break;

            // Any other code, including 1, is never shown; the loop just moves on.
            default:
                checkResult = spellChecker.checkNext();
                continue;
            }

            break;
        }

        String bad = spellChecker.getWord();
        this.badWordField.setText(bad);

        // The flagged range runs from the checker's position to that position plus the word's
        // length, mapped back to document text nodes.
        int bpos = spellChecker.getPosition();
        selectShowText(charInput.getTextOffset(bpos),
                       charInput.getTextOffset(bpos + bad.length()));

        boolean wrongWord = false;

        switch (checkResult) {
        case 2:
            errorField.setText(Msg.msg("SCP.unknownWord"));
            wrongWord = true;
            break;
        case 3:
            errorField.setText(Msg.msg("SCP.wrongCap"));
            wrongWord = true;
            break;
        case 4:
            errorField.setText(Msg.msg("SCP.duplicatedWords"));
            break;
        case 5:
            errorField.setText(Msg.msg("SCP.badPunctuation"));
            break;
        }

        // Replace All, Ignore All and Learn act on a single word, so they are enabled only for
        // codes 2 and 3.
        replaceAllButton.setEnabled(wrongWord);
        ignoreAllButton.setEnabled(wrongWord);
        learnButton.setEnabled(wrongWord);

        if (wrongWord) {
            Object[] suggArray = spellChecker.getSuggestions().toArray();
            suggestionList.setListData(suggArray);

            if (suggArray.length > 0) {
                replacementField.setText((String) suggArray[0]);
            } else {
                // With no suggestions the bad word is prefilled and fully selected, so typing
                // overwrites it.
                replacementField.setText(bad);
                replacementField.selectAll();
            }
        } else {
            suggestionList.setListData(NO_SUGGESTIONS);
            replacementField.setText("");
        }

        suggestionList.ensureIndexIsVisible(0);
        // Focus goes here so the user can edit at once and press Enter to replace.
        replacementField.requestFocus();
    }

    protected void selectShowText(TextOffset start, TextOffset end)
    {
        // Copies are kept so later changes to the passed offsets do not move the stored selection.
        selectionMark = start.copy();
        selectionDot = end.copy();

        docView.selectShowText(selectionMark.text, selectionMark.offset,
                               selectionDot.text, selectionDot.offset);
    }

    /**
     * Returns null and changes nothing when the replacement equals the bad word. Otherwise it
     * returns the bad word whether or not the range could be edited. After an edit it points the
     * checker at a new sequence starting just past the inserted text.
     */
    protected String replaceBadWord(String replacement)
    {
        String bad = spellChecker.getWord();
        if (bad.equals(replacement)) {
            return null;
        }

        int bpos = spellChecker.getPosition();

        TextOffset b1 = charInput.getTextOffset(bpos);
        // Both ends are computed before any edit, because cutting the text would invalidate the
        // positions in the old sequence.
        TextOffset b2 = charInput.getTextOffset(bpos + bad.length());

        TextEditor textEditor = docView.getTextEditor();

        if (textEditor.canEdit(b1.text, b1.offset, b2.text, b2.offset)) {
            /* Replace the text between b1 and b2. */

            MarkManager markManager = docView.getMarkManager();
            // Marking and editing are batched so the cut and insert form one document change with
            // one undo description. Marking ends only after the new selection is set.
            markManager.beginBatchMarking();

            Document document = docView.getDocument();
            document.beginBatchEditing();

            textEditor.cutChars(b1.text, b1.offset, b2.text, b2.offset);
            // An empty replacement just deletes the bad word.
            if (replacement.length() > 0) {
                b1.text.insertText(b1.offset, replacement);
            }

            document.endBatchEditing();
            docView.describeUndo(Msg.msg("SCP.fixSpelling"));

            selectionMark = b1.copy();
            // b1 now moves past the inserted text; it becomes both the selection end and the
            // restart point for checking.
            b1.offset += replacement.length();
            selectionDot = b1.copy();
            docView.selectShowText(selectionMark.text, selectionMark.offset,
                                   selectionDot.text, selectionDot.offset);

            markManager.endBatchMarking();

            // Since the document has changed, restart the input after the
            // replaced word.

            charInput = new CheckableCharSequence(null, b1, null, null, 1, null);
            spellChecker.setInput(charInput);
            return bad;

        } else {
            return bad;
        }
    }

    // --- Actions --

    protected void stop()
    {
        // F2 and the start button in its running state both arrive here.
        cancel(); // Yes, stop means cancel.
    }

    protected void replace()
    {
        // Learns bad-to-replacement only for word errors (2 and 3), and only when the text
        // actually changed (bad not null). Duplicated words and punctuation are just replaced.
        if (done) {
            return;
        }

        String replacement = replacementField.getText();

        try {
            String bad = replaceBadWord(replacement);

            if (bad != null
                && (checkResult == 2
                    || checkResult == 3)) {

                // Learn bad=>replacement for the rest of the session.
                learnSuggestion(bad, replacement);
            }

            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Does nothing for a blank suggestion or one among the first three list entries. For example,
     * with suggestions their, there, three, the, typing "the" is learned but "there" is not.
     * Learned pairs go to the "<temporary>" dictionary.
     */
    protected void learnSuggestion(String bad, String suggestion)
        throws SpellException
    {
        if (suggestion.trim().length() == 0) {
            return;
        }

        boolean learn = true;

        // Only if not equal to first 3 suggestions.
        ListModel model = suggestionList.getModel();
        int count = Math.min(3, model.getSize());

        for (int i = 0; i < count; ++i) {
            String sugg = (String) model.getElementAt(i);
            if (suggestion.equals(sugg)) {
                learn = false;
                break;
            }
        }

        if (learn) {
            spellChecker.learnSuggestion(bad, suggestion, "<temporary>");
        }
    }

    /**
     * Besides replacing this occurrence, it records bad-to-replacement so showResult replaces
     * later matches on its own until the run ends.
     */
    protected void replaceAll()
    {
        if (done) {
            return;
        }

        String replacement = replacementField.getText();

        try {
            String bad = replaceBadWord(replacement);
            if (bad != null) {
                replacedWords.put(bad, replacement);
                learnSuggestion(bad, replacement);
            }

            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Moves to the next error without changing the text or recording anything.
     */
    protected void ignore()
    {
        if (done) {
            return;
        }

        try {
            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    protected void ignoreAll()
    {
        if (done) {
            return;
        }

        try {
            String badWord = spellChecker.getWord();
            // Stored as both key and value; only the key is read, by showResult.
            ignoredWords.put(badWord, badWord);

            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Scans forward one character at a time from the current error. It keeps going while the
     * characters lie in text nodes whose parent is a descendant of the first node's parent, then
     * restarts checking at the first character outside. For example, with an error in "foo" of
     * <p>foo<b>bar</b></p><q>baz</q>, "bar" is skipped because b is inside p, and checking resumes
     * at "baz".
     */
    protected void skipElement()
    {
        if (done) {
            return;
        }

        int bpos = spellChecker.getPosition();

        TextOffset texo = new TextOffset();
        // texo is filled in place and reused on each step of the loop below.
        charInput.getTextOffset(bpos, texo);

        TextNode curTextNode = texo.text;
        Tree parent = curTextNode.getParent();

        int length = charInput.length();
        ++bpos;

        while (bpos < length) {
            charInput.getTextOffset(bpos, texo);

            TextNode nextTextNode = texo.text;
            if (nextTextNode != curTextNode) {
                Tree nextParent = nextTextNode.getParent();
                if (nextParent.isDescendantOf(parent)) {
                    curTextNode = nextTextNode;
                } else {
                    break;
                }
            }

            ++bpos;
        }

        // The end of the sequence was reached inside the skipped element, so the run ends as
        // completed.
        if (bpos >= length) {
            ShowStatus.showStatus(Msg.msg("SCP.spellCheckingCompleted"));
            setDone(true);
            return;
        }

        try {
            charInput = new CheckableCharSequence(null, texo, null, null, 1, null);
            spellChecker.setInput(charInput);

            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Uses the personal dictionary when a path is configured, and marks it for saving when the run
     * ends. Otherwise the word goes into "<temporary>".
     */
    protected void learn()
    {
        if (done) {
            return;
        }

        try {
            String bad = spellChecker.getWord();

            String personalDic = SpellCheckerFactory.getPersonalDictionaryPath();

            if (personalDic != null) {
                spellChecker.learnWord(bad, "<personal>");
                mustSavePersonalDictionaries = true;
            } else {
                spellChecker.learnWord(bad, "<temporary>");
            }

            checkResult = spellChecker.checkNext();
            showResult();
        } catch (SpellException e) {
            spellCheckerError(e);
        }
    }

    /**
     * Always stores the chosen language in the factory. During a run it also switches the checker
     * and restarts at the current word, so that word is checked again against the new
     * dictionaries. Any exception ends the run through spellCheckerError.
     */
    protected void selectLanguage()
    {
        int index = languageCombo.getSelectedIndex();

        try {
            SpellCheckerFactory.setSelectedLanguage(languages[index]);

            if (!done) {
                spellChecker.setSelectedLanguage(languages[index]);

                // resume with new language (dictionaries) on current word.
                int bpos = spellChecker.getPosition();
                TextOffset b1 = charInput.getTextOffset(bpos);

                charInput = new CheckableCharSequence(null, b1, null, null, 1, null);
                spellChecker.setInput(charInput);

                checkResult = spellChecker.checkNext();
                showResult();
            }
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }
}
