/*
 * Runs an external command line, taken from the parameter or typed into a dialog that keeps a
 * recent-history list. Before the run, $f, $F, $d and $D are replaced with the URL or path of a
 * temporary copy of the document or selection, and of the document itself. In synchronous mode,
 * executeCommandLine starts the process and a CaptureThread waits for it and collects its output.
 * If the process is still running after 250 ms, a cancellable wait dialog appears, and a Swing
 * timer closes it once the thread clears the shared process field. The exit status and output come
 * back through fields shared with CaptureThread, and the output of a run with status 0 becomes the
 * result. In asynchronous mode the process is only started, and its copy is deleted at JVM exit.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.MultiLineJLabel;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
Run a stand-alone program.
 
<p>
When invoked, Run shows a dialog asking to enter a command line. The
parameter also specifies the command line.
</p>
 
<p>
If the command line contains the following character sequences, they
are substituted as follows, prior to the command execution:
</p>

<dl>
<dt>$d</dt><dd>the URL of the document being edited
</dd>

<dt>$D</dt><dd>the path of the document being edited
</dd>

<dt>$f</dt><dd>the URL of <b>a copy</b> of the document being edited,
or of its selection (including modifications not yet saved to the
document's URL)
</dd>

<dt>$F</dt><dd>the path of <b>a copy</b> of the document being edited,
or of its selection (including modifications not yet saved to the
document's URL)
</dd>
</dl>

<p>
If a substitution targeting $f or $F is used then Run performs the
following steps:
</p>

<ol><li>saves the document being edited as a temporary file
</li>

<li>when the command is completed, the temporary file is deleted
</li></ol>

<p>
If the command is terminated with an exit status of 0, its standard
output is returned as the result of the command.
</p>
*/
public class Run extends RecordableCommand implements ActionListener {
  /**
   * Set by the protected constructor. When true, the process is started and left running instead
   * of being waited for.
   */
  private boolean asynchronous;

  // state
  ////////////////////////////////////////////////////////////////////////

  private String[] history = new String[0];

  /**
   * Temporary copy written for $f or $F, null when neither is used. substituteVariables sets it,
   * and doExecuteCommand deletes it or schedules its deletion.
   */
  private File inputFile = null;

  /**
   * Filled by CaptureThread: index 0 holds what is returned as the result, and index 1 holds the
   * text shown as error messages.
   */
  String[] capture = new String[2];
  /**
   * Shared with CaptureThread, which sets it to null when the process ends. It is volatile so that
   * the sleeping caller and the timer see that change.
   */
  volatile Process process;
  /**
   * Exit status written by CaptureThread, or -1 after an interrupt or a cancel.
   */
  volatile int processStatus;

  /**
   * Non-null only while executeCommandLine shows its wait dialog; actionPerformed closes it.
   */
  private JDialog waitDialog;

  private static ImageIcon waitIcon =
    new ImageIcon(ImageResource.get(Run.class, "wait.gif"));

  // implementation of Command
  ////////////////////////////////////////////////////////////////////////

  /**
     <code>Run</code> runs a program.
  */
  public Run() {
    this(false);
  }

  protected Run(boolean asynchronous) {
    this.asynchronous = asynchronous;
  }

  public boolean prepareCommand(Gadget gadget, String parameter,
				int repeat, int modifiers) {
    DocumentView view = (DocumentView) gadget;
    return view.getDocument() != null;
  }
  
  protected Object doExecuteCommand(DocumentView view, String parameter,
				    int repeat, int modifiers) {
    Container panel = view.getPanel();
    String template, cmdline;

    // A non-blank parameter is used as the command line; otherwise the dialog asks for one. Either
    // way, the unsubstituted template is what goes into the history.
    if (parameter != null && (template = parameter.trim()).length() != 0) {
      cmdline = template;
    } else {
      cmdline = getCommandLine(panel);
      template = cmdline;
    }

    if (cmdline == null) {
      return Command.EXECUTION_FAILED;
    }
    
    cmdline = substituteVariables(cmdline, view, panel);
    // Substitution failed, e.g. $d was used on a document without a location or the copy could not
    // be written. Remove any copy already made.
    if (cmdline == null) {
      if (inputFile != null) {
	inputFile.delete();
      }
      return Command.EXECUTION_FAILED;
    }

    Object status = null;
    
    if (asynchronous) {
      if (inputFile != null) {
	// The started process may still read the copy, so it is deleted only when the JVM exits.
	inputFile.deleteOnExit();
      }

      process = createProcess(cmdline, panel);
      
      if (process == null) {
	status = Command.EXECUTION_FAILED;
      }
    } else {
      String s = executeCommandLine(cmdline, panel);

      // The synchronous run has ended or been cancelled, so its input copy is no longer needed.
      if (inputFile != null) {
	inputFile.delete();
      }

      if (s == null) {
	status = Command.EXECUTION_FAILED;
      } else {
	status = s;
      }
    }

    // Only runs that did not fail are added to the history, labelled by mode, and context
    // listeners are notified.
    if (status != Command.EXECUTION_FAILED) {
      view.addToCommandHistory(this,
			       template,
			       (asynchronous) ? 
			       Msg.msg("Run.startApp") :
			       Msg.msg("Run.executeProgram"));
      view.notifyContextChangeListeners();
    }

    return status;
  }

