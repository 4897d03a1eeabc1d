/*
 * Tests the editor's named commands by calling them as a user would and asserting the boolean each
 * returns, so a refusal is tested as much as a change. After a command sequence, the tests compare
 * the serialized document, the dot as text@offset, or the selection. The shared document, as the
 * checks show, is a title T, a para with id a holding "hello world" and a para holding "two". Some
 * tests reopen the view on their own markup and must then fetch its mark manager again before
 * using dot or run. Every test is skipped when no display is available.
 */
package com.obdelio.xmledit.command;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.EditFixture;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.guiutil.Clipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each registered command through executeCommand on EditFixture.DOC, the dot starting at
 * the beginning of "T".
 */
public class CommandsTest
{
    private DocumentView view;
    private Document doc;
    private MarkManager marks;

    @Before
    public void open() throws Exception
    {
        // The view needs a display, so on a headless machine the test is skipped rather than
        // failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        view = EditFixture.open(EditFixture.DOC);
        doc = view.getDocument();
        marks = view.getMarkManager();
    }

    private boolean run(String name, String param)
    {
        // The two -1 arguments pass no pointer position; only selectNodeAt and selectAt need one
        // and call executeCommand directly.
        return view.executeCommand(name, param, -1, -1);
    }

    private void check(String body) throws Exception
    {
        assertEquals("<doc>" + body + "</doc>", EditFixture.xml(doc));
    }

    /**
     * Formats the dot as its text node's text, then @ and the offset, for example "hello world@6"
     * after one nextWord from the para's start.
     */
    private String dot()
    {
        TextLocation dot = marks.getDot();
        return dot.getTextNode().getText() + "@" + dot.getOffset();
    }

    @Test
    public void everyNameHasACommand()
    {
        String[] names = Commands.getAllNames();
        // Names without a command are allowed only for promote and tableEdit, which are skipped
        // below.
        assertTrue(names.length >= 57);
        for (int i = 0; i < names.length; ++i) {
            if (!names[i].equals("promote") && !names[i].equals("tableEdit"))   // add-ons
                assertNotNull(names[i], Commands.getCommand(names[i]));
        }
    }

    @Test
    public void typing() throws Exception
    {
        // From T@0: inserting X gives XT, overwriting with YZ gives XYZ, and deleting backwards
        // gives XY. Back at the file's start, deleting a char leaves Y.
        assertTrue(run("insertString", "X"));
        assertTrue(run("overwriteString", "YZ"));
        assertTrue(run("deleteChar", "backwards"));
        assertTrue(run("moveDotTo", "fileBegin"));
        assertTrue(run("deleteSelectionOrDeleteChar", null));
        check("<title>Y</title><para id=\"a\">hello world</para><para>two</para>");
        // Two nextChar moves go past the end of Y into "hello world" at offset 0, where deleteWord
        // removes hello and leaves " world" with the dot on the space.
        assertTrue(run("moveDotTo", "nextChar"));
        assertTrue(run("moveDotTo", "nextChar"));
        assertTrue(run("deleteWord", null));
        assertFalse(run("convertCase", "upper"));    // no word at a space
        assertTrue(run("moveDotTo", "nextChar"));
        assertTrue(run("convertCase", "upper"));
        check("<title>Y</title><para id=\"a\"> WORLD</para><para>two</para>");
        assertTrue(run("overwriteMode", "toggle"));
        assertTrue(view.getOverwriteMode());
    }

