package com.obdelio.xmledit.guiutil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * <code>SetTimePane</code> enables one to select a time.
 *
 * <!-- interface=[Msg.java::STP.midnight STP.midnight]
 * interface=[Msg.java::STP.now STP.now] -->
 * <h3><b>Language Key(s)</b></h3>
 *
 * <table border="1" cellspacing="0" cellpadding="3"><tbody>
 * <tr bgcolor="#ccccff">
 * <td align="left" valign="top" nowrap="nowrap"><b>Key</b></td>
 * <td align="left" valign="top"><b>Role/Meaning</b></td>
 * </tr>
 * <tr>
 * <td align="left" valign="top" nowrap="nowrap">STP.midnight</td>
 * <td align="left" valign="top">
 *     Tooltip of the button which sets the time fields of the calendar
 *     to 0.<br>
 *     <small><i>(SetTimePane)</i></small></td>
 * </tr>
 * <tr>
 * <td align="left" valign="top" nowrap="nowrap">STP.now</td>
 * <td align="left" valign="top">
 *     Tooltip of the button which sets the time fields of the calendar
 *     to current time.<br>
 *     <small><i>(SetTimePane)</i></small></td>
 * </tr>
 * </tbody></table>
 */
public class SetTimePane
    extends JPanel
    implements ChangeListener, ActionListener
{
    /**
     * The calendar is held by reference, not copied: every edit changes the caller's object in
     * place, and only hour, minute and second are ever set, so date fields and milliseconds keep
     * their values.
     */
    protected Calendar calendar;
    protected EventListenerList listenerList;

    protected JButton midnightButton;
    protected JButton nowButton;

    protected JSpinner hourField;
    protected JSpinner minuteField;
    protected JSpinner secondField;

    /**
     * True only while refresh() pushes calendar values into the spinners. Their setValue calls
     * fire stateChanged, which would otherwise write the same values back and notify listeners
     * once per field.
     */
    protected boolean refreshing;

    public SetTimePane() {
	this(Calendar.getInstance());
    }

    public SetTimePane(Calendar calendar) {
	super();
	setLayout(new GridBagLayout());

	this.calendar = calendar;
	listenerList = new EventListenerList();

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 2;
	c.insets.left = 2;

	SpinnerNumberModel spinnerModel;

	// The bounds match HOUR_OF_DAY (0..23), so a spinner value can always be stored as is. The
	// "00" pattern pads to two digits, so 7 shows as 07.
	spinnerModel = new SpinnerNumberModel(0, 0, 23, 1);
	hourField = new JSpinner(spinnerModel);
	hourField.setEditor(
	    new JSpinner.NumberEditor(hourField, "00"));
	hourField.addChangeListener(this);

	c.gridx = 0;
	c.gridy = 0;
	add(hourField, c);

	JLabel label = new JLabel(":");
	++c.gridx;
	c.insets.left = 8;
	add(label, c);

	spinnerModel = new SpinnerNumberModel(0, 0, 59, 1);
	minuteField = new JSpinner(spinnerModel);
	minuteField.setEditor(
	    new JSpinner.NumberEditor(minuteField, "00"));
	minuteField.addChangeListener(this);

	++c.gridx;
	add(minuteField, c);

	label = new JLabel(":");
	++c.gridx;
	add(label, c);

	spinnerModel = new SpinnerNumberModel(0, 0, 59, 1);
	secondField = new JSpinner(spinnerModel);
	secondField.setEditor(
	    new JSpinner.NumberEditor(secondField, "00"));
	secondField.addChangeListener(this);

	++c.gridx;
	add(secondField, c);

	midnightButton =
	    new JButton(
		new ImageIcon(
		    ImageResource.get(SetTimePane.class, "midnight.gif")));
	DialogUtil.setIconic(midnightButton);
	midnightButton.setToolTipText(Msg.msg("STP.midnight"));
	midnightButton.addActionListener(this);
	midnightButton.setActionCommand("midnight");

	++c.gridx;
	c.insets.left = 16;
	add(midnightButton, c);

	nowButton =
	    new JButton(
		new ImageIcon(
		    ImageResource.get(SetTimePane.class, "now.gif")));
	DialogUtil.setIconic(nowButton);
	nowButton.setToolTipText(Msg.msg("STP.now"));
	nowButton.addActionListener(this);
	nowButton.setActionCommand("now");

	++c.gridx;
	c.insets.left = 2;
	c.insets.right = 2;
	add(nowButton, c);

	// Runs last because refresh() needs all three spinners to exist.
	refresh();
    }

    /**
     * ActionListener interface.
     */
    public void actionPerformed(ActionEvent e) {
	if (refreshing) {
	    return;
	}

	String cmd = e.getActionCommand();

	if ("midnight".equals(cmd)) {
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	} else if ("now".equals(cmd)) {
	    now();
	}

	// Sync the spinners first, with events muted, then fire a single notification for the whole
	// change.
	refresh();
	notifyChangeListeners();
    }

    /**
     * Sets the time fields of the calendar (hour, minute, second)
     * to the current hour, minute, second.
     */
    protected void now() {
	// A clone keeps this calendar's time zone, so "now" is read in the same zone as the edited
	// date. The date part of the current time is discarded.
	Calendar now = (Calendar) calendar.clone();
	now.setTimeInMillis(System.currentTimeMillis());

	calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
	calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
	calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
    }

    /**
     * ChangeListener interface.
     */
    public void stateChanged(ChangeEvent e) {
	if (refreshing) {
	    return;
	}

	int value;
	Object source = e.getSource();

	if (source == hourField) {
	    value = ((Integer) hourField.getValue()).intValue();
	    calendar.set(Calendar.HOUR_OF_DAY, value);
	} else if (source == minuteField) {
	    value = ((Integer) minuteField.getValue()).intValue();
	    calendar.set(Calendar.MINUTE, value);
	} else if (source == secondField) {
	    value = ((Integer) secondField.getValue()).intValue();
	    calendar.set(Calendar.SECOND, value);
	}

	notifyChangeListeners();
    }

    /**
     * <code>SetTimePane</code> fires change events whenever the time
     * changes so that listeners can react to these events without adding
     * their own listener to each component of the form.
     *
     * <p>Adds specified change listener to this form.
     *
     * @param listener the listener to add.
     */
    public void addChangeListener(ChangeListener listener) {
	listenerList.add(ChangeListener.class, listener);
    }

    /**
     * <code>SetTimePane</code> fires change events whenever the time
     * changes so that listeners can react to these events without adding
     * their own listener to each component of the form.
     *
     * <p>Removes specified change listener from this form.
     *
     * @param listener the listener to remove.
     */
    public void removeChangeListener(ChangeListener listener) {
	listenerList.remove(ChangeListener.class, listener);
    }

    /**
     *  Notifies all listeners that have registered interest for
     *  notification on this event type.
     *  @see EventListenerList
     */
    protected void notifyChangeListeners() {
	ChangeEvent e = null;

	Object[] listeners = listenerList.getListenerList();

	// The array holds (class, listener) pairs, so the loop steps by 2 from the end. The last
	// listener added is told first. One event is built lazily and shared by all.
	for (int i = listeners.length-2; i >= 0; i -= 2) {
	    if (listeners[i] == ChangeListener.class) {
		if (e == null) {
		    e = new ChangeEvent(this);
		}
		((ChangeListener) listeners[i+1]).stateChanged(e);
	    }
	}
    }

    public void focusForm() {
        hourField.requestFocus();
    }

    public Calendar getCalendar() {
	return calendar;
    }

    public void refresh() {
	refreshing = true;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        hourField.setValue(new Integer(hour));

        int minute = calendar.get(Calendar.MINUTE);
        minuteField.setValue(new Integer(minute));

        int second = calendar.get(Calendar.SECOND);
        secondField.setValue(new Integer(second));

	refreshing = false;
    }

    /**
     * Unlike the buttons, this only resyncs the spinners and fires no change event.
     */
    public void setCalendar(Calendar calendar) {
	this.calendar = calendar;
	refresh();
    }
}