  private String getCommandLine(Component panel) {
    // A null result from the dialog means it was cancelled, and the history is left unchanged.
    Dialog d = new Dialog(panel);
    String cmdline = d.getCommandLine(history);

    if (cmdline == null) {
      return null;
    }

    // Prepare new history. New command line is added at the begining
    // of the history (a LRU list).

    String[] prevHistory = history;

    // Room for the new entry plus all old ones; any unused slots are trimmed below.
    history = new String[prevHistory.length + 1];

    int k = 0;
    history[k++] = cmdline;
    
    for (int i = 0; i < prevHistory.length; ++i) {
      // An older entry equal to the new line is skipped, which moves it to the front instead of
      // duplicating it. The list stops at 10 entries. E.g. history [b, a] with new line a gives
      // [a, b].
      if (!prevHistory[i].equals(cmdline)) { // used as a LRU list
	history[k++] = prevHistory[i];
	if (k == 10) {
	  break;
	}
      }
    }

    // Trim when a duplicate was skipped or the 10-entry cap cut the copy short.
    if (history.length != k) {
      String[] newHistory = new String[k];
      System.arraycopy(history, 0, newHistory, 0, k);
      history = newHistory;
    }

    return cmdline;
  }

  private String substituteVariables(String cmdline, 
				     DocumentView view, 
				     Component panel) {
    // Reset so that failure paths in the caller never delete a copy left from an earlier run.
    inputFile = null;

    Document doc = null;
    URL inputUrl;
    File inputPath;
    URL url;

    // Be tolerant: just recognize $f, $F, $d and $D.

    char[] conversions = {'f', 'F', 'd', 'D'};
    String[] chardata = {"\uE000", "\uE001", "\uE002", "\uE003"};

    // First pass: each recognized variable becomes a distinct marker, so the indexOf tests can
    // tell which variables occur before anything is saved.
    String marked = StringUtil.substituteVars(cmdline, conversions, chardata);

    boolean subUrl = (marked.indexOf("\uE000") >= 0);
    boolean subPath = (marked.indexOf("\uE001") >= 0);
    boolean subDocUrl = (marked.indexOf("\uE002") >= 0);
    boolean subDocPath = (marked.indexOf("\uE003") >= 0);

    if (subUrl || subPath || subDocUrl || subDocPath) {
      doc = view.getDocument();
      // Pending edits are committed, so the copy includes changes not yet saved to the document's
      // URL.
      DocumentUtil.commitChanges(doc);

      if (subUrl || subPath) {
	inputFile = saveDocument(doc, view, panel);
	if (inputFile == null) {
	  return null;
	}

	if (subUrl) {
	  url = FileUtil.fileToURL(inputFile);
	  chardata[0] = url.toExternalForm();
	}
	
	if (subPath) {
	  chardata[1] = inputFile.getPath();
	}
      }

      if (subDocUrl || subDocPath) {
	inputUrl = doc.getLocation();

	if (subDocUrl) {
	  // $d needs the document's location; an unsaved document aborts the command.
	  if (inputUrl == null) {
	    return null;
	  }
      
	  chardata[2] = inputUrl.toExternalForm();
	}

	inputPath = (inputUrl == null) ? null : FileUtil.urlToFile(inputUrl);

	if (subDocPath) {
	  // $D needs a file path; it aborts when there is no location or urlToFile yields null.
	  if (inputPath == null) {
	    return null;
	  }
      
	  chardata[3] = inputPath.getPath();
	}
      }

      // Second pass on the original line, now with the real values for the variables in use.
      cmdline = StringUtil.substituteVars(cmdline, conversions, chardata);
    }

    return cmdline;
  }

