package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

/**
 * This class displays a hyper link.
 * 
 */
public class LinkButton extends JLabel {

    protected EventListenerList actionListeners =
	new EventListenerList();

    protected String actionCommand = null;
    
    public LinkButton(String text, Icon icon) {
	// The href is never followed; the anchor only gives the label link styling. The text is
	// XML-escaped so characters like '<' or '&' show literally instead of being read as HTML.
	StringBuffer buf = new StringBuffer("<html><a href=\"not_used\">");
	XMLUtil.escapeXML(text, buf);
	buf.append("</a>");

	setText(buf.toString());

	if (icon != null) {
	    setIcon(icon);
	    setIconTextGap(4);
	    setHorizontalAlignment(LEADING);
	    setHorizontalTextPosition(RIGHT);
	    setVerticalTextPosition(CENTER);
	}

	addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
		    // Fires only for a single left click with no modifier keys: the modifiers must equal
		    // BUTTON1_MASK exactly, so shift-click, ctrl-click and double clicks do nothing.
		    if (isEnabled() &&
			event.getModifiers() == InputEvent.BUTTON1_MASK &&
			event.getClickCount() == 1) {
			ActionEvent ev = new ActionEvent(LinkButton.this,
							 ActionEvent.ACTION_PERFORMED,
							 actionCommand);
			fireActionPerformed(ev);
		    }
		}
	    });
    }

    protected void fireActionPerformed(ActionEvent event) {
        // The list holds (class, listener) pairs, hence the step of 2 and the cast of the element
        // after each class.
        Object il[] = actionListeners.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event.
        for (int i = il.length - 2; i >= 0; i -= 2) {
            if (il[i] != ActionListener.class) continue;

            ((ActionListener) il[i + 1]).actionPerformed(event);
        }
    }

    public void setActionCommand(String actionCommand) {
	this.actionCommand = actionCommand;
    }

    public String getActionCommand() { return actionCommand; }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(ActionListener.class, listener);
    }
}