    @Test
    public void movesAndSelections() throws Exception
    {
        // Nothing precedes T@0, so the move is refused.
        assertFalse(run("moveDotTo", "previousChar"));
        assertTrue(run("moveDotTo", "nextPage"));              // less than a page: last line
        assertEquals("two@0", dot());
        assertTrue(run("moveDotTo", "previousPage"));
        assertEquals("T@0", dot());
        assertTrue(run("moveDotTo", "nextLine"));
        assertEquals("hello world@0", dot());
        assertTrue(run("moveDotTo", "nextWord"));
        assertTrue(run("selectTo", "nextWord"));
        assertEquals("world", view.getSelectedChars());
        // The selected word is "two", and after cancelSelection the dot sits at its end, two@3, so
        // fileEnd has nowhere to go.
        assertTrue(run("selectText", "word"));
        assertEquals("two", view.getSelectedChars());
        assertTrue(run("cancelSelection", null));
        assertNull(marks.getMark());
        assertEquals("two@3", dot());
        assertFalse(run("moveDotTo", "fileEnd"));             // already there

        // Starting from the dot in "two", parent selects that para, previousSibling selects para
        // a, and child leaves no node selected.
        assertTrue(run("selectNode", "parent"));
        assertEquals("two", ((Element) marks.getSelected().getNode()).getText());
        assertTrue(run("selectNode", "previousSibling"));
        assertTrue(run("selectNode", "child"));
        assertNull(marks.getSelected());
        assertTrue(run("selectById", "a"));
        assertSame(EditFixture.child(doc, 1), marks.getSelected().getNode());
        assertFalse(run("selectById", "b"));

        // The point one pixel inside the title's box selects the title, while selectAt with begin
        // at the same point drops the node selection.
        Rectangle r = view.modelToView(EditFixture.child(doc, 0));
        assertTrue(view.executeCommand("selectNodeAt", null, r.x + 1, r.y + 1));
        assertSame(EditFixture.child(doc, 0), marks.getSelected().getNode());
        assertTrue(view.executeCommand("selectAt", "begin", r.x + 1, r.y + 1));
        assertNull(marks.getSelected());
    }

    @Test
    public void structure() throws Exception
    {
        // At T@0 both split and inserting a second title are refused.
        assertFalse(run("split", null));                       // one title only
        assertFalse(run("insert", "after[implicitElement] title"));
        assertTrue(run("moveDotTo", "nextWord"));              // hello world@0
        assertTrue(run("moveDotTo", "nextWord"));              // hello world@6
        // Splitting at offset 6 of "hello world" puts the dot at world@0 in the new para; joining
        // backwards undoes it, and split with deleteSelectionOrJoinOrDeleteChar does so again.
        assertTrue(run("insertControlCharOrSplit", "\n"));
        assertEquals("world@0", dot());
        assertTrue(run("joinOrDeleteChar", "backwards"));
        assertTrue(run("split", null));
        assertTrue(run("deleteSelectionOrJoinOrDeleteChar", "backwards"));
        // An em is created at the dot and receives E; another em inside it is refused, while an em
        // added after it is merged back by join, leaving one em holding E.
        assertTrue(run("insert", "into em"));
        assertTrue(run("insertString", "E"));
        assertFalse(run("insert", "into em"));                 // no em in em
        assertTrue(run("add", "after[implicitElement] em"));
        assertTrue(run("join", null));
        check("<title>T</title><para id=\"a\">hello <em>E</em>world</para><para>two</para>");

        // delete removes the em, and the inserted comment is deleted again. A new empty para after
        // para a is then replaced by another para, so one empty para stays.
        assertTrue(run("delete", null));
        assertTrue(run("insertNode", "commentAfter[implicitElement]"));
        assertTrue(run("delete", null));
        assertTrue(run("insert", "after[implicitElement] para"));
        assertTrue(run("replace", "[implicitElement] para"));
        assertTrue(run("moveDotTo", "fileEnd"));
        // From the end of the document, selecting back one word selects "two", which wrap puts
        // into an em.
        assertTrue(run("selectTo", "previousWord"));
        assertTrue(run("wrap", "em"));
        check("<title>T</title><para id=\"a\">hello world</para><para></para>" +
              "<para><em>two</em></para>");
        assertTrue(run("convert", "#text"));

        // Each parent selection followed by delete removes one para. The third delete is refused
        // because it would remove the last para, and force removes it anyway, leaving only the
        // title.
        assertTrue(run("selectNode", "parent"));
        assertTrue(run("delete", null));
        assertTrue(run("selectNode", "parent"));
        assertTrue(run("delete", null));
        assertTrue(run("selectNode", "parent"));
        assertFalse(run("delete", null));                      // the last para
        assertTrue(run("delete", "force"));
        check("<title>T</title>");
        // A read-only title refuses text insertion at the dot it still holds.
        EditFixture.child(doc, 0).setReadOnly(true);
        assertFalse(run("insertString", "x"));
    }

