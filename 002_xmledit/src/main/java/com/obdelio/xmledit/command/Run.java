/*
 * Runs an external program from a command line that is either given as the command argument or
 * typed by the user into a dialog that remembers recent entries. `prepareCommand` strips an
 * optional bracketed platform prefix and rejects the command on other platforms.
 * `doExecuteCommand` then replaces the variables, saving the selection or the whole document to a
 * temporary file if `$f` or `$F` is used. It hands the result to `Launcher`, which starts the
 * process either detached or synchronously. In the synchronous case it collects stdout and stderr
 * behind a cancelable wait dialog. The two-step state (`commandLine`, then `inputFile`) requires
 * that `prepareCommand` runs before each `doExecuteCommand`.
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
import com.obdelio.xmledit.guiutil.ChooseFile;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.MultiLineJLabel;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Command "run".
 *
 * <p>Executes an external program. The command line may be prefixed by
 * <code>[windows]</code>, <code>[unix]</code>, <code>[mac]</code> or
 * <code>[genericunix]</code>; the command is then only available on the
 * matching platform. Without a command line, the user is asked for one.</p>

 * <p>The following variables are substituted in the command line:</p>
 * <ul>
 * <li><code>$f</code> -- URL of a temporary file containing the selected
 * text, the selected element or the whole document;</li>
 * <li><code>$F</code> -- path of this temporary file;</li>
 * <li><code>$d</code> -- URL of the document being edited;</li>
 * <li><code>$D</code> -- path of the document being edited.</li>
 * </ul>

 * <p>In addition, helper application commands are expanded.</p>

 * <pre>
 * notepad $F
 * netscape -remote 'openURL($f)'
 * </pre>
 *
 * @see HelperApplications
 */
public class Run extends RecordableCommand
{
    /**
     * Constructor.
     */
    public Run()
    {
        // A plain `Run` waits for the program and returns its standard output; the protected
        // constructor lets a subclass start programs without waiting.
        this(false);
    }

    /**
     * Constructor.
     */
    protected Run(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }

    // variables
    //////////////////////////////////////////////////////////////////////

    private boolean asynchronous;
    /**
     * Set by `prepareCommand` from the argument, or filled in from the dialog by
     * `doExecuteCommand` when still null; reset to null at every preparation.
     */
    private String commandLine;

    /**
     * Created lazily and recreated whenever the owning window changes, so the same instance (and
     * its last chosen file) is reused within one window.
     */
    private Dialog dialog;

    // Last 10 commands. Most recent first.
    private String[] history = new String[0];

    // Temporary file used as input, or null.
    private File inputFile = null;

    // operations
    //////////////////////////////////////////////////////////////////////

    /*VIRTUAL*/ public boolean prepareCommand(Gadget gadget, String args,
        int x, int y)
    {
        // Cleared first so that a command line from a previous run is never reused when this call
        // supplies none.
        commandLine = null;

        DocumentView view = (DocumentView) gadget;
        Document document = view.getDocument();
        if(document == null)
            return false;

        // A null or blank argument leaves `commandLine` null, which later makes `doExecuteCommand`
        // ask the user.
        if(args != null &&
            (args = args.trim()).length() > 0) {
            // Check whether argument is [Windows]..., [Unix]..., etc and
            // whether this matches the current OS.

            String os = null;

            // Only a leading '[' with a matching ']' counts as a prefix; without a ']' the whole
            // argument, bracket included, is used as the command line.
            if(args.charAt(0) == '[') {
                int close = args.indexOf(']', 1);
                if(close >= 1) {
                    os = args.substring(1, close);

                    // An empty prefix such as "[]ls" is dropped, so "ls" runs on every platform.
                    if(os.length() == 0)
                        os = null;

                    args = args.substring(close + 1).trim();
                    // A prefix with nothing after it, such as "[unix]", makes the command
                    // unavailable.
                    if(args.length() == 0)
                        return false;
                }
            }

            // "unix" matches any non-Windows platform, including Mac OS, while "mac" and
            // "genericunix" are narrower. Example: on Mac OS, "[unix] ls" and "[mac] ls" both
            // pass, but "[windows] ls" returns false here. Unknown prefixes never match.
            if(os != null &&
                ! ((PlatformUtil.IS_WINDOWS && "windows".equalsIgnoreCase(os)) ||
                    (! PlatformUtil.IS_WINDOWS && "unix".equalsIgnoreCase(os)) ||
                    (PlatformUtil.IS_MAC_OS && "mac".equalsIgnoreCase(os)) ||
                    (PlatformUtil.IS_GENERIC_UNIX && "genericunix".equalsIgnoreCase(os)))) {
                return false;
            }

            commandLine = args;
        }

        return true;
    }