  private static final File saveDocument(Document doc, 
					 DocumentView view, 
					 Component panel) {
    Node saveNode = null;
    String saveString = null;
    
    MarkManager mm = view.getMarkManager();
    
    // A node selection takes priority; a text selection is used only when no node is selected.
    NodeMark selection1 = mm.getSelected();
    if (selection1 != null) {
      saveNode = selection1.getNode();
      
      NodeMark selection2 = mm.getSelected2();
      if (selection2 != null) {
	// When the selection spans two different nodes, the parent element of the first is saved
	// instead.
	if (selection2.getNode() != saveNode) {
	  saveNode = saveNode.getParentElement();
	}
      }
    } else {
      TextLocation dot = mm.getDot();
      TextLocation mark = mm.getMark();

      // A non-empty text range between mark and dot is copied as a plain string.
      if (dot != null && mark != null &&
	  (mark.getTextNode() != dot.getTextNode() ||
	   mark.getOffset() != dot.getOffset())) {
	saveString =
	  view.getTextEditor().copyChars(mark.getTextNode(),
				       mark.getOffset(),
				       dot.getTextNode(),
				       dot.getOffset());
      }
    }

    // A selected text node is saved as its text, not as XML.
    if (saveNode != null && saveNode instanceof TextNode) {
      saveString = ((TextNode)saveNode).getText();
      saveNode = null;
    }

    URL inputUrl = doc.getLocation();
    File inputPath = (inputUrl == null) ? 
      null : FileUtil.urlToFile(inputUrl);

    // Create the saved temporary file.

    String prefix = "run";
    String suffix;
    File parent;

    // For an unsaved document, the copy goes in the current directory, found by resolving a
    // relative name, with a .xml suffix.
    if (inputPath == null) {
      suffix = ".xml";

      try {
	parent = new File("any").getCanonicalFile().getParentFile();
      } catch (IOException e) {
	// A null parent makes File.createTempFile use the default temporary directory.
	parent = (File) null;
      }
    } else {
      // Otherwise the copy sits in the document's directory and keeps its extension, so an
      // extension xhtml gives the suffix .xhtml.
      String path = inputPath.getPath();
      parent = new File(FileUtil.fileDirName(path));

      String ext = FileUtil.fileExtension(path);

      if (ext.length() == 0) {
	suffix = ".xml";
      } else {
	StringBuffer buf = new StringBuffer();
  	buf.append(".");
  	buf.append(ext);

	suffix = buf.toString();
      }
    }

    IOException error = null;

    File file;
    
    // A string goes to a .txt file, and a selected node to a UTF-8 .xml file with its own XML
    // declaration. Otherwise the whole document is saved with the suffix chosen above.
    if (saveString != null) {
      file = createSaveFile(prefix, ".txt", parent, panel);
      if (file == null) {
	return null;
      }

      try {
	FileUtil.saveString(saveString, file);
      } catch (IOException e) {
	error = e;
      }
    } else if (saveNode != null) {
      file = createSaveFile(prefix, ".xml", parent, panel);
      if (file == null) {
	return null;
      }
      
      DocumentWriter dw = new DocumentWriter();

      dw.setEncoding("UTF-8");
      dw.setPreserveInclusions(true);
      dw.setSaveCharsAsEntityRefs(false);
      
      Writer w = null;
      try {
	w = new BufferedWriter(
	  new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

	dw.writeXMLDeclaration("UTF-8", null, w);
	w.write('\n');
	// The selected node becomes the document element of the copy.
	dw.writeDocumentElement((Element) saveNode, w);
      
	w.flush();
	w.close();
      } catch (IOException e) {
	error = e;
      } finally {
	// Closes the writer when an exception skipped the close above; errors from this close are
	// ignored.
	if (w != null) {
	  try {
	    w.close();
	  } catch (IOException e) {
	  }
	}
      }
    } else {
      file = createSaveFile(prefix, suffix, parent, panel);
      if (file == null) {
	return null;
      }

      try {
	DocumentUtil.saveDocument(doc, file);
      } catch (IOException e) {
	error = e;
      }
    }

    // Any write error is reported, and the partial file is deleted. Returning null makes the
    // caller abort.
    if (error != null) {
      String message = error.getMessage();
      
      if (message == null) {
	message = error.getClass().getName();
      }
      
      Alert.showError(panel,
		      Msg.msg("Run.cannotWriteInputFile", file, message));
      
      file.delete();
      file = null;
    }

    return file;
  }

  private static final File createSaveFile(String prefix, 
					   String suffix, 
					   File parent, 
					   Component panel) {
    File f;
    
    try {
      // createTempFile creates a new empty file with a unique name made from prefix and suffix.
      f = File.createTempFile(prefix, suffix, parent);
    } catch (IOException e) {
      String message = e.getMessage();
      
      if (message == null) {
	message = e.getClass().getName();
      }

      Alert.showError(panel, Msg.msg("Run.cannotCreateInputFile", message));

      f = null;
    }
      
    return f;
  }

  private Process createProcess(String cmdline, Component panel) {
    Process p;

    try {
      // Any exception thrown while starting, not only IOException, is reported and turned into
      // null.
      p = PlatformUtil.shellStart(cmdline);
    } catch (Exception e) {
      String message = e.getMessage();
      
      if (message == null) {
	message = e.getClass().getName();
      }
      
      Alert.showError(panel,
		      Msg.msg("Run.cannotExecute", cmdline, message));
      
      p = null;
    }
    
    return p;
  }

  private String executeCommandLine(String cmdline, Component panel) {
    process = createProcess(cmdline, panel);
    if (process == null) {
      return null;
    }
    
    // Clear results from the last run before the capture thread starts writing them.
    capture[0] = capture[1] = null;
    Thread captureThread = new CaptureThread(this);
    captureThread.start();
      
    // A trick to make sure that waitDialog is not shown if process
    // is terminated quickly. There is local equivalent of the
    // following JavaScript code:
    //		setTimeout(f, 250, ...);
    try {
      Thread.sleep(250);
    } catch (InterruptedException e) {
    }
      
    // Still running after the delay: build a modal wait dialog with an indeterminate progress bar
    // and a single cancel option.
    if (process != null) {
      JPanel content = new JPanel(new GridBagLayout());
      
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      
      MultiLineJLabel label = 
	new MultiLineJLabel(Msg.msg("Run.executingCommandLine", cmdline));
      gc.anchor = GridBagConstraints.WEST;
      content.add(label, gc);
      ++gc.gridy;
      
      JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL,
						  0, 100);
      progressBar.setIndeterminate(true);
      
      Dimension size = new Dimension(200, 15);
      progressBar.setMinimumSize(size);
      progressBar.setPreferredSize(size);
      progressBar.setMaximumSize(size);
      
      gc.anchor = GridBagConstraints.CENTER;
      gc.insets.top = 5;
      content.add(progressBar, gc);
      
      JOptionPane pane = 
	new JOptionPane(content,
			JOptionPane.PLAIN_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			waitIcon,
			new Object[]{Msg.msg("cancel")});

      waitDialog = pane.createDialog(AWTUtil.getDialogAnchor(panel),
				     Msg.msg("Run.executingProgram"));
      
      // The timer fires every 250 ms on the event thread and closes the dialog once process is
      // null. Coalescing merges events that queue up.
      Timer timer = new Timer(250, this);
      timer.setRepeats(true);
      timer.setCoalesce(true);
      timer.start();
      
      // Blocks until the dialog closes, either through the timer after the process ends or through
      // the user's cancel.
      waitDialog.setVisible(true);
      timer.stop();
      timer = null;
      
      progressBar.setIndeterminate(false);
      waitDialog = null;
      
      // The capture thread may reset the field at any time.
      Process p = process;
      // A live process here means the user cancelled. Kill it, wait for the capture thread, then
      // discard whatever it stored.
      if (p != null) {
	p.destroy();

	try {
	  captureThread.join();
	} catch (InterruptedException e) {
	}
	
	process = null;
	// Overwrites the status that the capture thread stored after destroy, marking the run as
	// cancelled.
	processStatus = -1;
	capture[0] = capture[1] = null;

	ShowStatus.showStatus(Msg.msg("Run.executionCanceled"));
	
	return null;
      }
    }

    String cmdOut;
      
    // Status 0: any error output is only shown as a warning, and the captured output is still
    // returned.
    if (processStatus == 0) {
      String cmdErr;
	
      if (capture[1] == null || capture[1].length() <= 0) {
	cmdErr = null;
      } else {
	cmdErr = capture[1];
	Alert.showWarning(panel,
			  Msg.msg("Run.errorMessages"),
			  cmdErr, false, 10, 40);
      }

      cmdOut = capture[0];
      capture[0] = capture[1] = null;
    } else {
      String cmdErr;
      // Any other status, including -1, is a failure. The code, with any error text, is shown in
      // an error alert, and null is returned.
      Integer code = new Integer(processStatus);

      if (capture[1] == null || capture[1].length() <= 0) {
	Alert.showError(panel, Msg.msg("Run.executionFailed", code));
      } else {
	cmdErr = capture[1];
	Alert.showError(panel, 
			Msg.msg("Run.executionFailed", code),
			cmdErr, false, 10, 40);
      }

      cmdOut = null;
      capture[0] = capture[1] = null;
    }

    return cmdOut;
  }

