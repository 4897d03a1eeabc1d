package com.obdelio.xmledit.view;

import com.obdelio.xmledit.command.RegisterAll;
import com.obdelio.xmledit.dialog.AttributeTool;
import com.obdelio.xmledit.dialog.LoadDocument;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.guiutil.ToolPosition;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The shortest start of the editor: <code>Start file.xml [style.css]</code>. The document is
 * shown with the style sheet given, else the one its xml-stylesheet processing instruction
 * names, else in the tree view. Commands run from the keys and the mouse of
 * {@link DefaultBindingSpecs}, from the "Commands" menu (without parameter) and from the
 * "execute" command (F2), which prompts for any command and its parameter. File &gt; Save
 * (Ctrl+S) writes the document back to its file, Tools &gt; Edit Attributes shows the
 * attributes of the element at the caret, and the status line shows the commands' messages.
 */
public class Start
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java " + Start.class.getName() + " file.xml [style.css]");
            System.exit(1);
        }

        RegisterAll.registerAll();
        Commands.register("promote", "com.obdelio.xmleditapp.docbook.Promote");
        Commands.register("tableEdit", "com.obdelio.xmleditapp.xhtml.table.HTMLTableEdit");

        Document doc = LoadDocument.loadDocument(FileUtil.fileToURL(args[0]), new Loader(), null);
        if (doc == null) {
            // The error dialog has been closed; with no window left, the program ends.
            return;
        }
        URL url = (args.length > 1) ? new File(args[1]).toURI().toURL() : styleSheetURL(doc);
        StyleSheet css = (url == null) ? null :
            new StyleSheetLoader().load(url, StyleSheetLoader.SCREEN);

        SwingUtilities.invokeAndWait(() -> open(args[0], doc, css));
    }

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    private static final String TABLE_OPERATIONS =
        "insertRowBefore insertRowAfter deleteRow cutRow copyRow pasteRowBefore pasteRowAfter " +
        "insertColumnBefore insertColumnAfter deleteColumn cutColumn copyColumn " +
        "pasteColumnBefore pasteColumnAfter incrRowSpan decrRowSpan incrColumnSpan decrColumnSpan";

    /**
     * Creates the add-on class com.obdelio.xmleditapp.<code>name</code>, or returns null if the
     * add-ons are not on the class path.
     */
    private static Object addOn(String name, Class[] types, Object[] args)
    {
        try {
            return Class.forName("com.obdelio.xmleditapp." + name).getConstructor(types)
                .newInstance(args);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static URL styleSheetURL(Document doc)
    {
        StyleSheetInfo[] infos = (StyleSheetInfo[]) doc.getProperty("STYLE_SHEET_INFO");
        for (int i = 0; infos != null && i < infos.length; ++i) {
            if (!infos[i].alternate && "text/css".equals(infos[i].type)) {
                return infos[i].url;
            }
        }
        return null;
    }

    /**
     * Shows doc in a frame, in the styled view if css is not null, else in the tree view.
     */
    public static DocumentPane open(String title, Document doc, StyleSheet css)
    {
        DocumentPane pane;
        if (css == null) {
            pane = new DocumentPane();
        } else {
            pane = new StyledDocumentPane();
            StyledViewFactory factory = (StyledViewFactory) pane.getDocumentView().getViewFactory();
            factory.setStyleSheet(css);
            if (XHTML.equals(doc.getRootElement().getNamespace().getURI())) {
                // The XHTML add-on's table styles, when the add-ons are on the class path.
                Object specs = addOn("xhtml.table.StyleSpecsImpl",
                                     new Class[] { StyledViewFactory.class, Color.class, Color.class },
                                     new Object[] { factory, Color.black, Color.lightGray });
                if (specs != null) {
                    factory.addIntrinsicStyleSpecs((StyleSpecs) specs);
                }
            }
        }
        DocumentView view = pane.getDocumentView();
        view.setDocument(doc);
        view.moveDotInto(doc.getRootElement());

        JFrame frame = new JFrame(title);
        JMenu file = new JMenu("File");
        JMenuItem save = file.add("Save");
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        save.addActionListener(e -> save(frame, doc));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);

        JMenu menu = new JMenu("Commands");
        // In columns, so that every command is on the screen.
        menu.getPopupMenu().setLayout(new GridLayout(0, 3));
        String[] names = Commands.getAllNames();
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            menu.add(name).addActionListener(e -> view.executeCommand(name, null, -1, -1));
        }
        menuBar.add(menu);

        JMenu table = new JMenu("Table");
        for (String op : TABLE_OPERATIONS.split(" ")) {
            table.add(op).addActionListener(e -> view.executeCommand("tableEdit", op, -1, -1));
        }
        menuBar.add(table);

        // The attribute tool follows the element at the caret while it is shown.
        AttributeTool attributes = new AttributeTool(frame, "Attributes");
        attributes.setDocument(doc);
        view.getMarkManager().addContextChangeListener(e -> {
                if (attributes.isVisible()) {
                    attributes.setElement(view.getSelectedElement(true));
                }
            });
        JMenu tools = new JMenu("Tools");
        tools.add("Edit Attributes").addActionListener(e -> {
                attributes.setElement(view.getSelectedElement(true));
                attributes.open(ToolPosition.RIGHT);
            });
        menuBar.add(tools);

        Object prefs = addOn("docbook.ConversionPreferences", new Class[0], new Object[0]);
        if (prefs != null) {
            try {
                prefs.getClass().getMethod("setup", Component.class, URL.class, String.class)
                    .invoke(prefs, frame, prefs.getClass().getResource("docbook.xml"),
                            "Conversion Preferences");
                JMenu docbook = new JMenu("DocBook");
                docbook.add("Conversion Preferences...").addActionListener((ActionListener) prefs);
                menuBar.add(docbook);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(new JScrollPane(pane));
        JLabel status = new JLabel(" ");
        frame.getContentPane().add(status, BorderLayout.SOUTH);
        // A blank keeps the line's height when a message is cleared (null or "").
        ShowStatus.setStatusWindow(message -> status.setText(
                (message == null || message.isEmpty()) ? " " : message));
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        pane.requestFocusInWindow();
        return pane;
    }

    /**
     * Writes doc to the file it was loaded from; an error is shown over frame.
     */
    private static void save(Component frame, Document doc)
    {
        File file = FileUtil.urlToFile(doc.getLocation());
        try {
            DocumentUtil.saveDocument(doc, file);
            ShowStatus.showStatus("Saved " + file);
        } catch (IOException e) {
            Alert.showError(frame, "Cannot save \"" + file + "\": " + MiscUtil.reason(e));
        }
    }
}
