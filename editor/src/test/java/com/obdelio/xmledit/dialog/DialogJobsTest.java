/*
 * Tests dialog boxes reached through the editor's commands. Each test opens a view on a document
 * whose root holds one p, runs a command, finds the dialog box and its components, and acts on
 * them as a user would. The test then asserts the change made to p or to the document's
 * properties. Code that touches components is passed to the statically imported Jobs helpers. A
 * message expected from a refused value is read once the button that triggers it has been clicked.
 */
package com.obdelio.xmledit.dialog;

import static com.obdelio.xmledit.dialog.Jobs.*;
import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.EditText;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.Test;

/**
 * The commands that open the dialog boxes of this package, run as a user runs them.
 */
public class DialogJobsTest
{
    /**
     * The unprefixed attribute name that the tests put on p.
     */
    private static final Name N = Name.get("n");

    private static Element p(DocumentView view)
    {
        // The first element child of the root, which is p in every document opened here.
        return view.getDocument().getRootElement().getFirstChildElement();
    }

    @Test
    public void checkValidityListsAndSelectsDiagnostics() throws Exception
    {
        String[] status = new String[1];
        ShowStatus.setStatusWindow(s -> status[0] = s);
        DocumentView view = open("<doc><p>Hello</p></doc>", null);
        // The document is valid, so the command reports through the status window set just above
        // and opens no dialog box.
        onEDT(() -> view.executeCommand("checkValidity", null, -1, -1));
        assertNotNull(status[0]);

        onEDT(() -> p(view).putAttribute(N, "x"));
        run(view, "checkValidity", null);
        CheckValidityDialog d = dialog(CheckValidityDialog.class);
        // The attribute n makes exactly one diagnostic, and selecting it in the list selects p in
        // the view.
        onEDT(() -> {
            JList list = find(d, JList.class, l -> true);
            assertEquals(1, list.getModel().getSize());
            list.setSelectedIndex(0);
            assertSame(p(view), view.getMarkManager().getSelected().getNode());
            d.close();
        });
    }

    @Test
    public void editAttributesRefusesBadValues() throws Exception
    {
        DocumentView view = open("<doc><p>Hello</p></doc>", null);
        run(view, "editAttributes", "[implicitElement]");
        EditAttributesDialog d = dialog(EditAttributesDialog.class);
        AttributeEditor editor = find(d, AttributeEditor.class, e -> true);
        // x must be refused with a message, and 12 is then accepted, so the attribute ends up with
        // 12.
        for (String value : new String[] { "x", "12" }) {
            onEDT(() -> {
                editor.getNameTextField().setText("n");
                find(editor, JTextField.class,
                     f -> f.isEditable() && f != editor.getNameTextField()).setText(value);
            });
            later(() -> editor.getOKButton().doClick());
            if (value.equals("x")) {
                assertTrue(message().length() > 0);
            }
        }
        onEDT(() -> d.close());
        assertEquals("12", p(view).getAttribute(N));
    }

    @Test
    public void addTypedAttributes() throws Exception
    {
        DocumentView view = open("<doc><p>Hello</p></doc>", null);
        // The value x is refused for n when given directly to addAttribute.
        onEDT(() -> assertFalse(view.executeCommand("addAttribute", "[implicitElement] n x", -1, -1)));

        // A binary value is typed in the text editor of the binary value dialog box.
        run(view, "addAttribute", "[implicitElement] bin");
        BinaryValueDialog d = dialog(BinaryValueDialog.class);
        later(() -> find(d, AbstractButton.class, b -> b.getText().startsWith("Edit")).doClick());
        EditText edit = dialog(EditText.class);
        onEDT(() -> {
            find(edit, JTextArea.class, a -> true).setText("CAFE");
            edit.ok();
        });
        // Waits up to 50 times 100 ms, five seconds, for the value from the text editor to reach
        // the attribute.
        for (int i = 0; i < 50 && p(view).getAttribute(Name.get("bin")) == null; ++i) {
            Thread.sleep(100);
        }
        assertEquals("CAFE", p(view).getAttribute(Name.get("bin")));
    }

    @Test
    public void insertSpecialCharsInsertsTheCharacterChosen() throws Exception
    {
        DocumentView view = open("<doc><p>Hello</p></doc>", null);
        run(view, "insertSpecialChars", "U+00E9");
        CharacterDialog d = dialog(CharacterDialog.class);
        // Insert puts é at the dot, before Hello; the code U+ZZ typed next is refused with a
        // message that names it.
        onEDT(() -> click(d, "Insert"));
        later(() -> {
            JTextField code = find(d, JTextField.class, f -> true);
            code.setText("U+ZZ");
            code.postActionEvent();
        });
        assertTrue(message().contains("U+ZZ"));
        onEDT(() -> d.close());
        assertEquals("\u00E9Hello", p(view).getText());
        // Both the character reference &#xE9; and the decimal 233 give é, while a single character
        // such as 7 stands for itself. 0x110000 lies past U+10FFFF, the last Unicode code point,
        // and gives -1.
        assertEquals(0xE9, CharacterPane.parseChar("&#xE9;"));
        assertEquals(233, CharacterPane.parseChar("233"));
        assertEquals('7', CharacterPane.parseChar("7"));
        assertEquals(-1, CharacterPane.parseChar("0x110000"));
    }

    @Test
    public void declareNamespaceRefusesBadPrefixes() throws Exception
    {
        DocumentView view = open("<doc><p>Hello</p></doc>", null);
        run(view, "declareNamespace", null);
        PreferredPrefixDialog d = dialog(PreferredPrefixDialog.class);
        PreferredPrefixEditor editor = find(d, PreferredPrefixEditor.class, e -> true);
        // xmlx begins with xml, a start the XML namespaces rules reserve, and is refused with a
        // message naming it; x is then accepted for urn:x.
        for (String prefix : new String[] { "xmlx", "x" }) {
            onEDT(() -> {
                ((JTextField) editor.getComponentById(PreferredPrefixEditor.NAMESPACE_FIELD))
                    .setText("urn:x");
                ((JTextField) editor.getComponentById(PreferredPrefixEditor.PREFIX_FIELD))
                    .setText(prefix);
            });
            later(() -> ((AbstractButton) editor.getComponentById(
                PreferredPrefixEditor.APPLY_BUTTON)).doClick());
            if (prefix.equals("xmlx")) {
                assertTrue(message().contains(prefix));
            }
        }
        onEDT(() -> d.close());
        // The accepted prefix is kept in the document's NAMESPACE_PREFIX_MAP property.
        PreferredPrefix map = (PreferredPrefix) view.getDocument().getProperty(
            "NAMESPACE_PREFIX_MAP");
        assertEquals("x", map.get(Namespace.get("urn:x")));
    }
}