    /*VIRTUAL*/ protected Object doExecuteCommand(DocumentView view,
        String args, int x, int y)
    {
        Container owner = view.getPanel();

        // Only when the argument gave no command line; the dialog also records the answer in
        // `history`.
        if(commandLine == null) {
            // No command line given: ask the user.

            commandLine = getCommandLine(owner);
        }

        // Null here means the user canceled the dialog.
        if(commandLine == null)
            return Command.EXECUTION_FAILED;

        // Null means a variable could not be supplied or a helper application failed to expand; a
        // temporary file may already have been written, so it is deleted here.
        String expanded = substituteVariables(commandLine, view, owner);
        if(expanded == null) {
            if(inputFile != null)
                inputFile.delete();
            return Command.EXECUTION_FAILED;
        }

        Object result;
        // A started program may still read the input file after this method returns, so the file
        // cannot be removed right away.
        if(asynchronous) {
            if(inputFile != null) {
                // The started program may still use the file: delete it
                // on exit only.
                inputFile.deleteOnExit();
            }

            Process process = (new Launcher()).
                createProcess(expanded, owner);

            // For a started program the success result is null; only a failure to start gives
            // `EXECUTION_FAILED`.
            result = (process == null ? Command.EXECUTION_FAILED : null);
        } else {
            // Blocks until the program ends or the user cancels, and yields its standard output on
            // success.
            result = (new Launcher()).
                executeCommandLine(expanded, owner);

            // The program has finished by now, so the input file is no longer needed.
            if(inputFile != null) {
                inputFile.delete();
            }

            // Null from the launcher covers start failure, nonzero exit status and cancellation
            // alike.
            result = (result == null ? Command.EXECUTION_FAILED : result);
        }

        // Only successful runs are recorded in the command history and announced to context
        // listeners.
        if(result != Command.EXECUTION_FAILED) {
            String message = (asynchronous ?
                Msg.msg("Run.startApp") :
                Msg.msg("Run.executeProgram"));

            view.addToCommandHistory(this, commandLine, message);
            view.notifyContextChangeListeners();
        }

        return result;
    }

    /**
     * Ask the user for a valid program name.
     */
    private String getCommandLine(Component parent)
    {
        Window parentWindow = AWTUtil.getDialogOwner(parent);

        // `getDialogOwner` resolves the window that owns dialogs for this component; a dialog
        // built for another window is not reused.
        if(dialog == null ||
            dialog.getOwner() != parentWindow)
            dialog = new Dialog(parent);

        // The dialog shows `history` in its combo box and blocks until the user confirms or
        // cancels.
        String commandLine = dialog.getCommandLine(history);
        if(commandLine == null)
            return null;

        // Most recent first, without duplicates, at most 10 entries.

        String[] nhistory = new String[history.length + 1];

        int nelements = 0;
        // The new entry goes first. Older entries follow in order, skipping any equal to it, until
        // 10 are kept. Example: history ["a","b"] and input "b" gives ["b","a"].
        nhistory[nelements++] = commandLine;

        for(int i = 0; i < history.length; ++i) {
            if(! history[i].equals(commandLine)) {
                nhistory[nelements++] = history[i];
                if(nelements == 10)
                    break;
            }
        }

        // The array was sized for one entry more than the old history, so it is trimmed whenever a
        // duplicate was skipped or the 10-entry limit cut the copy short.
        if(nhistory.length != nelements) {
            history = new String[nelements];
            System.arraycopy(nhistory, 0, history, 0, nelements);
        } else
            history = nhistory;

        return commandLine;
    }

