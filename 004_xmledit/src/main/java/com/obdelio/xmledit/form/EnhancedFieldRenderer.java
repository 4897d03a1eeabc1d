/*
 * Renders a form value editor as a panel that holds a text field with a button beside it, and
 * leaves the button's icon and behaviour to subclasses. createPanel builds the layout.
 * doCreateComponent wires listeners that mark the editor as needing a commit when the user types,
 * commit on Enter or on a lasting focus loss, and revert on Escape. setValue and getValue move
 * strings in and out of the text field. A "settingValue" client property on the panel is raised
 * around programmatic updates so those are not treated as user edits. Font, colours and opacity
 * are applied to the text field only.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Abstract class for rendering fields, that contain a button.
 */
public abstract class EnhancedFieldRenderer extends ValueEditorRenderer {
    /**
     * Preferred width of the text field in characters, read from the "columns" style parameter;
     * zero or a negative value means getColumns supplies the default.
     */
    public int columns = -1;
    
    /**
     * Panel built once by getTemplate and returned on every later call; no listeners are attached
     * to it.
     */
    private JPanel template = null;
    
    public EnhancedFieldRenderer() {
    }
    
    public void setParameters(
        StyleValue[] parameters, 
        Style style, 
        StyledViewFactory factory,
        Element scope, 
        Name scopeBindingName) {
        super.setParameters(parameters, style, factory, scope, scopeBindingName);
                
        // Rounds the count down to an even number so parameters are read as name/value pairs: with
        // 5 parameters, len is 4 and the last one is ignored. Parsing stops at the first name that
        // is not an identifier.
        int len = (parameters.length/2)*2;
        
        for(int i = 0; i < len; i += 2) {
            StyleValue name = parameters[i];

            if(name.type != StyleValue.TYPE_IDENTIFIER) {
                break;
            }

            String nameStr = name.string;
            StyleValue value = parameters[i + 1];

            if("columns".equals(nameStr)) {
                // intValue falls back to -1 when the value cannot be read, which getColumns treats
                // as unset.
                columns = value.intValue(scope, -1);
            }
        }
    }

    public int hashCode() {
        // columns takes part in equals, so it is mixed into the hash as well, keeping equal
        // renderers at equal hashes.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object other) {
        final EnhancedFieldRenderer tmp;

        if(other == null || !(other instanceof EnhancedFieldRenderer)) {
            return false;
        }

        if(!super.equals(other)) {
            return false;
        }

        tmp = (EnhancedFieldRenderer)other;
        return columns == tmp.columns;
    }

    public Component getTemplate() {
        if(template == null) {
            template = createPanel();
        }
        return template;
    }

    /**
     * Puts the text field in grid cell 0, stretching horizontally, and the button in cell 1 at its
     * natural size. getTextField and getButton rely on this child order, index 0 then index 1.
     */
    private JPanel createPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;

        // Calls the overridable getColumns so each subclass can pick its own default width.
        JTextField textField = new JTextField(getColumns());
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        panel.add(textField, constraints);

        JButton button = new JButton(getButtonIcon());
        DialogUtil.setIconic(button);

        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        panel.add(button, constraints);

