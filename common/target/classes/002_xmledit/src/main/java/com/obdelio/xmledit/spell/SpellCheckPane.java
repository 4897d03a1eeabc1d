package com.obdelio.xmledit.spell;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.guiutil.TextIcon;
import com.obdelio.xmledit.guiutil.ThinBorder;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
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

/*
   This JPanel is the content of a modeless "Check Spelling" dialog.

   A SpellCheckPane uses a SpellCheckHelper to check the text of the
   document shown in a DocumentView. Each reported error may be replaced,
   ignored or learned; checking starts at the selected element, or else
   at the caret position.
*/

public class SpellCheckPane extends JPanel
   implements ActionListener, ListSelectionListener {
   // Index 0 is the inactive icon; indexes 1 to 7 show the keys F2 to F8.
   protected TextIcon functionKeyIcons[] = new TextIcon[8];

   protected JTextField errorField;
   protected JTextField curLangField;
   protected JTextField badWordField;
   protected JTextField replacementField;
   protected JList suggestionList;
   protected JComboBox languageCombo;

   protected JButton startButton;
   protected JButton replaceButton;
   protected JButton replaceAllButton;
   protected JButton ignoreButton;
   protected JButton ignoreAllButton;
   protected JButton skipElementButton;
   protected JButton learnButton;

   protected String languages[];

   protected DocumentView docView;

   protected SpellChecker spellCheck = null;
   protected SpellCheckHelper helper = null;
   protected int checkResult = 0;
   protected boolean done = true;
   
   protected Element selectedElement = null;
   protected TextOffset selectionMark = null;
   protected TextOffset selectionDot = null;

   public SpellCheckPane(boolean sideBySide) {
      super(new GridBagLayout());
      registerKeyBoardActions();
      createFunctionKeyIcons();

      GridBagConstraints g = new GridBagConstraints();
      g.insets.left = 2;
      g.insets.right = 2;
      g.anchor = GridBagConstraints.NORTHWEST;

      // Form.

      JPanel form = createForm();

      g.gridx = 0;
      g.gridy = 0;
      if (sideBySide) {
         // Side by side, the form spans the seven button rows in column 0. Otherwise the buttons
         // stack below the form in the same column.
         g.gridheight = 7;
      }
      g.fill = GridBagConstraints.BOTH;
      g.weightx = 1;
      g.weighty = 1;
      add(form, g);

      // Buttons / Controls.

      String label = Msg.msg("SCP.start");
      startButton = new JButton(label);
      startButton.setActionCommand("start");
      startButton.addActionListener(this);

      if (sideBySide) {
         g.gridx = 1;
         g.gridy = 0;
         g.gridheight = 1;
      } else {
         g.gridy++;
      }
      g.fill = GridBagConstraints.HORIZONTAL;
      g.weightx = 0;
      g.weighty = 0;
      if (sideBySide) {
         g.insets.top = 2;
         g.insets.left = 7;
      } else {
         g.insets.left = 2;
      }

      add(startButton, g);
      configureButton(startButton);

      label = Msg.msg("SCP.replace");
      replaceButton = new JButton(label);
      replaceButton.setActionCommand("replace");
      replaceButton.addActionListener(this);

      g.gridy++;
      g.insets.top = 1;
      add(replaceButton, g);
      configureButton(replaceButton);

      label = Msg.msg("SCP.replaceAll");
      replaceAllButton = new JButton(label);
      replaceAllButton.setActionCommand("replaceAll");
      replaceAllButton.addActionListener(this);

      g.gridy++;
      add(replaceAllButton, g);
      configureButton(replaceAllButton);

      label = Msg.msg("SCP.ignore");
      ignoreButton = new JButton(label);
      ignoreButton.setActionCommand("ignore");
      ignoreButton.addActionListener(this);

      g.gridy++;
      add(ignoreButton, g);
      configureButton(ignoreButton);

      label = Msg.msg("SCP.ignoreAll");
      ignoreAllButton = new JButton(label);
      ignoreAllButton.setActionCommand("ignoreAll");
      ignoreAllButton.addActionListener(this);

      g.gridy++;
      add(ignoreAllButton, g);
      configureButton(ignoreAllButton);

      label = Msg.msg("SCP.skipElement");
      skipElementButton = new JButton(label);
      skipElementButton.setActionCommand("skipElement");
      skipElementButton.addActionListener(this);

      g.gridy++;
      add(skipElementButton, g);
      configureButton(skipElementButton);

      label = Msg.msg("SCP.learn");
      learnButton = new JButton(label);
      learnButton.setActionCommand("learn");
      learnButton.addActionListener(this);

      g.gridy++;
      g.insets.bottom = 2;
      add(learnButton, g);
      configureButton(learnButton);

      initLanguages();

      // Then.

      setDone(true);
   }

   protected JPanel createForm() {
      JPanel form = new JPanel(new GridBagLayout());
      GridBagConstraints g = new GridBagConstraints();
      g.insets.top = 2;
      g.insets.left = 2;
      g.anchor = GridBagConstraints.WEST;

      errorField = new JTextField(18);
      errorField.setEditable(false);
      ThinBorder thinBorder = new ThinBorder(getBackground(), false, 0, 0);
      errorField.setBorder(thinBorder);
      errorField.setForeground(Color.red.darker());

      g.gridx = 0;
      g.gridy = 0;
      g.fill = GridBagConstraints.HORIZONTAL;
      g.weightx = 0.75;
      form.add(errorField, g);

      curLangField = new JTextField(2);
      curLangField.setEditable(false);
      curLangField.setBorder(thinBorder);

      g.gridx++;
      g.weightx = 0.25;
      g.insets.left = 1;
      g.insets.right = 2;
      form.add(curLangField, g);

      badWordField = new JTextField(20);
      badWordField.setEditable(false);
      badWordField.setBorder(thinBorder);

      g.gridx = 0;
      g.gridy++;
      g.gridwidth = 2;
      g.insets.top = 1;
      g.insets.left = 2;
      g.weightx = 1.0;
      form.add(badWordField, g);

      String text = Msg.msg("SCP.replaceWith");
      JLabel label = new JLabel(DialogUtil.buttonLabel(text));
      DialogUtil.setDisplayedMnemonic(label, text);
      
      g.insets.top = 2;
      g.gridy++;
      form.add(label, g);

      replacementField = new JTextField();
      // Pressing Enter in this field is the same as clicking Replace.
      replacementField.setActionCommand("replace");
      replacementField.addActionListener(this);
      
      g.gridy++;
      g.insets.top = 1;
      form.add(replacementField, g);
      label.setLabelFor(replacementField);

      text = Msg.msg("SCP.suggestions");
      label = new JLabel(DialogUtil.buttonLabel(text));
      DialogUtil.setDisplayedMnemonic(label, text);

      g.gridy++;
      g.insets.top = 2;
      form.add(label, g);

      suggestionList = new JList();
      suggestionList.addListSelectionListener(this);
      suggestionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
               // A double click both picks a suggestion and applies it at once.
               if (event.getClickCount() == 2) {
                  String selectedValue = 
                     (String)suggestionList.getSelectedValue();
                  if (selectedValue != null) {
                     replacementField.setText(selectedValue);
                     replace();
                  }
               }
            }
         });
      label.setLabelFor(suggestionList);

      JScrollPane suggestionsPane = new JScrollPane(suggestionList);
      
      g.gridy++;
      g.fill = GridBagConstraints.BOTH;
      g.weightx = 1;
      g.weighty = 1;
      g.insets.top = 1;
      form.add(suggestionsPane, g);
      
      JPanel languagePanel = new JPanel(new BorderLayout(2, 2));

      g.gridy++;
      g.fill = GridBagConstraints.NONE;
      g.weightx = 0;
      g.weighty = 0;
      g.insets.top = 2;
      g.insets.right = 0;
      g.insets.bottom = 2;
      form.add(languagePanel, g);

      text = Msg.msg("SCP.defaultLanguage");
      label = new JLabel(DialogUtil.buttonLabel(text));
      DialogUtil.setDisplayedMnemonic(label, text);

      languagePanel.add(label, BorderLayout.WEST);

      languageCombo = new JComboBox();
      languageCombo.setEditable(false);
      
      languagePanel.add(languageCombo, BorderLayout.CENTER);
      label.setLabelFor(languageCombo);

      return form;
   }

   /**
    * These key bindings call actionPerformed directly, even when the matching button is disabled.
    * F2 always sends "stop", which does nothing while idle.
    */
   protected void registerKeyBoardActions() {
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

   protected void createFunctionKeyIcons() {
      Font textFont = getFont();
      // The key label is two points smaller than the pane font but never below 10, so sizes 12, 11
      // and 10 all give 10.
      Font buttonTextFont = new Font(textFont.getFamily(), 
                                     Font.BOLD,
                                     Math.max(10, textFont.getSize()-2));

      Color buttonTextColor = getBackground().darker().darker();
      // The blue component is at least 192, which tints the darkened background toward blue.
      buttonTextColor = new Color(buttonTextColor.getRed(),
                                  buttonTextColor.getGreen(),
                                  Math.max(192, buttonTextColor.getBlue()));
      int n = 0;
      // The inactive icon has a null color. The loop labels index n as "F" + (1+n), so indexes 1
      // to 7 give F2 to F8.
      functionKeyIcons[n++] = new TextIcon(this, "F9", buttonTextFont,
                                           null, null);

      for ( ; n < functionKeyIcons.length; ++n) {
         functionKeyIcons[n] = new TextIcon(this, "F" + (1+n), buttonTextFont,
                                            buttonTextColor, null);
      }
   }

   protected void configureButton(JButton button) {
      button.setIcon(functionKeyIcons[0]);
      DialogUtil.setIconic(button);
      button.setHorizontalAlignment(SwingConstants.LEFT);
   }

   protected void initLanguages() {
      if (SpellCheckerFactory.createSpellChecker() != null) {
         languages = SpellCheckerFactory.getAvailableLanguages(false);
         // The combo shows one list of languages while the code indexes another by the combo's
         // selected index, so both calls must return the same languages in the same order.
         languageCombo.setModel(new DefaultComboBoxModel(SpellCheckerFactory.getAvailableLanguages(true)));

         // Which language to select by default ?
         // (1) Select the language in which the user has last spell checked
         //     a text.
         // (2) Otherwise pick "en" if a dictionary for "en" is installed.
         // (3) Otherwise pick the first dictionary installed.

         String selected = SpellCheckerFactory.getLastSelectedLanguage();
         if (selected == null) {
            selected = "en";
         }

         int n = StringUtil.indexOf(languages, selected);
         if (n < 0) {
            n = StringUtil.indexOf(languages, "en");
            if (n < 0) {
               n = 0;
               selected = languages[0];
            }
         }
         languageCombo.setSelectedIndex(n);
         SpellCheckerFactory.setLastSelectedLanguage(languages[n]);

         // The listener is added after the initial setSelectedIndex, so that selection does not
         // trigger selectLanguage.
         languageCombo.setActionCommand("selectLanguage");
         languageCombo.addActionListener(this);
      }
   }

   //-----------------------------------------------------------------------

   public void valueChanged(ListSelectionEvent event) {
      // The value is null when the selection is cleared, for example by setListData. In that case
      // the field keeps its text.
      String selectedValue = (String)suggestionList.getSelectedValue();
      if (selectedValue != null) {
         replacementField.setText(selectedValue);
      }
   }

   public void actionPerformed(ActionEvent event) {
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
   
   //-----------------------------------------------------------------------
   
   public JTextField getReplacementField() {
      return replacementField;
   }
   
   /**
    * Any running check is ended first, because the helper's positions refer to the previous view's
    * document.
    */
   public void setDocumentView(DocumentView docView) {
      if (!done) {
         setDone(true);
      }
      
      this.docView = docView;
      startButton.setEnabled(docView != null && docView.getDocument() != null);
   }
   
   public DocumentView getDocumentView() {
      return docView;
   }
   
   /**
    * Returns false only when checking stopped on a reported error and now waits for the user. It
    * returns true when there is no document, when nothing is left to report, or when checking
    * could not start or failed.
    */
   public boolean spellCheck() {
      if (docView == null || docView.getDocument() == null) {
         // No document to check.
         return true;
      }
      
      if (!done) {
         // Must stop first.
         setDone(true);
      }

      start();
      
      return done;
   }
   
   public void cancel() {
      if (!done) {
         setDone(true);
      }
   }

   //-----------------------------------------------------------------------

   protected void setDone(boolean done) {
      // Clears the per-error state. When done, it also saves learned words and discards the
      // helper, so the next start begins a new check.
      this.done = done;
      checkResult = 0;
      selectedElement = null;
      selectionMark = null;
      selectionDot = null;
      
      showStatus("", false); // selection=false
      
      if (done) {
         // Save any new word that may have been learned.
         SpellCheckerFactory.savePersonalDictionaries();
         helper = null;
      }
      
      errorField.setText("");
      curLangField.setText("");
      badWordField.setText("");
      replacementField.setText("");
      suggestionList.setListData(NO_SUGGESTIONS);

      String label, action;
      if (done) {
         label = Msg.msg("SCP.start");
         action = "start";
      } else {
         label = Msg.msg("SCP.stop");
         action = "stop";
      }
      
      startButton.setText(label);
      startButton.setActionCommand(action);

      // While idle, every button shows the inactive icon. While running, the buttons show F2 to
      // F8, matching registerKeyBoardActions.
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
      
      replacementField.setEnabled(!done);
      suggestionList.setEnabled(!done);
      replaceButton.setEnabled(!done);
      replaceAllButton.setEnabled(!done);
      ignoreButton.setEnabled(!done);
      ignoreAllButton.setEnabled(!done);
      skipElementButton.setEnabled(!done);
      learnButton.setEnabled(!done);
   }

   protected void showStatus(String message, boolean selection) {
      ShowStatus.showStatus(message);
   }

   protected final static String NO_SUGGESTIONS[] = new String[0];

   protected void start() {
      // The checker is created once and then reused. Later runs only reconfigure it.
      if (spellCheck == null) {
         spellCheck = SpellCheckerFactory.createSpellChecker();
         if (spellCheck == null) {
            Alert.showError(docView.getPanel(),
                            Msg.msg("SCP.noDictionaries"));
            return;
         }
      } else {
         SpellCheckerFactory.configureSpellChecker(spellCheck);
      }

      // languages is only filled when a checker could be created during construction.
      SpellCheckerFactory.
         setLastSelectedLanguage(languages[languageCombo.getSelectedIndex()]);

      // This switches the pane to the running state before the helper is set up. If initHelper
      // fails, setDone(true) reverts that state and drops the helper.
      setDone(false);

      helper = new SpellCheckHelper(spellCheck);
      if (!initHelper()) {
         setDone(true);
         return;
      }

      try {
         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }
   
   /**
    * Returns false when there is no mark manager or no caret. A selected element is checked as a
    * whole. Otherwise checking starts at the later of mark and dot.
    */
   protected boolean initHelper() {
      MarkManager markManager = docView.getMarkManager();
      if (markManager == null) {
         return false;
      }

      Element element = docView.getSelectedElement(false);

      if (element != null) {
         helper.initCheck(element);
         return true;
      }

      // No element selected (but something may be selected).

      TextLocation mark = null;
      TextLocation dot = markManager.getDot();

      if (dot == null) {
         // Nothing selected.
         Alert.showError(docView.getPanel(), Msg.msg("SCP.documentContainsNoText"));
         return false;
      }

      mark = markManager.getMark();

      // If both mark and dot are set, start checking at whichever of them
      // comes last in the document. Otherwise, start checking at dot.

      TextLocation checkAt = dot;

      if (mark != null) {
         TextNode markText = mark.getTextNode();
         int markOffset = mark.getOffset();

         TextNode dotText = dot.getTextNode();
         int dotOffset = dot.getOffset();

         if (markText == dotText) {
            if (markOffset > dotOffset) {
               checkAt = mark;
            }
         } else {
            // traverseAfter searches forward from markText for dotText. Finding it means dot comes
            // after mark. The matcher object is reused on every call.
            textNodeMatcher.searchedNode = dotText;
            XNode node = Traversal.traverseAfter(markText, textNodeMatcher);
            if (node == null) {
               // 'dotText' does not follow 'markText': mark comes last.
               checkAt = mark;
            }
         }
      }

      helper.initCheck(checkAt.getTextNode(), checkAt.getOffset());
      return true;
   }

   protected Traversal.TextNodeMatcher textNodeMatcher = 
      new Traversal.TextNodeMatcher();
   
   protected void spellCheckerError(Exception e) {
      Alert.showError(docView.getPanel(),
                      Msg.msg("SCP.spellCheckerFailure", MiscUtil.reason(e)));
      setDone(true);
   }

   /**
    * checkResult codes: 0 ends the check, 1 is an automatic replacement applied here, 2 to 5 are
    * errors shown to the user, and any other value is skipped by checking again. The loop only
    * exits on 0 or on 2 to 5.
    */
   protected void showResult() throws IOException, SpellException {
      while (true) {
         switch (checkResult) {
         default:
            checkResult = helper.checkNext();
            continue;
         case 0:
            // End of document reached.
            setDone(true);
            showStatus(Msg.msg("SCP.spellCheckingCompleted"), true);
            return;
         // Words learned by Replace All come back with code 1, so their later occurrences are
         // replaced here without stopping.
         case 1:
            // Apply any automatic replacement for this word.
            String word = helper.getWord();
            String replacement = helper.getReplacement(word);
            // A null replacement leaves the word unchanged, because replaceBadWord ignores it.
            replaceBadWord(replacement);
            checkResult = helper.checkNext();
            continue;
         case 2:
         case 3:
         case 4:
         case 5:
            break;
         }
         break;
      }

      String word = helper.getWord();

      setField(badWordField, word);
      
      selectWord(helper.getCurrentXNode(),
                 helper.getCurrentOffset(),
                 word.length());

      // Suggestions, Replace All, Ignore All and Learn only apply to a single misspelled word
      // (codes 2 and 3). Duplicated words and bad punctuation allow only Replace, Ignore and Skip.
      boolean suggestionsEnabled = false;
      switch (checkResult) {
      case 2:
         setField(errorField, Msg.msg("SCP.unknownWord"));
         suggestionsEnabled = true;
         break;
      case 3:
         setField(errorField, Msg.msg("SCP.wrongCap"));
         suggestionsEnabled = true;
         break;
      case 4:
         setField(errorField, Msg.msg("SCP.duplicatedWords"));
         break;
      case 5:
         setField(errorField, Msg.msg("SCP.badPunctuation"));
         break;
      default:
         break;
      }

      String language = helper.getCurrentLanguage();
      setField(curLangField, (language == null) ? "" : language);

      replaceAllButton.setEnabled(suggestionsEnabled);
      ignoreAllButton.setEnabled(suggestionsEnabled);
      learnButton.setEnabled(suggestionsEnabled);

      if (suggestionsEnabled) {
         String[] suggestions = helper.getSuggestions().toArray();
         suggestionList.setListData(suggestions);

         if (suggestions.length > 0) {
            replacementField.setText(suggestions[0]);
         } else {
            // No suggestion: offer the bad word itself for editing.
            replacementField.setText(word);
            replacementField.selectAll();
         }
      } else {
         suggestionList.setListData(NO_SUGGESTIONS);
         replacementField.setText("");
      }
      
      // Scrolls back to the top of the new suggestion list.
      suggestionList.ensureIndexIsVisible(0);
      // Focus goes to the replacement field, where Enter sends "replace" (see its action command).
      replacementField.requestFocus();
   }

   protected final static void setField(JTextField field, String text) {
      field.setText(text);

      // Moving the caret to 0 shows the start of text too long for the field.
      if (text != null && text.length() > 0) {
         field.setCaretPosition(0);
      }
   }

   protected void selectWord(XNode currentXNode, int offset, int len) {
      selectedElement = null;
      selectionMark = null;
      selectionDot = null;
      
      if (currentXNode instanceof Attribute) {
         Attribute currentAttr = (Attribute)currentXNode;
         selectedElement = currentAttr.element;
         
         docView.selectShowNode(selectedElement);

         StringBuffer text = new StringBuffer(currentAttr.value);
         // The closing marker is inserted first, so that offset still points at the word when the
         // opening marker goes in; len grows by 2 to cover both markers.
         text.insert(offset+len, '\u00ab'); // No 171
         text.insert(offset, '\u00bb');     // No 187
         len += 2;

         // Shorten long attribute values around the bad word.
         int n = text.length();
         // Long attribute values are cut to about 54 characters around the marked word. For
         // example, a 100-character value with the word at offset 60 and len 7 is 102 characters
         // with markers (len 9). The front loses 24 characters and gains "...", giving 81
         // characters with the word now at 39. The tail then loses 27 characters and gains "...",
         // for 57 in all.
         if (n > 54) {
            final int NGUARDS = 3;
            // maxlen is never smaller than the marked word, so a long word is not cut.
            int maxlen = Math.max(54, len);

            // The front is only trimmed when more than NGUARDS characters precede the word, and it
            // never removes more than the characters before the word.
            if (offset > NGUARDS) {
               int delete = offset;

               int trim = (n - maxlen)/2;
               if (trim > 0) {
                  delete = Math.min(trim, offset);
               }

               text.delete(0, delete);
               text.insert(0, "...");

               n -= delete;
               n += 3;

               offset -= delete;
               offset += 3;

            }

            if (n > 54) {
               // The tail is trimmed only past the closing marker, so the marked word always stays
               // whole, even when it alone exceeds 54 characters.
               int trim = n - Math.max(54, offset+len);
               if (trim > 0) {
                  text.delete(n-trim, n);
                  text.append("...");
               }
            }
         }

         showStatus(Msg.msg("SCP.checkingAttribute",
                            currentAttr.name.format(true, currentAttr.element),
                            text.toString()),
                    false);
      } else {
         TextNode currentTextNode = (TextNode)currentXNode;
         
         selectionMark = new TextOffset(currentTextNode, offset);
         selectionDot = new TextOffset(currentTextNode, offset+len);

         docView.selectShowText(selectionMark.text, selectionMark.offset,
                                selectionDot.text, selectionDot.offset);
         showStatus("", false);
      }
   }

   /**
    * Returns the bad word when the replacement is non-null and differs from it, including when
    * read-only content prevents the change. Returns null when nothing differs.
    */
   protected String replaceBadWord(String replacement) {
      String badWord = helper.getWord();

      if (replacement != null && !replacement.equals(badWord)) {
         XNode currentXNode = helper.getCurrentXNode();
         int currentOffset = helper.getCurrentOffset();
         // This local shadows the field done. Here it only records whether the content can be
         // edited.
         boolean done;
            
         if (currentXNode instanceof Attribute) {
            done = ((Attribute)currentXNode).element.isEditable();
         } else {
            done = ((TextNode)currentXNode).isEditable();
         }
         if (!done) {
            // Cannot replace in read-only content.
            return badWord;
         }

         // Combine all markEdited() operations into one single "Fix
         // Spelling" xmledit.Edition.
         MarkManager markManager = docView.getMarkManager();
         markManager.beginBatchMarking();

         helper.replaceBadWord(badWord, replacement);
            
         docView.describeUndo(Msg.msg("SCP.fixSpelling"));
            
         // The replacement's length is used, so the new word is selected even when it is shorter
         // or longer than the bad word.
         selectWord(currentXNode, currentOffset, replacement.length());

         markManager.endBatchMarking();
         
         return badWord;
      } else {
         return null;
      }
   }

   protected void stop() {
      cancel();
   }

   protected void replace() {
      // Every handler checks done itself, because function keys still fire when the buttons are
      // disabled.
      if (done) {
         return;
      }
      
      String replacement = replacementField.getText();

      try {
         String badWord = replaceBadWord(replacement);
         // Only unknown or miscapitalized words had suggestions shown, so only those can teach a
         // new one.
         if (badWord != null &&
             (checkResult == 2 ||
              checkResult == 3)) {
            // Offers a new suggestion?
            learnSuggestion(badWord, replacement);
         }

         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }

   protected void learnSuggestion(final String badWord, final String replacement)
      throws SpellException {
      // Blank replacements, such as one that deletes a duplicated word, are never learned as
      // suggestions.
      if (replacement.trim().length() == 0) {
         return;
      }

      ListModel listModel = suggestionList.getModel();

      // Only the first three suggestions count as already offered. For example, a replacement
      // equal to the fourth of five suggestions is still learned.
      int nShown = Math.min(3, listModel.getSize());
      boolean offersANewSuggestion = true;

      for (int n = 0; n < nShown; ++n) {
         String suggestion = (String)listModel.getElementAt(n);
         if (replacement.equals(suggestion)) {
            offersANewSuggestion = false;
            break;
         }
      }

      if (offersANewSuggestion) {
         helper.learnSuggestion(badWord, replacement, "<temporary>");
      }
   }

   protected void replaceAll() {
      if (done) {
         return;
      }
      
      String replacement = replacementField.getText();
            
      try {
         String badWord = replaceBadWord(replacement);
         if (badWord != null) {
            // Learning the auto-replacement makes later occurrences return code 1, which
            // showResult replaces without asking.
            helper.learnAutoReplacement(badWord, replacement, "<temporary>");
            learnSuggestion(badWord, replacement);
         }

         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }
   
   protected void ignore() {
      if (done) {
         return;
      }

      try {
         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }
   
   protected void ignoreAll() {
      if (done) {
         return;
      }
      
      try {
         String badWord = helper.getWord();

         // Learned temporarily, so that its next occurrences are no longer
         // reported.
         helper.learnWord(badWord, "<temporary>");
         
         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }
   
   protected void skipElement() {
      if (done) {
         return;
      }
      
      try {
         checkResult = helper.checkAfterElement();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }
   
   protected void learn() {
      if (done) {
         return;
      }

      try {
         String word = helper.getWord();
         // Without a personal dictionary path, the word is learned only into "<temporary>".
         // Personal words are written out when setDone(true) saves dictionaries.
         if (SpellCheckerFactory.getPersonalDictionaryPath() != null) {
            // Add the word to the personal dictionary, saved later.
            helper.learnWord(word, "<personal>");
            SpellCheckerFactory.mustSavePersonalDictionaries(spellCheck);
         } else {
            helper.learnWord(word, "<temporary>");
         }

         checkResult = helper.checkNext();
         showResult();
      } catch (Exception e) {
         spellCheckerError(e);
      }
   }

   protected void selectLanguage() {
      int n = languageCombo.getSelectedIndex();
      SpellCheckerFactory.setLastSelectedLanguage(languages[n]);
      
      // While idle, a language choice is only recorded for the next start. While running, the
      // current helper switches language and checking continues.
      if (!done) {
         try {
            helper.selectLanguage(languages[n]);
            checkResult = helper.checkNext();
            showResult();
         } catch (Exception e) {
            spellCheckerError(e);
         }
      }
   }
}