    @Test
    public void clipboard() throws Exception
    {
        assertTrue(run("moveDotTo", "fileEnd"));
        // The clipboard text is compared without line breaks, since copy may add them around the
        // serialized para.
        assertTrue(run("copy", "[implicitElement]"));
        assertEquals("<para>two</para>", Clipboard.get(view.getPanel()).replace("\n", ""));
        assertTrue(run("paste", "after[implicitElement]"));
        assertTrue(run("cut", "[implicitElement]"));
        assertTrue(run("moveDotTo", "fileBegin"));
        // A para cannot go into the title, but once the title is selected it can be pasted after
        // it.
        assertFalse(run("paste", "into"));                     // no para in title
        assertTrue(run("selectNode", "parent"));
        assertTrue(run("paste", "after"));
        check("<title>T</title><para>two</para><para id=\"a\">hello world</para>" +
              "<para>two</para>");

        // With plain text X on the clipboard, paste puts it before T, making XT. selectText word
        // selects XT, and pasteSystemSelection at the file's end inserts that selection, turning
        // two into twoXT.
        Clipboard.put(view.getPanel(), "X");
        assertTrue(run("moveDotTo", "fileBegin"));
        assertTrue(run("paste", null));
        assertTrue(run("selectText", "word"));
        assertTrue(run("moveDotTo", "fileEnd"));
        assertTrue(run("pasteSystemSelection", null));
        check("<title>XT</title><para>two</para><para id=\"a\">hello world</para>" +
              "<para>twoXT</para>");
    }

    @Test
    public void attributes() throws Exception
    {
        assertTrue(run("moveDotTo", "fileEnd"));
        // addAttribute refuses id once the para has one, while putAttribute replaces its value;
        // the value 1x is refused and c is accepted.
        assertTrue(run("addAttribute", "[implicitElement] id b"));
        assertFalse(run("addAttribute", "[implicitElement] id c"));
        assertFalse(run("putAttribute", "[implicitElement] id 1x"));
        assertTrue(run("putAttribute", "[implicitElement] id c"));
        check("<title>T</title><para id=\"a\">hello world</para><para id=\"c\">two</para>");
        assertTrue(run("removeAttribute", "[implicitElement] id"));
        // The processing instruction is added after the last para with target t1, and editPITarget
        // renames it to t2.
        assertTrue(run("insertNode", "piAfter[implicitElement] t1"));
        assertTrue(run("editPITarget", "t2"));
        check("<title>T</title><para id=\"a\">hello world</para><para>two</para><?t2 ?>");
    }

    @Test
    public void historyAndModes() throws Exception
    {
        // repeat inserts a second empty para; undo removes both, and redo restores one, as the
        // check shows.
        assertTrue(run("insert", "after[implicitElement] para"));
        assertTrue(run("repeat", null));
        assertTrue(run("undo", null));
        assertTrue(run("undo", null));
        assertTrue(run("redo", null));
        check("<title>T</title><para></para><para id=\"a\">hello world</para><para>two</para>");

        // The recorded macro holds one insertion of A, so replaying it gives AA with the dot at
        // offset 2.
        assertTrue(run("recordMacro", "start"));
        assertTrue(run("insertString", "A"));
        assertTrue(run("recordMacro", "stop"));
        assertTrue(run("recordMacro", "replay"));
        assertEquals("AA@2", dot());

        assertTrue(run("setEditable", "false"));
        assertFalse(run("insertString", "x"));
        // A null parameter makes the view editable again, as the successful insertion shows.
        assertTrue(run("setEditable", null));
        assertTrue(run("insertString", "x"));
        assertTrue(run("refresh", "[implicitDocument]"));
        assertFalse(run("toggleCollapsed", null));             // nothing collapsible
        assertTrue(run("run", "echo"));
        // prepareCommand is tried without executing these commands.
        assertTrue(Commands.getCommand("start").prepareCommand(view, "helper(.txt) a.txt", -1, -1));
        assertTrue(Commands.getCommand("editMenu").prepareCommand(view, null, -1, -1));
    }

