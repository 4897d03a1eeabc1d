package com.obdelio.xmledit.view;

import static org.junit.Assert.*;

import com.obdelio.xmledit.command.RegisterAll;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Test;

/**
 * The job of the start: open a document in the tree view and in the styled view, type in it
 * with keys and read it back.
 */
public class StartTest
{
    private DocumentPane pane;

    private void key(int id, int keyCode, char c)
    {
        pane.dispatchEvent(new KeyEvent(pane, id, 0, 0, keyCode, c));
    }

    private static File write(String suffix, String content) throws Exception
    {
        File file = File.createTempFile("start", suffix);
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void typeInTreeAndStyledViews() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        RegisterAll.registerAll();
        File file = write(".xml", "<doc><p>Hello</p></doc>");
        StyleSheet css = new StyleSheetLoader().load(
            write(".css", "p { display: block; }").toURI().toURL(), StyleSheetLoader.SCREEN);

        for (StyleSheet styleSheet : new StyleSheet[] { null, css }) {
            Document doc = new Loader().load(file);
            SwingUtilities.invokeAndWait(() -> {
                    pane = Start.open("test", doc, styleSheet);
                    key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'X');
                    // Bound in DefaultBindingSpecs: moveDotTo nextChar, then
                    // deleteSelectionOrDeleteChar backwards.
                    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
                    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED);
                    key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'Y');
                    SwingUtilities.getWindowAncestor(pane).dispose();
                });
            TextNode text = (TextNode) Traversal.traverse(doc, Traversal.textNodeFinder);
            assertEquals("XYello", text.getText());
        }
    }
}
