package com.obdelio.xmledit.search;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;

/**
 * The search engine: plain, case, whole word, backwards, regular expressions and replacement.
 */
public class SearchReplaceTextTest
{
    private Text t1, t2;

    @Before
    public void setUp()
    {
        Document doc = new Document();
        Element root = new Element(Name.get("doc"));
        doc.appendChild(root);
        t1 = addPara(root, "The cat sat. A Cat concatenates.");
        t2 = addPara(root, "cat 12 cats");
    }

    private static Text addPara(Element root, String s)
    {
        Element p = new Element(Name.get("p"));
        root.appendChild(p);
        Text text = new Text(s);
        p.appendChild(text);
        return text;
    }

    /** Each text found, as "node:offset:text". */
    private List<String> found(SearchReplaceText srt)
    {
        List<String> list = new ArrayList<>();
        for (TextOffset[] r; (r = srt.search()) != null; ) {
            assertSame(r[0].text, r[1].text);
            list.add((r[0].text == t1 ? "1:" : "2:") + r[0].offset + ":" +
                     r[0].text.getText().substring(r[0].offset, r[1].offset));
        }
        return list;
    }

    private List<String> forward(String s, int flags)
    {
        return found(new SearchReplaceText(new TextOffset(t1, 0), null, s, null, flags));
    }

    @Test
    public void plainSearchWithCaseWordAndDirection()
    {
        assertEquals("[1:4:cat, 1:22:cat, 2:0:cat, 2:7:cat]", forward("cat", 2).toString());
        assertEquals(5, forward("cat", 2 | 8).size());
        assertEquals("[1:4:cat, 1:15:Cat, 2:0:cat]", forward("cat", 2 | 8 | 0x10).toString());
        assertEquals("[2:7:cat, 2:0:cat, 1:22:cat, 1:4:cat]",
                     found(new SearchReplaceText(null, new TextOffset(t2, 11), "cat", null,
                                                 2 | 0x20)).toString());
        // From the middle of the first paragraph, backwards.
        assertEquals("[1:4:cat]", found(new SearchReplaceText(null, new TextOffset(t1, 10),
                                                               "cat", null, 2 | 0x20)).toString());
    }

    @Test
    public void regularExpressionsAndReplacement()
    {
        SearchReplaceText srt = new SearchReplaceText(
            new TextOffset(t1, 0), null, Pattern.compile("(c)(a)t\\b").matcher(""), "$2$1$$", 2);
        assertNotNull(srt.search());
        assertEquals(2, srt.replaceAll().length);
        assertEquals(2, srt.getReplacementCount());
        assertEquals("The ac$ sat. A Cat concatenates.", t1.getText());
        assertEquals("ac$ 12 cats", t2.getText());

        srt = new SearchReplaceText(null, new TextOffset(t2, 11),
                                    Pattern.compile("c\\w+").matcher(""), "N", 2 | 0x20);
        assertEquals(7, srt.search()[0].offset);
        assertEquals(1, srt.replace().count);
        assertEquals("ac$ 12 N", t2.getText());
        // Backwards, the next one is in the first paragraph.
        assertSame(t1, srt.search()[0].text);
    }

    @Test
    public void replacedTextIsNotSearchedAgain()
    {
        SearchReplaceText srt = new SearchReplaceText(new TextOffset(t2, 0), null, "a", "aa", 2);
        assertNotNull(srt.search());
        srt.replaceAll();
        assertEquals("caat 12 caats", t2.getText());
        assertEquals(2, srt.getReplacementCount());
    }

    @Test
    public void skipElementGoesToTheNextElement()
    {
        SearchReplaceText srt = new SearchReplaceText(new TextOffset(t1, 0), null, "cat", null, 2);
        assertSame(t1, srt.search()[0].text);
        TextOffset[] next = srt.skipElement();
        assertSame(t2, next[0].text);
        assertEquals(0, next[0].offset);
    }
}
