/*
 * Shows a modal dialog for editing the values of a list of named parameters, and returns only the
 * ones that were changed. The constructor builds one titled sub-panel per usage entry and records
 * the starting name/value pairs in initialResult. Each sub-panel holds an editable text field plus
 * the type, default and description as wrapped labels. getParameters copies those pairs into
 * result, blocks while the dialog is shown, and then returns whatever ok() or cancel() left in
 * result. The OK button, Enter in any field, Escape and closing the window all reach ok() or
 * cancel(), through actionPerformed or the window listener.
 */
package com.obdelio.xmleditapp;

import com.obdelio.awtutil.MultiLineLabel;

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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * A dialog for editing the parameters of a structured format.
 */
public class StructFormatParamDialog extends JDialog
    implements ActionListener {

    private Frame frame;
    /**
     * Holds one field per entry of parameterUsage, in the same order, so field k edits the value
     * held at result[2k+1].
     */
    private JTextField[] paramFields;
    /**
     * Flat name/value pairs, with the name at an even index and its value at the next odd index.
     * ok() rewrites this array in place and cancel() sets it to null, and getParameters hands back
     * whatever it holds.
     */
    private String[] result;
    /**
     * The starting pairs are kept untouched so that each call to getParameters can begin again
     * from them after ok() has overwritten result.
     */
    private String[] initialResult;

    private static ResourceBundle resourceBundle;

    static {
        // Stays null when the bundle is missing, and msg then falls back to the message ids
        // themselves.
        resourceBundle = null;
        try {
            resourceBundle = ResourceBundle.getBundle(
                "com.obdelio.xmleditapp.StructFormatParamDlgRes");
        } catch (MissingResourceException ignored) {
        }
    }

    /**
     * Any failure returns the id itself, so labels such as "ok" still appear. This includes the
     * NullPointerException thrown when the bundle is missing and the exception for an unknown key.
     */
    private static String msg(String id) {
        String message = null;

        try {
            message = resourceBundle.getString(id);
        } catch (Exception e) {
            return id;
        }

        return message;
    }

    public StructFormatParamDialog(
        Frame frame, String[][] parameterUsage, String[] parameters) {

        super(frame, msg("title"), true);

        this.frame = frame;

        // Closing the window is handled like Cancel, so getParameters returns null rather than a
        // stale result.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

        JPanel workArea = (JPanel) getContentPane();
        workArea.setLayout(new GridBagLayout());

        // Escape pressed anywhere inside the dialog sends the "cancel" command to actionPerformed.
        workArea.registerKeyboardAction(
            this,
            "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.gridx = 0;
        constraints.gridy = 0;

        JPanel form = createForm(parameterUsage, parameters);
        JScrollPane scroller = new JScrollPane(form);

        // When the dialog is resized, the scrolled form takes all the extra space, while the
        // button row below keeps its natural size.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        workArea.add(scroller, constraints);

        constraints.gridy++;

        // A one-row GridLayout gives both buttons the same width, with 10 pixels between them.
        JPanel buttonFrame = new JPanel(new GridLayout(1, 2, 10, 0));

        constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        workArea.add(buttonFrame, constraints);

        JButton button = new JButton(msg("ok"));
        button.setActionCommand("ok");
        button.addActionListener(this);
        buttonFrame.add(button);

        // Pressing Enter outside a text field activates OK.
        getRootPane().setDefaultButton(button);

        button = new JButton(msg("cancel"));
        button.setActionCommand("cancel");
        button.addActionListener(this);
        buttonFrame.add(button);

        setSize(600, 400);
        setResizable(true);
    }

    /**
     * Besides building the form, this fills paramFields, result and initialResult, so the
     * constructor must call it before getParameters can work. A parameter starts with the first
     * value paired with its name in parameters. If the name is absent or paired with null, the
     * usage default is used instead.
     */
    private JPanel createForm(String[][] parameterUsage, String[] parameters) {
        JPanel form = new JPanel(new GridBagLayout());

        Vector resultList = new Vector();
        paramFields = new JTextField[parameterUsage.length];

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 0;

        // Round down to even number.
        int paramLength = (parameters.length / 2) * 2;

        // With five entries in parameters, paramLength is 4, so a trailing name that has no value
        // is ignored.
        for (int i = 0; i < parameterUsage.length; ++i) {
            String[] paramUsage = parameterUsage[i];

            String paramName = paramUsage[0];
            String paramValue = null;

            // Search parameter value.
            for (int j = 0; j < paramLength; j += 2) {
                // Names sit only at even indexes, and the search stops at the first match, so a
                // name given twice uses its first value.
                if (paramName.equals(parameters[j + 0])) {
                    paramValue = parameters[j + 1];
                    break;
                }
            }

            resultList.addElement(paramName);
            // The recorded value is the same text the field starts with. ok() compares it against
            // the trimmed field text, so an untouched value that has surrounding spaces counts as
            // changed.
            resultList.addElement(paramValue == null ? paramUsage[2] : paramValue);

            JTextField paramField = new JTextField();
            paramFields[i] = paramField;

            // createSubForm also wires the field so that Enter in it fires the "ok" command.
            JPanel subForm = createSubForm(paramUsage, paramValue, paramField);
            form.add(subForm, constraints);

            constraints.gridy++;
        }

        result = new String[resultList.size()];
        resultList.copyInto(result);
        initialResult = result.clone();

        return form;
    }

    /**
     * The text field spans both columns on the top row. Below it, each row pairs a right-aligned
     * caption with a left-aligned value wrapped at 60 characters. paramUsage must hold at least
     * four entries, in the order name, type, default, description.
     */
    private JPanel createSubForm(
        String[] paramUsage, String paramValue, JTextField paramField) {

        // Format:
        // [name, type, default, description]

        String paramName = paramUsage[0];
        String paramType = paramUsage[1];
        String paramDefault = paramUsage[2];
        String paramDescription = paramUsage[3];

        if (paramValue == null) {
            paramValue = paramDefault;
        }

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new TitledBorder(paramName));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.insets.right = 2;
        constraints.insets.bottom = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;

        // The field starts with the supplied value, or with the default when none was supplied.
        paramField.setText(paramValue);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = 2;
        form.add(paramField, constraints);

        constraints.gridy++;

        // Pressing Enter here confirms the whole dialog, not just this parameter.
        paramField.setActionCommand("ok");
        paramField.addActionListener(this);

        MultiLineLabel label;

        // Type.
        label = new MultiLineLabel(msg("type"));
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        form.add(label, constraints);

        constraints.gridx++;

        label = new MultiLineLabel(wrapWords(paramType, 60));
        constraints.anchor = GridBagConstraints.NORTHWEST;
        form.add(label, constraints);

        constraints.gridy++;
        constraints.gridx = 0;

        // Default value.
        label = new MultiLineLabel(msg("default"));
        constraints.anchor = GridBagConstraints.NORTHEAST;
        form.add(label, constraints);

        constraints.gridx++;

        label = new MultiLineLabel(wrapWords(paramDefault, 60));
        constraints.anchor = GridBagConstraints.NORTHWEST;
        form.add(label, constraints);

        constraints.gridy++;
        constraints.gridx = 0;

        // Description.
        label = new MultiLineLabel(msg("description"));
        constraints.anchor = GridBagConstraints.NORTHEAST;
        form.add(label, constraints);

        constraints.gridx++;

        label = new MultiLineLabel(wrapWords(paramDescription, 60));
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.bottom = 2;
        form.add(label, constraints);

        constraints.gridy++;
        constraints.gridx = 0;

        return form;
    }

    /**
     * Re-flows text into lines of at most maxLineLength characters, joining words with single
     * spaces. Because the tokenizer also returns the delimiters, a newline starts a new line,
     * while spaces, tabs and carriage returns are dropped, so runs of blanks collapse. A word
     * longer than the limit goes alone on its own line and is never split. With a limit of 10,
     * "aaaa bbbb cc" gives "aaaa bbbb" (9 characters) and then "cc", since 9 + 1 + 2 exceeds 10.
     */
    private static final String wrapWords(String text, int maxLineLength) {
        StringBuffer wrapped = new StringBuffer();
        int lineLength = 0;

        StringTokenizer words = new StringTokenizer(text, " \t\r\n", true);

        while (words.hasMoreTokens()) {
            String word = words.nextToken();

            switch (word.charAt(0)) {
            case '\n':
                wrapped.append('\n');
                lineLength = 0;
                break;

            case '\r':
            case '\t':
            case ' ':
                break;

            default:
                int wordLength = word.length();

                // The 1 counts the joining space. At the start of a line no space is written, so
                // no newline is added before an overlong word either.
                if (lineLength + 1 + wordLength> maxLineLength) {
                    if (lineLength > 0) {
                        wrapped.append('\n');
                    }

                    wrapped.append(word);
                    lineLength = wordLength;

                } else {
                    if (lineLength > 0) {
                        wrapped.append(' ');
                        ++lineLength;
                    }

                    wrapped.append(word);
                    lineLength += wordLength;
                }

                break;
            }
        }
        
        return wrapped.toString();
    }
    
    /**
     * Each call restarts result from initialResult, but the text fields keep whatever was typed
     * during earlier showings. show() on a modal dialog blocks until ok() or cancel() hides it.
     * The returned array is then null after a cancel, and otherwise holds only the changed pairs,
     * possibly none.
     */
    public String[] getParameters() {
        setLocationRelativeTo(frame);

        result = initialResult.clone();
        show();
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equals("ok")) {
            ok();
        } else if (command.equals("cancel")) {
            cancel();
        }
    }

    /**
     * Keeps only the parameters whose trimmed field text differs from the starting value. The
     * first pass marks unchanged values null and counts two slots for each surviving pair, and the
     * second pass copies the survivors in order into a smaller array. For pairs a=1 and b=2 with
     * fields "1" and "3", the result is just b, 3. If every value changed, no copy is made; if
     * none changed, the result is an empty array.
     */
    private void ok() {
        int resultSize = 0;
        for (int i = 1; i < result.length; i += 2) {
            // Value slot i belongs to pair i/2, which is also the index of its field.
            String newValue = paramFields[i/2].getText().trim();

            if (result[i].equals(newValue)) {
                result[i] = null; // invalidate.
            } else {
                result[i] = newValue;
                resultSize += 2;
            }
        }

        if (resultSize != result.length) {
            String[] trimmedResult = new String[resultSize];

            resultSize = 0;
            for (int i = 0; i < result.length; i += 2) {
                if (result[i + 1] != null) {
                    trimmedResult[resultSize + 0] = result[i + 0];
                    trimmedResult[resultSize + 1] = result[i + 1];

                    resultSize += 2;
                }
            }

            result = trimmedResult;
        }

        setVisible(false);
    }

    /**
     * The window listener and actionPerformed both call this, and the null result tells the caller
     * the dialog was dismissed.
     */
    final void cancel() {
        result = null;
        setVisible(false);
    }
}