    /**
     * Substitute variables in command string.
     *
     * <ul>
     * <li><code>$f</code> -- URL of the temporary file obtained by saving
     * the selection or the document;</li>
     * <li><code>$F</code> -- path of the temporary file obtained by saving
     * the selection or the document;</li>
     * <li><code>$d</code> -- URL of the document;</li>
     * <li><code>$D</code> -- path of the document.</li>
     * </ul>
     *
     * @param command command string.
     * @param view view of the document being edited.
     * @param owner used for positioning error dialogs.
     *
     * @return expanded command string; null in case of substitution failure;
     */
    private String substituteVariables(String command,
        DocumentView view, Component owner)
    {
        // Reset so the caller only ever sees a file created by this call.
        inputFile = null;

        Document document = view.getDocument();

        char[] charSubstitutions = new char[]{'f', 'F', 'd', 'D'};
        // The first pass replaces each variable with a private-use marker character that cannot
        // collide with typed text; this only shows which variables occur, and the real values are
        // substituted afterwards into the original `command`.
        String[] substitutions = new String[]{"\uE000", "\uE001", "\uE002", "\uE003"};
        String marked = StringUtil.substituteVars(command, charSubstitutions,
            substitutions);

        boolean file = (marked.indexOf("\uE000") >= 0);
        boolean path = (marked.indexOf("\uE001") >= 0);
        boolean dir = (marked.indexOf("\uE002") >= 0);
        boolean fileDir = (marked.indexOf("\uE003") >= 0);

        // Helper application references are checked on the marked string so that variable text
        // cannot be mistaken for them.
        boolean executable = HelperApplications.canExpandCommand(marked);

        // With no variables and no helper reference, the command is returned untouched and no file
        // is written.
        if(! (file || path || dir || fileDir || executable))
            return command;

        URL url;

        // Called before the document is saved to a temporary file and before its location is read.
        DocumentUtil.commitChanges(document);

        url = document.getLocation();

        if(file || path) {
            // Writes the selection or the document only when `$f` or `$F` is actually used; a
            // failure has already been reported to the user.
            inputFile = saveDocument(document, view, owner);
            if(inputFile == null)
                return null;

            // Slots for variables that are absent keep their markers, which is harmless because
            // those variables do not occur in `command`.
            if(file)
                substitutions[0] =
                    FileUtil.fileToURL(inputFile).toExternalForm();
            if(path)
                substitutions[1] = inputFile.getPath();
        }

        if(dir || fileDir) {
            // dir or filedir
            if(dir) {
                // An unsaved document has no location, so `$d` cannot be supplied and the run
                // fails without a message.
                if(url == null)
                    return null;
                substitutions[2] = url.toExternalForm();
            }

            // `$D` additionally needs the location to map to a local file; a non-file URL fails
            // the same way.
            File urlFile = (url == null ? null : FileUtil.urlToFile(url));
            if(fileDir) {
                if(urlFile == null)
                    return null;
                substitutions[3] = urlFile.getPath();
            }
        }

        // The second pass uses the original command again, now with real values in place of the
        // markers.
        if(file || path || dir || fileDir)
            command = StringUtil.substituteVars(command,
                charSubstitutions, substitutions);

        if(executable) {
            try {
                // Helper application names are expanded after the variables, so their expansions
                // are never searched for `$` variables.
                command = HelperApplications.expandCommand(command);
            } catch(HelperApplications.ExpandCommandException e) {
                Alert.showError(owner, e.getMessage());
                command = null;
            }
        }

        return command;
    }