    @Test
    public void runSubstitutesTheCopyAndTheDocument() throws Exception
    {
        // Of the substituted words, the first is the path of a file that no longer exists after
        // the command, and the second is the document's location.
        String out = (String) Commands.getCommand("run").executeCommand(view, "echo $F $d",
                                                                        -1, -1);
        String[] words = out.trim().split(" ");
        assertEquals(doc.getLocation().toExternalForm(), words[1]);
        assertFalse(new File(words[0]).exists());              // the copy is deleted
    }

    @Test
    public void implicitElementOfATopLevelCommentIsRefused() throws Exception
    {
        view = EditFixture.open("<?xml-model href='e.rnc'?><!--c--><doc><title>T</title>" +
                                "<para>two</para></doc>");
        marks = view.getMarkManager();
        // The document's first child is the xml-model instruction, so its next sibling is the
        // comment, and the dot is placed inside that comment's text at offset 1.
        marks.getDot().moveTo((com.obdelio.xmledit.doc.TextNode)
                              view.getDocument().getFirstChild().getNextSibling(), 1);
        // Every command given [implicitElement] is refused while the dot is in a comment outside
        // the root element.
        assertFalse(run("insertNode", "commentAfter[implicitElement]"));
        assertFalse(run("insert", "after[implicitElement] para"));
        assertFalse(run("convert", "[implicitElement] para"));
        assertFalse(run("delete", "[implicitElement]"));
        assertFalse(run("replace", "[implicitElement] para"));
        assertFalse(run("join", "[implicitElement]"));
        assertFalse(run("add", "after[implicitElement] para"));
        Clipboard.put(view.getPanel(), "<para>x</para>");
        assertFalse(run("paste", "after[implicitElement]"));
        assertFalse(run("putAttribute", "[implicitElement] id c"));
        assertFalse(run("refresh", "rebuild[implicitElement]"));
    }

    @Test
    public void convertCaseMovesTheDotAfterALongerText() throws Exception
    {
        view = EditFixture.open("<?xml-model href='e.rnc'?><doc><title>stra\u00dfe x</title>" +
                                "<para>two</para></doc>");
        marks = view.getMarkManager();
        // Upper case turns the 6-character straße into the 7-character STRASSE, and the dot moves
        // to offset 7, after the longer word.
        assertTrue(run("convertCase", "upper"));
        assertEquals("STRASSE x@7", dot());
    }

    @Test
    public void pageMovesReachTheFirstAndLastLines() throws Exception
    {
        StringBuilder xml = new StringBuilder("<?xml-model href='e.rnc'?><doc><title>T</title>");
        // With 40 paras the document is longer than a page, unlike EditFixture.DOC.
        for (int i = 0; i < 40; ++i) {
            xml.append("<para>p" + i + "</para>");
        }
        view = EditFixture.open(xml.append("</doc>").toString());
        marks = view.getMarkManager();
        // Child 0 is the title and children 1 to 40 are the paras. nextPage is tried from every
        // line but the last, and previousPage from every line but the title, and each move must
        // succeed.
        for (int i = 0; i < 40; ++i) {
            view.moveDotInto(EditFixture.child(view.getDocument(), i));
            assertTrue("nextPage from " + i, run("moveDotTo", "nextPage"));
            view.moveDotInto(EditFixture.child(view.getDocument(), i + 1));
            assertTrue("previousPage from " + (i + 1), run("moveDotTo", "previousPage"));
        }
    }

    @Test
    public void helperForMagicString()
    {
        // The entry matches files whose content starts with the bytes of %PDF and is put first so
        // that no other entry matches before it.
        HelperApplications.add(0, new HelperApplications.Entry(
            new FileType(null, null, null, new byte[][] { "%PDF".getBytes() }, null), "pdfview %F"));
        try {
            assertEquals("pdfview %F", HelperApplications.findByMagicString("%PDF-1.4".getBytes()));
            // A file shorter than the magic string does not start with it.
            assertNull(HelperApplications.findByMagicString("%P".getBytes()));
        } finally {
            // The entry is removed even when an assertion fails, since HelperApplications is
            // reached through static calls that other tests also use.
            HelperApplications.remove(0);
        }
    }
}
