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
 * A dialog listing the contents of the global message log.
 */
public final class ShowLog
{
    /**
     * Special log category which means: show the last message displayed in
     * the status bar.
     */
    public static final String LOG_STATUS = Msg.msg("statusCategory");

    /**
     * Special log category which means: show all categories.
     */
    public static final String LOG_ALL = Msg.msg("allCategories");

    /**
     * Show the contents of Log.
     * Only the last 1000 items in Log are shown.
     * A category menu is also displayed.
     *
     * @param owner parent component for this modal dialog.
     *              If null, a default frame is used.
     */
    public static void showLog(Component owner)
    {
	// A null category shows all categories.
	showLog(owner, null, 1000);
    }

    /**
     * Show the contents of Log.
     *
     * @param owner parent component for this modal dialog.
     *              If null, a default frame is used.
     * @param category Log category.
     * @param maxItems maximum number of items which must be returned by Log.
     */
    public static void showLog(Component owner, String category, final int maxItems)
    {
	JPanel panel;
	GridBagLayout layout;
	GridBagConstraints cn;
	
	layout = new GridBagLayout();
	panel = new JPanel(layout);
	
	cn = new GridBagConstraints();
	cn.anchor = GridBagConstraints.WEST;

	cn.gridx = 0;
	cn.gridy = 0;

	String text = Msg.msg("category");
	JLabel label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);
	panel.add(label, cn);
	
	++cn.gridx;
	// LOG_ALL is added as the last menu entry.
	String[] categories = StringUtil.append(Log.getCategories(), LOG_ALL);
	final JComboBox categoryMenu = new JComboBox(categories);
	cn.insets.left = 5;
	panel.add(categoryMenu, cn);

	++cn.gridy;
	cn.gridx = 0;

	label.setLabelFor(categoryMenu);

	final JTextPane messages = new JTextPane();
	messages.setFont(new Font("SansSerif", Font.PLAIN, 10));
	messages.setEditable(false);

	JScrollPane scroller = new JScrollPane(messages);

	FontMetrics fm = messages.getFontMetrics(messages.getFont());		
	// The viewport is sized for about 81 'x' characters by 26 lines of the 10-point font.
	scroller.setPreferredSize(new Dimension(
	    fm.charWidth('x') * 81,
	    fm.getHeight() * 26));

	cn.gridwidth = 2; // 2 colspan
	cn.fill = GridBagConstraints.BOTH;
	cn.weightx = 1.0;
	cn.weighty = 1.0;
	cn.insets.top = 5;
	cn.insets.left = 0;
	panel.add(scroller, cn);

	if (categories.length > 0) {
	    String lastCategory;
	    // A category that is not in the menu falls back to LOG_ALL.
	    if (category != null  &&
		! StringUtil.contains(categories, category)) {
		category = null;
	    }
	    lastCategory = (category == null) ? LOG_ALL : category;

	    categoryMenu.setSelectedItem(lastCategory);
	    setLog(messages, lastCategory, maxItems);

	    // The listener is added after the initial selection, so setting that selection does not
	    // load the log a second time.
	    categoryMenu.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
		    String category = (String) categoryMenu.getSelectedItem();
		    if (category != null) {
			setLog(messages, category, maxItems);
			scrollToEnd(messages);
		    }
		}
	    });
	} else {
	    categoryMenu.setEnabled(false);
	}
	
	JOptionPane pane = new JOptionPane(
	    panel,
	    JOptionPane.PLAIN_MESSAGE);
	String title = Msg.msg("messageLog");

	JDialog d = pane.createDialog(AWTUtil.getDialogAnchor(owner), title);
	// Scrolling before showing makes the dialog open on the latest messages.
	scrollToEnd(messages);
	d.setVisible(true);
    }

    private static final void setLog(
	JTextPane messages, String category, int maxItems)
    {
	Log.Item[] items;
	if (category.equals(LOG_ALL)) {
	    items = Log.get(maxItems);
	} else {
	    items = Log.get(category, maxItems);
	}

	// A fresh document is filled and then swapped in, replacing the previous listing instead of
	// appending to it.
	Document doc = messages.getEditorKit().createDefaultDocument();

	SimpleAttributeSet attrs2 = new SimpleAttributeSet();
	StyleConstants.setBackground(attrs2, new Color(255,228,181));

	SimpleAttributeSet attrs1 = new SimpleAttributeSet();
	StyleConstants.setBackground(attrs1, Color.white);

	for (int i = 0; i < items.length; ++i) {
	    // Even entries get the tinted background and odd ones white, so adjacent entries stay
	    // distinguishable.
	    SimpleAttributeSet attrs = (i & 0x1) == 0 ? attrs2 : attrs1;
	    try {
		// The offset is always the current length, a valid position, so the exception is ignored.
		doc.insertString(doc.getLength(), items[i].toString()+'\n', attrs);
	    } catch (BadLocationException ignored) {
	    }
	}

	messages.setDocument(doc);
    }
    
    private static final void scrollToEnd(JTextPane messages)
    {
	// Targets a 1-pixel rectangle at the bottom of the preferred size so the viewport shows the
	// last entries.
	Dimension size = messages.getPreferredSize();
	messages.scrollRectToVisible(
	    new Rectangle(0, size.height, 1, 1));
    }
}
