package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.MiscUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

/**
 * Special dialog used for monitoring the execution
 * of a {@link java.lang.Thread thread}.
 *
 * Typical usage:
 *
 * <pre>
 * Thread thread = new ...Task(...);
 * ThreadMonitorDialog dialog = new ThreadMonitorDialog(...);
 * boolean ok = dialog.startThread(thread);
 * </pre>
 *
 * In the above code, whoever wrote
 * <tt>...Task</tt>'s <tt>run</tt> method is responsible for periodically
 * calling methods {@link #setMessage setMessage},
 * {@link #appendMessage appendMessage} and, why not, {@link
 * #setProgress setProgress}. If the ability to <i>cancel</i> is needed,
 * <tt>...Task</tt>'s <tt>run</tt> method should rather look like:
 *
 * <pre>
 * ...Task extends Thread {
 *    public void run() {
 *       ...
 *
 *       for (...) {
 *          if (dialog.isCanceled()) return;
 *
 *          ...
 *       }
 *
 *       ...
 *    }
 * }
 * </pre>
 */
public class ThreadMonitorDialog extends JDialog
    implements ActionListener
{
    private Component dialogAnchor;

    private JTextArea messages;

    private JProgressBar progressBar;

    private JButton cancelButton;

    private String messageLog;

    private int cancelMaxDuration;

    private Thread monitoredThread;

    private Timer monitorTimer;

    private volatile boolean canceled;

    /**
     * -1 while no cancel has been requested.
     */
    private long cancelDate; // System time.

    /**
     * Ten seconds.
     */
    private static final int DEFAULT_CANCEL_MAX_DURATION = 10000; // milliseconds.

    /**
     * Construct a <tt>ThreadMonitorDialog</tt>.
     * The returned dialog can be reused for monitoring several threads.
     */
    public ThreadMonitorDialog(Dialog parent,
			       String title, String waitMessage,
			       int rows, int columns, boolean hasProgressBar)
    {
	super(parent, title, true);
	initialize(parent, waitMessage, rows, columns, hasProgressBar);
    }

    /**
     * Construct a <tt>ThreadMonitorDialog</tt>.
     * The returned dialog can be reused for monitoring several threads.
     */
    public ThreadMonitorDialog(Component parent,
			       String title, String waitMessage,
			       int rows, int columns, boolean hasProgressBar)
    {
	super(AWTUtil.getFrame(parent), title, true);
	initialize(parent, waitMessage, rows, columns, hasProgressBar);
    }

    private void initialize(Component parent, String waitMessage,
			    int rows, int columns, boolean hasProgressBar)
    {
	messageLog = null;
	cancelMaxDuration = DEFAULT_CANCEL_MAX_DURATION;
	dialogAnchor = AWTUtil.getDialogAnchor(parent);

	// Closing the window only requests cancellation. The dialog is hidden only when the monitored
	// thread has ended.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    cancel();
		}
	    });

	JPanel content = (JPanel) getContentPane();
	content.setLayout(new GridBagLayout());

	content.registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = c.WEST;

	ImageIcon wait = new ImageIcon(
	    ThreadMonitorDialog.class.getResource("wait.gif"));
	JLabel waitLabel = new JLabel(wait);
	c.gridx = 0; c.gridy = 0;
	content.add(waitLabel, c);

	MultiLineJLabel waitMessageLabel = new MultiLineJLabel(waitMessage);
	c.gridx++;
	c.insets.right = 5;
	content.add(waitMessageLabel, c);

	JComponent comp;
	// Even without a visible message area a text area is created, so the do* methods never meet a
	// null field. Messages still go to the log file.
	if (rows > 0 && columns > 0) {
	    messages = new JTextArea(rows, columns);
	    Font font = messages.getFont();
	    // Two points smaller than the default font, but never below 10: 12 gives 10 and 14 gives
	    // 12.
	    messages.setFont(new Font(font.getFamily(), 0, Math.max(10, font.getSize()-2)));
	    messages.setEditable(false);
	    messages.setLineWrap(true);
	    messages.setWrapStyleWord(true);

	    comp = new JScrollPane(messages);
	} else {
	    messages = new JTextArea();
	    comp = new JPanel();
	    comp.setPreferredSize(new Dimension(250, 10));
	}

	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 2;
	c.fill = c.BOTH;
	c.weightx = 1;
	c.weighty = 1;
	content.add(comp, c);

	JPanel panel = new JPanel(new GridBagLayout());
	c.gridy++;
	c.fill = c.HORIZONTAL;
	c.weightx = 1;
	c.weighty = 0;
	c.insets.top = 5;
	c.insets.bottom = 5;
	content.add(panel, c);

	GridBagConstraints subc = new GridBagConstraints();
	subc.gridx = 0;
	subc.gridy = 0;
	subc.anchor = subc.EAST;
	if (hasProgressBar) {
	    progressBar = new JProgressBar(0, 100);

	    subc.fill = subc.HORIZONTAL;
	    subc.weightx = 1;
	    subc.anchor = subc.WEST;
	    panel.add(progressBar, subc);

	    subc.gridx++;
	    subc.fill = subc.NONE;
	    subc.weightx = 0;
	    subc.insets.left = 5;
	}

	cancelButton = new JButton();
	DialogUtil.setCancelText(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	panel.add(cancelButton, subc);

	pack();

	setResizable(true);
    }

    /**
     * Set the file, if any, where all messages (as passed to calls to {@link
     * #setMessage setMessage}, {@link #appendMessage appendMessage} and all
     * messages regarding cancellation) should be appended to.
     *
     * @param messageLog the pathname of a (log) file to which messages
     * should be appended, or null if messages should not be appended to a
     * file.
     *
     * @see Log
     */
    public void setMessageLog(String messageLog) {
	this.messageLog = messageLog;
    }

    /**
     * Get the file, if any, where messages should be appended to.
     *
     * @return the pathname of the (log) file to which messages
     * should be appended, otherwise null.
     *
     * @see Log
     */
    public String getMessageLog() {
	return messageLog;
    }

    /**
     * Specify for how long a Java thread may continue to run after it has
     * been successfully canceled. If this delay is exceeded, the thread is
     * actually <i>stopped</i> using <tt>Thread.stop()</tt> (a dangerous
     * operation).
     *
     * @param milliseconds delay before a canceled thread is stopped
     * using <tt>Thread.stop()</tt>. -1 means to wait for ever.
     */
    public void setCancelMaxDuration(int milliseconds) {
	cancelMaxDuration = milliseconds;
    }

    /**
     * Specify for how long a Java thread may continue to run after it has
     * been successfully canceled. If this delay is exceeded, the thread is
     * actually <i>stopped</i> using <tt>Thread.stop()</tt> (a dangerous
     * operation).
     *
     * @return delay, in milliseconds, before a canceled thread is stopped
     * using <tt>Thread.stop()</tt>. -1 means to wait for ever.
     */
    public int getCancelMaxDuration() {
	return cancelMaxDuration;
    }

    /**
     * Start a thread and monitor its execution. This method does not return
     * until <tt>thread</tt> terminates or is actually stopped (by canceling
     * this dialog).
     *
     * @param thread the thread to be monitored.
     * @return true if thread terminated by itself; false if thread was
     * successfully canceled.
     *
     * @see #attachThread
     */
    public boolean startThread(Thread thread) {
	return doAttachthread(thread, true);
    }

    /**
     * Monitor the execution of an already started thread.
     * This method does not return until <tt>thread</tt> terminates or is
     * actually stopped (by canceling this dialog).
     *
     * @param thread the thread to be monitored.
     * @return true if thread terminated by itself; false if thread was
     * successfully canceled.
     *
     * @see #startThread
     */
    public boolean attachThread(Thread thread) {
	return doAttachthread(thread, false);
    }

    private boolean doAttachthread(final Thread thread,
				   final boolean start)
    {
	// Every field is reset here so that one dialog instance can monitor several threads in turn.
	monitoredThread = thread;
	// Swing timers fire on the event dispatch thread every 250 ms, so monitor() and cancel() never
	// run concurrently with each other or with the do* methods. Coalescing drops ticks that pile
	// up while the thread is busy.
	monitorTimer = new Timer(250, this);
	monitorTimer.setRepeats(true);
	monitorTimer.setCoalesce(true);
	canceled = false;
	cancelDate = -1;

	messages.setText("");
	if (progressBar != null) {
	    progressBar.setValue(0);
	}
	cancelButton.setEnabled(true);

	pack();
	setLocationRelativeTo(dialogAnchor);

	if (start) {
	    monitoredThread.start();
	}

	monitorTimer.start();

	// NB: blocking call.
	setVisible(true); 

	// Reached only once monitor() has hidden the dialog. Clearing these lets a stray late tick see
	// a null thread and return.
	monitorTimer.stop();
	monitorTimer = null;
	monitoredThread = null;

	return (!canceled);
    }

    public void actionPerformed(ActionEvent e) {
	// Any other source, the button or the Escape binding, is treated as a cancel request.
	if (e.getSource() == monitorTimer) {
	    monitor();
	} else { // Cancel requested by user.
	    cancel();
	}
    }

    private void monitor() {
	if (monitoredThread == null || !monitoredThread.isAlive()) {
	    // Monitored Java thread has terminated.
	    if (isShowing()) {
		if (canceled) {
		    doAppendMessage(Msg.msg("TMD.taskCanceledByUser"));
		}

		setVisible(false);
		dispose();
	    }

	    return;
	}

	int max = cancelMaxDuration;
	// Any value of 0 or less, not only -1, means a canceled thread is never stopped.
	if (canceled && max > 0 &&
	    (System.currentTimeMillis() - cancelDate) >= max) {
	    monitoredThread.stop();
	}
    }

    final void cancel() {
	// Escape, the window close box and the Cancel button all end up here. The enabled button acts
	// as a once-only flag per attach, so repeated requests add no further messages. doAttachthread
	// re-enables it.
	if (cancelButton.isEnabled()) {
	    cancelButton.setEnabled(false);
	    canceled = true;
	    cancelDate = System.currentTimeMillis();

	    String delay = "";
	    int max = cancelMaxDuration;
	    if (max > 0) {
		// Integer division gives whole seconds, e.g. 10000 gives 10 and 999 gives 0.
		delay = " " +
		    Msg.msg("TMD.waitCancelAtMost", new Integer(max/1000));
	    }
	    doAppendMessage(Msg.msg("TMD.tryingToCancelTask", delay));
	}
    }

    /**
     * Did the user press the Cancel button ?
     */
    public boolean isCanceled() {
	return canceled;
    }

    /**
     * Set current task's progress.
     *
     * @param step current step.
     * @param stepCount total count of steps.
     */
    public void setProgress(final int step, final int stepCount) {
	invokeAndWait(new Runnable() {
		public void run() {
		    doSetProgress(step, stepCount);
		}
	    });
    }

    /**
     * Set current task's message.
     * Replaces all previously set message.
     */
    public void setMessage(final String message) {
	invokeAndWait(new Runnable() {
		public void run() {
		    doSetMessage(message);
		}
	    });
    }

    /**
     * Append a message to current task's message.
     */
    public void appendMessage(final String message) {
	invokeAndWait(new Runnable() {
		public void run() {
		    doAppendMessage(message);
		}
	    });
    }

    /**
     * Set current task's current message. Useful for displaying
     * animation effects, like the successive messages
     * "doing...", "doing.....", "doing.........",
     * "doing...............", "doing..." etc.
     */
    public void animateLastLine(final String message, final boolean firstFrame) {
	invokeAndWait(new Runnable() {
		public void run() {
		    doAnimateLastLine(message, firstFrame);
		}
	    });
    }

    /**
     * SwingUtilities.invokeAndWait cannot be called from the event dispatch thread, hence the
     * direct call. Failures, unwrapped from InvocationTargetException, are printed and never reach
     * the worker thread.
     */
    private static final void invokeAndWait(Runnable runnable) {
	try {
	    if (SwingUtilities.isEventDispatchThread()) {
		runnable.run();
	    } else {
		SwingUtilities.invokeAndWait(runnable);
	    }
	} catch (Exception e0) {
	    Throwable additional;
	    if (e0 instanceof InvocationTargetException) {
		additional = ((InvocationTargetException) e0).getCause();
	    } else {
		additional = e0;
	    }

	    System.err.println("internal error in ThreadMonitorDialog:");
	    System.err.println(MiscUtil.detailedReason(additional));
	}
    }

    private void doSetProgress(int step, int stepCount) {
	if (progressBar != null) {
	    // Percent of steps done, truncated: step 3 of 8 gives 37. stepCount must not be 0.
	    int progress = step*100/stepCount;
	    // Skips setValue when the percentage is unchanged, since many steps can map to the same
	    // value.
	    if (progressBar.getValue() != progress){
		progressBar.setValue(progress);
	    }
	}
    }

    private void doSetMessage(String message) {
	messages.setText(message + "\n");
	// Replacing the text moves the view back to the first line.
	messages.setCaretPosition(0);
	if (messageLog != null) {
	    Log.log(messageLog, message);
	}
    }

    private void doAppendMessage(String message) {
	messages.append(message + "\n");
	if (messageLog != null) {
	    Log.log(messageLog, message);
	}
    }

    private void doAnimateLastLine(String message, boolean firstFrame) {
	// The first frame is appended without a newline so that later frames replace it as the last
	// line.
	if (firstFrame) {
	    messages.append(message);
	    return;
	}

	int nlines = messages.getLineCount();
	// A JTextArea always reports at least one line, even when empty.
	if (nlines <= 0) return;

	int lno = nlines-1;
	int start, end;
	try {
	    start = messages.getLineStartOffset(lno);
	    end = messages.getLineEndOffset(lno);
	} catch (BadLocationException e) {
	    e.printStackTrace();
	    return;
	}

	// If the previous text ended with a newline, the last line is empty and the message is in
	// effect appended.
	messages.replaceRange(message, start, end);
    }
}
