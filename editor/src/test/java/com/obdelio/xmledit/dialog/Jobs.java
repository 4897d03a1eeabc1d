package com.obdelio.xmledit.dialog;

import static org.junit.Assert.*;

import com.obdelio.xmledit.command.RegisterAll;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import org.junit.Assume;

/**
 * Runs the jobs of the editor as a user does: a document shown in a frame, commands run on the
 * event thread, their dialog boxes filled in and their buttons clicked.
 */
public final class Jobs
{
    /** A RELAX NG schema with typed attributes, for documents with &lt;?xml-model href="s.rnc"?&gt;. */
    public static final String SCHEMA =
        "start = element doc { p+ }\n" +
        "p = element p { attribute date { xsd:date }?, attribute when { xsd:dateTime }?," +
        " attribute n { xsd:int }?, attribute bin { xsd:hexBinary }?," +
        " attribute href { xsd:anyURI }?, mixed { q* } }\n" +
        "q = element q { text }\n";

    private static File dir;

    /**
     * Writes name in a temporary directory holding the schema s.rnc.
     */
    public static File write(String name, String content) throws Exception
    {
        if (dir == null) {
            dir = Files.createTempDirectory("jobs").toFile();
            dir.deleteOnExit();
            write("s.rnc", SCHEMA);
        }
        File file = new File(dir, name);
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Shows xml (a document using s.rnc) in a frame, styled by css if not null; the dot is put in
     * the first text.
     */
    public static DocumentView open(String xml, String css) throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        RegisterAll.registerAll();
        Document doc = new Loader().load(write("doc.xml", "<?xml-model href='s.rnc'?>" + xml));
        DocumentView[] view = new DocumentView[1];
        onEDT(() -> {
            DocumentPane pane = (css == null) ? new DocumentPane() : new StyledDocumentPane();
            view[0] = pane.getDocumentView();
            try {
                if (css != null) {
                    ((StyledViewFactory) view[0].getViewFactory()).setStyleSheet(
                        new StyleSheetLoader().load(write("s.css", css).toURI().toURL(),
                                                    StyleSheetLoader.SCREEN));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            view[0].setDocument(doc);
            view[0].moveDotInto(doc.getRootElement());
            JFrame frame = new JFrame("jobs");
            frame.getContentPane().add(new JScrollPane(pane));
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
        return view[0];
    }

    public static void onEDT(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Runs r later on the event thread, for an action that may open a modal dialog box.
     */
    public static void later(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    /**
     * Runs the command later on the event thread, where it may open a modal dialog box.
     */
    public static void run(DocumentView view, String command, String parameter)
    {
        later(() -> view.executeCommand(command, parameter, -1, -1));
    }

    /**
     * Waits for a showing dialog box of class type (the last one opened) and returns it.
     */
    public static <T extends JDialog> T dialog(Class<T> type) throws Exception
    {
        return dialog(type, Component.class);
    }

    /**
     * Waits for a showing dialog box of class type holding a component of class content.
     */
    public static <T extends JDialog> T dialog(Class<T> type, Class<? extends Component> content)
        throws Exception
    {
        for (int i = 0; i < 100; ++i) {
            T found = null;
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && type.isInstance(w) &&
                    find((JDialog) w, content, c -> true) != null) {
                    found = type.cast(w);
                }
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        fail("no dialog box " + type.getName());
        return null;
    }

    /**
     * Waits for a message box, returns its message and closes it.
     */
    public static String message() throws Exception
    {
        JDialog d = dialog(JDialog.class, JOptionPane.class);
        String[] message = new String[1];
        onEDT(() -> {
            message[0] = String.valueOf(find(d, JOptionPane.class, c -> true).getMessage());
            d.dispose();
        });
        return message[0];
    }

    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the button of c whose text is text.
     */
    public static void click(Container c, String text)
    {
        find(c, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }
}