  // implementation of ActionListener
  ////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent ev) {
    // Closes the wait dialog once the process has terminated.

    if (process == null && waitDialog.isShowing()) {
      waitDialog.setVisible(false);
      waitDialog.dispose();
      waitDialog = null;
    }
  }

  // Dialog
  ////////////////////////////////////////////////////////////////////////

  /**
     The dialog for typing and entering a new command line.
  */
  public static final class Dialog extends DialogBase {
    private JComboBox commandLineCombo;
    private JTextField commandLineField;

    private String result = null;

    public Dialog(Component parent) {
      super(parent, Msg.msg("Run.executeProgram"), 31);
    }

    protected Component createForm() {
      JPanel panel = new JPanel(new BorderLayout(2, 2));

      String caption = Msg.msg("Run.commandLine");
      JLabel label = new JLabel(DialogUtil.buttonLabel(caption));
      DialogUtil.setDisplayedMnemonic(label, caption);
      panel.add(label, BorderLayout.NORTH);
      
      commandLineCombo = new JComboBox();
      commandLineCombo.setEditable(true);
      panel.add(commandLineCombo, BorderLayout.CENTER);
      label.setLabelFor(commandLineCombo);
      
      // The combo box's editor is the text field the user types in; pressing Enter in it fires the
      // "ok" action command.
      commandLineField = 
	(JTextField) commandLineCombo.getEditor().getEditorComponent();
      commandLineField.setFont(panel.getFont());
      commandLineField.setColumns(40);
      commandLineField.addActionListener(this);
      commandLineField.setActionCommand("ok");
      
      JButton browseButton = 
	new JButton(new ImageIcon(ImageResource.get(Run.class, "browse.gif")));
      DialogUtil.setIconic(browseButton);
      browseButton.setToolTipText(Msg.msg("Run.insertFileName"));
      browseButton.addActionListener(this);
      browseButton.setActionCommand("browse");
      panel.add(browseButton, BorderLayout.EAST);
      
      panel.add(new HintLabel(Msg.msg("Run.substitutedVariables")),
		BorderLayout.SOUTH);
      
      return panel;
    }

    public String getCommandLine(String[] history) {
      // The history array fills the drop-down list, most recent entry first.
      DefaultComboBoxModel model = new DefaultComboBoxModel(history);
      commandLineCombo.setModel(model);
      
      getRootPane().setDefaultButton(dialogButtons[0]);
      setLocationRelativeTo(dialogAnchor);
      pack();

      commandLineField.requestFocus();

      setVisible(true);
      // result holds the trimmed line set by ok, or null after cancel or before either has run.
      return result;
    }
    
    public void browse() {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      
      int status = chooser.showOpenDialog(this);
      
      if (status == JFileChooser.APPROVE_OPTION) {
	File selection = chooser.getSelectedFile();
	// The chosen absolute path replaces any selected text in the field, or is inserted at the
	// caret.
	commandLineField.replaceSelection(selection.getAbsolutePath());
      }
    }
    
    public void ok() {
      result = commandLineField.getText().trim();
	
      // An empty line flags the field and keeps the dialog open instead of returning an empty
      // command.
      if (result.length() == 0) {
	DialogUtil.badField(commandLineField);
	return;
      }

      setVisible(false);
      dispose();
    }
    
    public void cancel() {
      // A null result makes Run.getCommandLine return null, so the command fails.
      result = null;
      
      setVisible(false);
      dispose();
    }
  }
}
