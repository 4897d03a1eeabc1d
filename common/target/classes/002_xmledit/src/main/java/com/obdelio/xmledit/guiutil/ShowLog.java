package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This class displays log messages.
 * 
 */
public final class ShowLog {

    /**
     * Both names are localized. LOG_ALL is matched by equals against the selected item, so it must
     * differ from every real category name.
     */
    public static final String LOG_STATUS = Msg.msg("statusCategory");
    public static final String LOG_ALL = Msg.msg("allCategories");

    public static void showLog(Component anchor) {
        // No preselected category, so all categories are shown, with at most 1000 items.
        showLog(anchor, null, 1000);
    }

    public static void showLog(Component anchor, String category, int maxCount) {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gb = new GridBagConstraints();

	gb.anchor = GridBagConstraints.WEST;

	// ---

	gb.gridx = 0;
	gb.gridy = 0;

	String str = Msg.msg("category");
	JLabel label = new JLabel(DialogUtil.buttonLabel(str));
	DialogUtil.setDisplayedMnemonic(label, str);
	panel.add(label, gb);

	gb.gridx++;

	String[] categories = Log.getCategories();

	// LOG_ALL is appended after the real categories, so it is always the last combo entry.
	String[] items = StringUtil.append(categories, LOG_ALL);

	final JComboBox categoryCombo = new JComboBox(items);

	gb.insets.left = 5;
	panel.add(categoryCombo, gb);

	gb.gridy++;
        gb.gridx = 0;

        label.setLabelFor(categoryCombo);

	// ---

	final JTextPane messages = new JTextPane();

        Font font = messages.getFont();
	
        // Two points smaller than the pane font, but never below 10: 12 gives 10, 11 gives 10, and
        // 14 gives 12.
        Font smallFont = new Font("SansSerif", Font.PLAIN,
                              Math.max(10, font.getSize() - 2));

        messages.setFont(smallFont);
	messages.setEditable(false);

	JScrollPane scrollPane = new JScrollPane(messages);

        FontMetrics fm = messages.getFontMetrics(smallFont);

        // The viewport fits about 81 'x' characters by 26 lines of the small font.
        scrollPane.setPreferredSize(new Dimension(fm.charWidth('x') * 81,
                                                  fm.getHeight() * 26));

	gb.gridwidth = 2;
	gb.fill = GridBagConstraints.BOTH;
	gb.weightx = 1.0;
	gb.weighty = 1.0;
	gb.insets.top = 5;
	gb.insets.left = 0;
	panel.add(scrollPane, gb);

	// ---

	if (items.length > 0) {
            if (category != null) {
                // An unknown category falls back to showing all categories.
                if (! StringUtil.contains(items, category)) {
                    category = null;
                }
            }
            
            if (category == null) {
                category = LOG_ALL; // fallback
            }
            
            // The listener is added after the initial selection and setLog call, so that first
            // selection is not handled twice.
            categoryCombo.setSelectedItem(category);

	    setLog(messages, category, maxCount);

	    categoryCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    String s =
			(String) categoryCombo.getSelectedItem();

		    if (s != null) {
			setLog(messages, s, maxCount);
			scrollToEnd(messages);
		    }
		}
	    });
	} else
	    categoryCombo.setEnabled(false);

	// ---

	JOptionPane optionPane =
	    new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE);

        String title = Msg.msg("messageLog");
        
	JDialog dialog =
            optionPane.createDialog(AWTUtil.getDialogAnchor(anchor),
                                    title);
	scrollToEnd(messages);
        
	dialog.setVisible(true);
    }

    
    private static final void setLog(JTextPane pane, String category,
				     int maxCount) {
	Log.Item[] items;

	if (category.equals(LOG_ALL))
	    items = Log.get(maxCount);
	else
	    items = Log.get(category, maxCount);

        // A fresh document replaces the pane's text on every call, so switching categories never
        // appends to old output.
        Document doc = pane.getEditorKit().createDefaultDocument();
        
        SimpleAttributeSet a0 = new SimpleAttributeSet();
        StyleConstants.setBackground(a0, new Color(255, 228, 181));
        
        SimpleAttributeSet a1 = new SimpleAttributeSet();	
        StyleConstants.setBackground(a1, Color.white);
        
	for (int i = 0; i < items.length; ++i) {
            // Items alternate between two background colors so multi-line entries stay
            // distinguishable.
            SimpleAttributeSet a = (i%2 == 0) ? a0 : a1;
            
            try {
                // The offset is always the current document length, so the ignored exception is
                // not expected here.
                doc.insertString(doc.getLength(),
                                 items[i].toString() + '\n',
                                 a);
            } catch (BadLocationException e) {
                // ignore
            }
	}

        pane.setDocument(doc);
    }

    private static final void scrollToEnd(JTextPane pane) {
	// Targets a 1x1 rectangle at the bottom of the pane's preferred height to bring the last item
	// into view.
	Dimension size = pane.getPreferredSize();

	pane.scrollRectToVisible(new Rectangle(0, size.height, 1, 1));
    }
}