        return panel;
    }
    
    protected int getColumns() {
        // For example, columns -1 or 0 gives 20, while 35 stays 35.
        return columns <= 0 ? 20 : columns;
    }

    /**
     * Builds a fresh panel for each editor instead of reusing the template, because the listeners
     * attached below are bound to this editor and this panel.
     */
    protected Component doCreateComponent(final ValueEditorVP editor) {
        final JPanel panel = createPanel();
        final JTextField textField = getTextField(panel);

        textField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    needCommit();
                }
                public void removeUpdate(DocumentEvent e) {
                    needCommit();
                }
                public void changedUpdate(DocumentEvent e) {}

                private void needCommit() {
                    // Only the first user change after a commit marks the editor and reports
                    // pending changes to the document; later keystrokes are skipped because
                    // isCommitNeeded is already true, and text changes made inside setValue are
                    // skipped through the flag.
                    if(!Boolean.TRUE.equals(panel.getClientProperty("settingValue")) &&
                       !isCommitNeeded(editor, panel)) {
                        setCommitNeeded(editor, panel, true);
                        DocumentUtil.pendingChanges(editor.getView().getModel().getDocument());
                    }
                }
            });
        // Starts the flag at false so the first keystroke from the user counts as an edit.
        panel.putClientProperty("settingValue", Boolean.FALSE);
        
        // Enter in the field commits only when something has changed since the last commit.
        textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(isCommitNeeded(editor, panel)) {
                        commit(editor, panel, true);
                    }
                }
            });
                
        FocusListener focusListener = new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                // Temporary focus losses are ignored, so only a lasting move of focus elsewhere
                // commits pending text.
                public void focusLost(FocusEvent e) {
                    // Commit pending edits when focus leaves the field.
                    if(!e.isTemporary() && isCommitNeeded(editor, panel)) {
                        commit(editor, panel, true);
                    }
                }
            };
        textField.addFocusListener(focusListener);
        
        // Creates an unnamed keymap whose parent is the field's current keymap, so every existing
        // binding keeps working and only Escape is added on top.
        Keymap keymap =
            JTextComponent.addKeymap(null, textField.getKeymap());
            
        keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                     new AbstractAction() {
                                         public void actionPerformed(ActionEvent e) {
                                             if(isCommitNeeded(editor, panel)) {
                                                 // Escape reverts only when there are uncommitted
                                                 // edits; otherwise it does nothing.
                                                 revert(editor, panel);
                                             }
                                         }
                                     });
        textField.setKeymap(keymap);

        JButton button = getButton(panel);
        // Subclasses hook up the button here, after the panel and text field are ready.
        activateButton(editor, panel, textField, button);

        // The same focus listener goes on the button, so leaving the button for another component
        // also commits pending edits.
        button.addFocusListener(focusListener);
        
        return panel;
    }

    /**
     * Assumes the component is a panel made by createPanel; any other component fails the cast.
     */
    protected final static JTextField getTextField(Component component) {
        JPanel panel = (JPanel)component;
        
        return (JTextField)panel.getComponent(0);
    }

    protected final static JButton getButton(Component component) {
        JPanel panel = (JPanel)component;
        
        return (JButton)panel.getComponent(1);
    }

    protected abstract Icon getButtonIcon();

    protected abstract void activateButton(
        ValueEditorVP editor, 
        JPanel panel,
        JTextField textField,
        JButton button);
    
    protected boolean setValue(ValueEditorVP editor, Component comp, String value) {
        JPanel panel = (JPanel)comp;
        // Raises the flag so the document listener ignores the setText below, and clears it right
        // after. A null value shows as an empty field.
        panel.putClientProperty("settingValue", Boolean.TRUE);

        if(value == null) {
            value = "";
        }
        getTextField(comp).setText(value);

        panel.putClientProperty("settingValue", Boolean.FALSE);
        return true;
    }

    /**
     * Returns the raw text with no trimming or conversion.
     */
    protected String getValue(ValueEditorVP editor, Component comp) {
        return getTextField(comp).getText();
    }

    protected void showError(ValueEditorVP editor, Component comp) {
        JTextField textField = getTextField(comp);
        // Beeps, selects the whole text and takes focus so the user can retype the rejected value
        // directly.
        textField.getToolkit().beep();
        textField.selectAll();
        textField.requestFocus();
    }

    protected void setFont(ValueEditorVP editor, Component comp, Font font) {
        getTextField(comp).setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component comp, Color color) {
        getTextField(comp).setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component comp, Color color) {
        getTextField(comp).setBackground(color);
    }

    protected void setOpaque(ValueEditorVP editor, Component comp, boolean opaque) {
        getTextField(comp).setOpaque(opaque);
    }
    
    /**
     * Uses the baseline of one line of text centred in the view's height; getLastBaseLine returns
     * the same value because the field holds a single line.
     */
    public int getFirstBaseLine(ComponentImageBox box) {
        return FormUtil.getBaseLine((ValueEditorVP)box);
    }

    public int getLastBaseLine(ComponentImageBox box) {
        return getFirstBaseLine(box);
    }
}