    /**
     * Chooses what to save and where, then writes it to a new temporary file. A selected node is
     * saved as XML; a selected text node or a character range is saved as plain text; otherwise
     * the whole document is saved. Returns null after having alerted the user.
     */
    private static final File saveDocument(Document document,
        DocumentView view, Component owner)
    {
        // At most one of `content` and `charContent` ends up non-null, which picks one of the
        // three save branches below.
        Node content = null;		// A selected element.
        String charContent = null;	// No element is selected.

        MarkManager markManager = view.getMarkManager();

        NodeMark mark = markManager.getSelected();
        if(mark != null) {
            content = mark.getNode();

            // When a second selected node differs from the first, their common span is taken as
            // the first node's parent element.
            mark = markManager.getSelected2();
            if(mark != null && mark.getNode() != content)
                content = content.getParentElement();
        } else {
            TextLocation dot = markManager.getDot();

            TextLocation markLoc = markManager.getMark();
            // A character range exists only when both ends are present and they are at different
            // places; a collapsed caret saves the whole document instead.
            if(dot != null && markLoc != null &&
                (markLoc.getTextNode() != dot.getTextNode() ||
                    markLoc.getOffset() != dot.getOffset())) {
                charContent = view.getTextEditor().copyChars(
                    markLoc.getTextNode(), markLoc.getOffset(),
                    dot.getTextNode(), dot.getOffset());
            }
        }

        // A selected text node is written as its plain text, not as XML.
        if(content != null &&
            content instanceof TextNode) {
            charContent = ((TextNode) content).getText();
            content = null;
        }

        // Select base file path ///////////////////////////////////////////

        URL url = document.getLocation();
        File urlFile = (url == null ? null : FileUtil.urlToFile(url));

        File dir;
        String suffix;

        if(urlFile == null) {
            try {
                // With no local document file, the temporary file goes in the current working
                // directory, taken as the parent of a canonical relative path.
                dir = (new File("any")).getCanonicalFile().getParentFile();
            } catch(IOException e) {
                dir = null;
            }

            // No local file: use the default suffix.

            suffix = ".xml";
        } else {
            String filename = urlFile.getPath();

            // Next to the document, so relative references in the saved copy still resolve.
            dir = new File(FileUtil.fileDirName(filename));

            String ext = FileUtil.fileExtension(filename);
            // Example: "/tmp/book.dbk" gives ".dbk", and "/tmp/notes" gives ".xml".
            if(ext.length() == 0)
                suffix = ".xml";
            else
                suffix = "." + ext;
        }

        // Save content to appropriate file ///////////////////////////////

        File saved = null;
        IOException error = null;

        if(charContent != null) {
            // Plain text always gets ".txt", whatever the document's extension.
            saved = createSaveFile("run", ".txt", dir, owner);
            if(saved == null)
                return null;

            try {
                FileUtil.saveString(charContent, saved);
            } catch(IOException e) {
                error = e;
            }
        } else if(content != null) {
            saved = createSaveFile("run", ".xml", dir, owner);
            if(saved == null)
                return null;

            DocumentWriter docWriter = new DocumentWriter();
            docWriter.setEncoding("UTF-8");
            // Inclusions are kept and characters are written as UTF-8 rather than entity
            // references, so the saved element matches the declared encoding.
            docWriter.setPreserveInclusions(true);
            docWriter.setSaveCharsAsEntityRefs(false);

            Writer w = null;
            try {
                w = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(saved), "UTF-8"));

                docWriter.writeXMLDeclaration("UTF-8",
                    null,		// standalone
                    w);
                w.write('\n');

                // The selected element is written as the root of a standalone document after the
                // XML declaration.
                docWriter.writeDocumentElement((Element) content, w);

                w.flush();
                w.close();
            } catch(IOException e) {
                error = e;
            } finally {
                // Closes the stream again when writing failed partway, so the file handle is not
                // left open.
                if(w != null) {
                    try {
                        w.close();
                    } catch(IOException e) {
                    }
                }
            }
        } else {
            // Neither text nor an element is selected: save the whole
            // document.

            saved = createSaveFile("run", suffix, dir, owner);
            if(saved == null)
                return null;

            try {
                DocumentUtil.saveDocument(document, saved);
            } catch(IOException e) {
                error = e;
            }
        }

        // A failed write leaves an incomplete file, which is deleted so the caller only ever
        // receives a complete file or null.
        if(error != null) {
            Alert.showError(owner,
                Msg.msg("Run.cannotWriteInputFile",
                    saved, MiscUtil.reason(error)));
            saved.delete();
            saved = null;
        }

        return saved;
    }

    /**
     * Creates a uniquely named empty file in `dir` and returns its canonical form. If `dir` is
     * null, `File.createTempFile` uses the system temporary directory. On failure it shows an
     * error and returns null.
     */
    private static final File createSaveFile(String prefix, String suffix,
        File dir, Component owner)
    {
        File file;

        try {
            File temp = File.createTempFile(prefix, suffix, dir);
            file = temp.getCanonicalFile();
        } catch(IOException e) {
            Alert.showError(owner, Msg.msg("Run.cannotCreateInputFile",
                    MiscUtil.reason(e)));
            file = null;
        }

        return file;
    }

    /**
     * Starts a command line and, when executed synchronously, captures its
     * output while displaying a cancelable wait dialog.
     */
    public static final class Launcher implements ActionListener
    {
        public Launcher()
        {
        }

        // variables
        ////////////////////////////////////////////////////////////////////

        String[] capture = new String[2];
        /**
         * Two threads share this field: the capture thread clears it when the program ends, and
         * the UI thread polls it to decide whether the program is still running.
         */
        volatile Process process;
        /**
         * Written by the capture thread before it clears `process`, and read by the UI thread
         * after `process` is seen as null or after `join`.
         */
        volatile int processStatus;

        private JDialog waitDialog;
        /**
         * Shared by every launcher. The image is looked up relative to the `Run` class, which is
         * loaded on first use.
         */
        private static ImageIcon waitIcon = new ImageIcon(ImageResource.get(
                    (runClass == null ? (runClass = loadClass("com.obdelio.xmledit.command.Run")) : runClass), "wait.gif"));

        // operations
        ////////////////////////////////////////////////////////////////////

        public Process createProcess(String commandLine, Component owner)
        {
            // The command line is interpreted by the platform shell. Any exception is reported to
            // the user, and null is returned to mean the program was not started.
            try {
                return PlatformUtil.shellStart(commandLine);
            } catch(Exception e) {
                Alert.showError(owner,
                    Msg.msg("Run.cannotExecute",
                        commandLine, MiscUtil.reason(e)));
                return null;
            }
        }

        /**
         * @return standard output if successful; null otherwise.
         */
        public String executeCommandLine(String commandLine, Component owner)
        {
            // Kept in the shared field so the capture thread and the timer can see when the
            // program has ended.
            process = createProcess(commandLine, owner);
            if(process == null)
                return null;

            final String[] capture = this.capture;
            // Clears output left over from a previous call on the same launcher.
            capture[1] = capture[0] = null;

            Thread t = new Thread() {
                    public void run()
                    {
                        try {
                            // `capture[0]` receives standard output and `capture[1]` standard
                            // error; an interrupted wait is recorded as status -1.
                            processStatus = PlatformUtil.captureOutput(process, capture);
                        } catch(InterruptedException e) {
                            processStatus = -1;
                        }

                        // Clearing the field is the only signal the UI side has that the program
                        // has finished.
                        process = null;
                    }
                };

            t.start();

            // After 250 ms, open a JDialog telling the user the name of the
            // process and the fact that something is running.

            try {
                // Short programs usually finish within this delay, so no wait dialog is shown for
                // them.
                Thread.sleep(250);
            } catch(InterruptedException e) {
            }

            // Still running after the delay: show a modal dialog whose single button cancels.
            if(process != null) {
                JPanel panel = new JPanel(new GridBagLayout());
                GridBagConstraints constraints = new GridBagConstraints();

                constraints.gridx = 0;
                constraints.gridy = 0;

                // The message is wrapped at 60 columns and shown on several lines.
                String str = StringUtil.join(
                        StringUtil.wordWrap(
                            Msg.msg("Run.executingCommandLine", commandLine),
                            60),
                        '\n');
                MultiLineJLabel label = new MultiLineJLabel(str);

                constraints.anchor = GridBagConstraints.WEST;
                panel.add(label, constraints);

                ++constraints.gridy;

                JProgressBar progress = new JProgressBar(0, 100);
                progress.setIndeterminate(true);

                Dimension psize = new Dimension(200, 15);
                progress.setMinimumSize(psize);
                progress.setPreferredSize(psize);
                progress.setMaximumSize(psize);

                constraints.anchor = GridBagConstraints.CENTER;
                constraints.insets.top = 5;
                panel.add(progress, constraints);

                JOptionPane pane = new JOptionPane(panel,
                        JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                        waitIcon, new Object[]{Msg.msg("cancel")});

                // The dialog from `JOptionPane.createDialog` is modal, so `setVisible(true)` below
                // blocks until the timer hides it or the user presses the button.
                waitDialog = pane.createDialog(
                        AWTUtil.getDialogAnchor(owner),
                        Msg.msg("Run.executingProgram"));

                // Closes the wait dialog once the process has terminated.
                final Timer timer = new Timer(250, this);
                timer.setRepeats(true);
                // Coalesce multiple pending ActionEvents.
                timer.setCoalesce(true);
                timer.start();

                waitDialog.setVisible(true);
                // Stopped right away so the timer does not fire against a dialog that has been
                // discarded.
                timer.stop();

                progress.setIndeterminate(false);
                waitDialog = null;

                // A still-running process after the dialog closed means the dialog was closed by
                // the user, not by the timer.
                Process running = process;
                if(running != null) {
                    // The user canceled: kill the program.

                    running.destroy();

                    try {
                        // Waits for the capture thread to end, so it no longer writes `capture` or
                        // `processStatus` before they are reset.
                        t.join();
                    } catch(InterruptedException e) {
                    }

                    process = null;

                    processStatus = -1;
                    capture[0] = capture[1] = null;

                    ShowStatus.showStatus(Msg.msg("Run.executionCanceled"));
                    return null;
                }
            }

            // Exit status 0 is success even when stderr has output; that output is only shown as a
            // warning, at most 10 rows by 60 columns.
            if(processStatus == 0) {
                if(capture[1] != null && capture[1].length() > 0)
                    // Program terminated successfully but it sent error
                    // messages (warnings?) to stderr.
                    Alert.showWarning(owner,
                        // title
                        Msg.msg("Run.errorMessages"),
                        // message
                        capture[1],
                        false,
                        // maxRows
                        10,
                        // maxCols
                        60);

                String result = capture[0];
                capture[0] = capture[1] = null;
                // The buffer is cleared before returning, so a later call cannot return this
                // output again.
                return result;
            } else {
                // A nonzero status, including the -1 from an interrupted capture, appears in the
                // error dialog's title.
                Integer status = new Integer(processStatus);

                if(capture[1] != null && capture[1].length() > 0)
                    // Program failed and it sent extra error information to
                    // stderr.
                    Alert.showError(owner,
                        // title
                        Msg.msg("Run.executionFailed", status),
                        // message
                        capture[1],
                        false,
                        // maxRows
                        10,
                        // maxCols
                        60);
                else
                    Alert.showError(owner,
                        // title
                        Msg.msg("Run.executionFailed", status));

                capture[0] = capture[1] = null;
                return null;
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            // Closing the modal dialog releases the blocked `setVisible(true)` in
            // `executeCommandLine`.
            if(process == null && waitDialog.isShowing()) {
                waitDialog.setVisible(false);
                waitDialog.dispose();
                waitDialog = null;
            }
        }
    }

    /**
     * Ask the user for the name of a valid program. Not for human consumption.
     * Do not use directly.
     */
    public static final class Dialog extends DialogBase
    {
        public Dialog(Component parent)
        {
            // The title is the same as the message used for a successful run.
            super(parent, Msg.msg("Run.executeProgram"), 31);
        }

        /*VIRTUAL*/ protected Component createForm()
        {
            JPanel panel = new JPanel(new BorderLayout(2, 2));

            // Label, editable combo box and browse button.

            String text = Msg.msg("Run.commandLine");
            JLabel label = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(label, text);

            panel.add(label, BorderLayout.NORTH);

            // Editable, so the user can type a new command line or pick one from the history.
            commandLineCombo = new JComboBox();

            commandLineCombo.setEditable(true);
            panel.add(commandLineCombo, BorderLayout.CENTER);

            label.setLabelFor(commandLineCombo);

            // Pressing Enter in the editor triggers the "ok" action, the same as the default
            // button.
            commandLineField =
                (JTextField) commandLineCombo.getEditor().getEditorComponent();
            commandLineField.setFont(panel.getFont());
            commandLineField.setColumns(40);
            commandLineField.addActionListener(this);
            commandLineField.setActionCommand("ok");

            // The button runs `browse()` through the "browse" action command.
            JButton button = new JButton(new ImageIcon(
                    ImageResource.get(
                        (runClass == null ? (runClass = loadClass("com.obdelio.xmledit.command.Run")) : runClass), "browse.gif")));
            DialogUtil.setIconic(button);
            button.setToolTipText(Msg.msg("Run.insertFileName"));
            button.addActionListener(this);
            button.setActionCommand("browse");
            panel.add(button, BorderLayout.EAST);

            // The hint.

            panel.add(new HintLabel(Msg.msg("Run.substitutedVariables")),
                BorderLayout.SOUTH);

            return panel;
        }

        // Value to be returned when the user closes the dialog.
        private String result;

        private JComboBox commandLineCombo;
        private JTextField commandLineField;

        /**
         * Remembered so the file chooser reopens where the user last picked a file.
         */
        private File lastChosenFile;

        /**
         * @return null if the user canceled the dialog.
         */
        public String getCommandLine(String[] history)
        {
            // The history array, most recent first, becomes the list of choices; the first entry
            // appears in the editor.
            DefaultComboBoxModel model = new DefaultComboBoxModel(history);
            commandLineCombo.setModel(model);

            getRootPane().setDefaultButton(dialogButtons[0]);

            setLocationRelativeTo(dialogAnchor);
            pack();

            commandLineField.requestFocus();

            // Blocks until `ok` or `cancel` hides the dialog, which sets `result`.
            setVisible(true);
            return result;
        }

        /*VIRTUAL*/ public void browse()
        {
            File file = ChooseFile.chooseOpenFile(this, lastChosenFile);
            if(file != null) {
                // Inserts the absolute path at the caret, or replaces the selected text, so a
                // program path can be built into a longer command.
                commandLineField.replaceSelection(file.getAbsolutePath());
                lastChosenFile = file;
            }

            commandLineField.requestFocus();
        }

        /*VIRTUAL*/ public void ok()
        {
            // Whitespace is trimmed first, so a blank entry is rejected.
            result = commandLineField.getText().trim();

            // An empty entry is flagged and the dialog stays open; it does not count as a cancel.
            if(result.length() == 0) {
                DialogUtil.badField(commandLineField);
                return;
            }

            setVisible(false);
            dispose();
        }

        /*VIRTUAL*/ public void cancel()
        {
            // Null tells `getCommandLine` that the user backed out.
            result = null;

            setVisible(false);
            dispose();
        }
    }

    // Lazily loaded Run class, used to locate image resources.

    static Class runClass;
    /**
     * Wraps a failed lookup in an error so the callers above can use it inside field initializers
     * and expressions.
     */
    static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

}
