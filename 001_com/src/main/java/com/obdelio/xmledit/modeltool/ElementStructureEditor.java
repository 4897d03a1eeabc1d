package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.Vector;

/**
 * Abstract class that provides generic content editing services for element
 * structured documents.
 **/
public abstract class ElementStructureEditor
{
    public static final String PCDATA = "#PCDATA";

    protected DocumentModel doc;

    private ElementParser elementParser;

    private TextTransferEvent textTransferEvent;
    protected Traversal.TextMatcher textMatcher;
    private Traversal.TextGrabber textGrabber;
    private TextCollector textCollector;

    private TextRangeList rangeList;
    private Vector editedElements; // Vector of ElementModel
    private Vector nextEditedElements; // Vector of ElementModel

    /**
     * Deletion modes passed to doDelete. See its description for what each one keeps.
     */
    private static final int DELETE_CHARS = 0;
    private static final int DELETE_INNER_TEXT_CONTAINERS = 1;
    private static final int DELETE_ALL_TEXT_CONTAINERS_BUT_FIRST = 2;

    protected ElementStructureEditor()
    {
        // A parser that fails to construct is tolerated. parseElement then returns null for
        // everything.
        elementParser = null;
        try {
            elementParser = new ElementParser();
        } catch (Exception e) {
            // Clipboard content is then always pasted as text.
        }

        textTransferEvent = new TextTransferEvent();
        textMatcher = new Traversal.TextMatcher();
        textGrabber = new Traversal.TextGrabber();
        textCollector = new TextCollector();

        rangeList = new TextRangeList();
        editedElements = new Vector();
        nextEditedElements = new Vector();
    }

    public void setDocument(DocumentModel document)
    {
        doc = document;
    }

    public DocumentModel getDocument()
    {
        return doc;
    }

    /**
     * Prepares for a copy, cut or delete command. Collects the command information
     * in the <code>info</code> object.
     *
     * <p>This method takes care of setting field
     * {@link CommandInfo#clipboardTag CommandInfo.clipboardTag}.</p>
     *
     * @param beginText initial text to delete, cut or copy.
     * @param beginOffset index of the first character to delete, cut or copy.
     * Indexing starts at <code>0</code> and <code>0</code> represents the first
     * character.
     * @param endText text containing the last character of the range of text
     * to delete, cut or copy.
     * @param endOffset index <strong>immediately after</strong> the last character
     * to delete, cut or copy. Indexing starts at <code>0</code> and
     * <code>0</code> represents the first character.
     * @param clipboardContent content of the clipboard.
     * @param info CommandInfo object loaded by this method with the command
     * information.
     * @return <code>false</code> if either text is null or if the range is
     * empty; otherwise the value returned by <code>doGetCommandInfo</code>.
     */
    public boolean getCommandInfo(TextModel beginText, int beginOffset,
                                  TextModel endText, int endOffset,
                                  String clipboardContent,
                                  CommandInfo info)
    {
        info.clear();

        // An empty range is one where both ends are the same text at the same offset. info has
        // already been cleared, so it carries no data.
        if (beginText == null || endText == null ||
            (beginText == endText && beginOffset == endOffset)) {
            return false;
        }

        setClipboardTag(clipboardContent, info);

        return doGetCommandInfo(beginText, beginOffset,
                                endText, endOffset, info);
    }

    private static final void setClipboardTag(String clipboardContent,
                                              CommandInfo info)
    {
        // A null clipboard gives a null tag. Non-null content that has no recognizable element
        // name gives PCDATA.
        if (clipboardContent == null) {
            info.clipboardTag = null;
        } else {
            info.clipboardTag = parseElementTypeName(clipboardContent);
            if (info.clipboardTag == null) {
                // not valid XML on the clipboard.
                info.clipboardTag = PCDATA; // text.
            }
        }
    }

    /**
     * Finds the type name of the element contained in the specified string.
     *
     * <p>This method returns <code>null</code> if the specified string does
     * not start with an XML declaration.</p>
     *
     * <p>In order to make this method fast, the string is not parsed: the
     * name of the first tag found after the start of the XML declaration which
     * is a valid XML name is returned.</p>
     */
    public static final String parseElementTypeName(String s)
    {
        // Any clipboard string not starting with an XML declaration is treated as plain text by
        // setClipboardTag.
        if (! s.startsWith("<?xml ")) {
            return null;
        }

        final int len = s.length();
        int pos = 7; // past "<?xml "

        // Cheap scan, not a parse. The first '<' followed by a name-start char starts the
        // candidate. Markup such as "<!DOCTYPE" or "<?pi" is skipped because '!' and '?' are not
        // name-start chars. Example: "<?xml version=\"1.0\"?><!DOCTYPE x><para>..." returns
        // "para".
        while (pos < len) {
            pos = s.indexOf('<', pos);
            if (pos < 0) {
                return null;
            }
            if (pos+1 < len && isNameStartChar(s.charAt(pos+1))) {
                int pos2 = pos + 2;
                // The name ends at whitespace or '>' only, or at the end of the string.
                for (; pos2 < len; ++pos2) {
                    switch (s.charAt(pos2)) {
                    case ' ':
                    case '\r':
                    case '\n':
                    case '\t':
                    case '>':
                        break;
                    default:
                        continue;
                    }

                    break;
                }

                String name = s.substring(pos+1, pos2);
                if (XMLUtil.isName(name)) {
                    return name;
                }
                // A candidate that fails XMLUtil.isName is skipped and scanning resumes after it.
                pos = pos2;
                continue;
            }
            ++pos;
        }

        return null;
    }

    /**
     * Does <code>c</code> conform to the definition of
     * <code>&lt;Name&gt;</code> in
     * <a href="http://www.w3.org/TR/REC-xml/#sec-common-syn">http://www.w3.org/TR/REC-xml/#sec-common-syn</a>
     * ? Basically this method returns true if <code>c</code> appears to be
     * a <code>Letter</code>, <code>':'</code> or <code>'_'</code>.
     */
    private static final boolean isNameStartChar(char c)
    {
        switch (c) {
        case ':':
        case '_':
            return true;
        default:
            if (! Character.isLetter(c)) {
                return false;
            }
            break;
        }

        return true;
    }

    /**
     * Collects in <code>rangeList</code> the ranges of text making up the
     * range defined by <code>(beginText,beginOffset,endText,endOffset)</code>.
     * <code>rangeList</code> is left empty if no such range could be found.
     *
     * @param beginText text where the range of text starts. Must not be null.
     * @param beginOffset start of the range in <code>beginText</code>.
     * Indexing is zero-based.
     * @param endText text where the range of text ends. Must not be null.
     * @param endOffset end of the range in <code>endText</code>.
     * Indexing is zero-based.
     * @param rangeList list loaded by this method.
     */
    public void get(TextModel beginText, int beginOffset,
                    TextModel endText, int endOffset, TextRangeList rangeList)
    {
        rangeList.removeAll();

        // A range within a single text needs no traversal. Reversed offsets are swapped, so
        // (t,5,t,2) yields offset 2, count 3.
        if (beginText == endText) {
            if (beginOffset > endOffset) {
                int tmp = beginOffset; beginOffset = endOffset; endOffset = tmp;
            }

            rangeList.append(beginText, beginOffset, endOffset - beginOffset);
            return;
        } else {
            // Collect all the text ranges assuming that beginText comes
            // before endText.

            textCollector.beginText = beginText;
            textCollector.beginOffset = beginOffset;
            textCollector.endText = endText;
            textCollector.endOffset = endOffset;
            textCollector.rangeList = rangeList;

            // traverseFrom returns non-null only when the collector reaches endText after
            // beginText. Otherwise the partial ranges are discarded and the walk is retried from
            // endText.
            if (Traversal.traverseFrom(beginText, textCollector) != null) {
                return;
            }

            rangeList.removeAll();
        }

        // endText may come before beginText: try collecting the text ranges
        // again in the other direction.

        textCollector.beginText = endText;
        textCollector.beginOffset = endOffset;
        textCollector.endText = beginText;
        textCollector.endOffset = beginOffset;

        if (Traversal.traverseFrom(endText, textCollector) != null) {
            return;
        }

        rangeList.removeAll();
        return;
    }

    /**
     * Returns the text contained in the specified range of text.
     *
     * @param beginText text from which a range of text should be copied.
     * Must not be null.
     * @param beginOffset initial range of text to copy in
     * <code>beginText</code> (zero-based index)
     * @param endText text where the last character of the range of text to be
     * copied appears. Must not be null.
     * @param endOffset final range of text to copy in <code>endText</code>
     * (zero-based index).
     * @return text to copy or <code>null</code> if there is no text.
     */
    public String copy(TextModel beginText, int beginOffset,
                       TextModel endText, int endOffset)
    {
        String text = doCopy(beginText, beginOffset, endText, endOffset);
        rangeList.removeAll();
        return text;
    }

    private String doCopy(TextModel beginText, int beginOffset,
                          TextModel endText, int endOffset)
    {
        rangeList.removeAll();
        get(beginText, beginOffset, endText, endOffset, rangeList);

        // rangeList is deliberately left filled here. cut and convert pass these same ranges to
        // doDelete, and only copy clears them right away.
        TextRange[] list = rangeList.list;
        int n = rangeList.size;
        StringBuffer buf = new StringBuffer();
        TextRange r;

        for (int i = 0; i < n; ++i) {
            r = list[i];
            // Zero-count ranges occur for edge texts touched at their very end or start. They add
            // nothing to the copy.
            if (r.count <= 0) {
                continue;
            }
            buf.append(r.text.getTextChars(), r.offset, r.count);
        }

        // An all-empty range copies as null, not as "".
        if (buf.length() == 0) {
            return null;
        }
        return buf.toString();
    }

    /**
     * Same as <code>cut(beginText, beginOffset, endText, endOffset, false)</code>.
     */
    public String cut(TextModel beginText, int beginOffset,
                      TextModel endText, int endOffset)
    {
        return cut(beginText, beginOffset, endText, endOffset, false);
    }

    /**
     * Same as <code>copy</code> except that specified range of text is deleted.
     *
     * @param deleteChars if true then only the characters of the specified
     * range of text are deleted; otherwise the text containers which have
     * become empty are also removed.
     */
    public String cut(TextModel beginText, int beginOffset,
                      TextModel endText, int endOffset, boolean deleteChars)
    {
        String text = doCopy(beginText, beginOffset, endText, endOffset);

        // Deletion is done only if the copy found ranges. rangeList is cleared afterwards so no
        // state leaks into the next command.
        if (rangeList.size > 0) {
            doDelete(rangeList, deleteChars? DELETE_CHARS : DELETE_INNER_TEXT_CONTAINERS);
            rangeList.removeAll();
        }

        return text;
    }

    /**
     * Same as <code>delete(beginText, beginOffset, endText, endOffset, false)</code>.
     */
    public void delete(TextModel beginText, int beginOffset,
                       TextModel endText, int endOffset)
    {
        delete(beginText, beginOffset, endText, endOffset, false);
    }

    /**
     * Same as <code>cut</code> except that no text is returned.
     *
     * @param deleteChars if true then only the characters of the specified
     * range of text are deleted; otherwise the text containers which have
     * become empty are also removed.
     */
    public void delete(TextModel beginText, int beginOffset,
                       TextModel endText, int endOffset, boolean deleteChars)
    {
        rangeList.removeAll();
        get(beginText, beginOffset, endText, endOffset, rangeList);

        if (rangeList.size > 0) {
            doDelete(rangeList, deleteChars? DELETE_CHARS : DELETE_INNER_TEXT_CONTAINERS);
            rangeList.removeAll();
        }
    }

    /**
     * Converts the specified range of text to
     * <code>elementTypeName</code> which may also be <code>#PCDATA</code>.
     *
     * <p>This is the same as first deleting the range of text and
     * then inserting an element of type <code>elementTypeName</code>
     * containing the deleted text at the start of the range, except that
     * things are done at once.</p>
     */
    public void convert(TextModel beginText, int beginOffset,
                        TextModel endText, int endOffset,
                        String elementTypeName)
    {
        convert(beginText, beginOffset, endText, endOffset,
                elementTypeName, false);
    }

    /**
     * Same as <code>convert(beginText, beginOffset, endText, endOffset,
     * elementTypeName)</code> except that, if <code>deleteChars</code> is true,
     * only the characters of the specified range of text are deleted.
     */
    public void convert(TextModel beginText, int beginOffset,
                        TextModel endText, int endOffset,
                        String elementTypeName, boolean deleteChars)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return;
            }
        }

        doc.beginBatchEditing();

        // Make (beginText, beginOffset) be a position BEFORE
        // (endText, endOffset).
        if (beginText == endText) {
            if (beginOffset > endOffset) {
                int tmp = beginOffset; beginOffset = endOffset; endOffset = tmp;
            }
        } else {
            // Reorders the two ends so that begin precedes end. If endText is not found after
            // beginText, the ends are swapped. doCopy and doDelete then start from the true first
            // text.
            textMatcher.searchedText = endText;
            if (Traversal.traverseAfter(beginText, textMatcher) == null) {
                TextModel tmpText = beginText; beginText = endText; endText = tmpText;
                int tmpOffset = beginOffset; beginOffset = endOffset; endOffset = tmpOffset;
            }
        }

        // Cut the specified range.
        String text = doCopy(beginText, beginOffset, endText, endOffset);
        // DELETE_ALL_TEXT_CONTAINERS_BUT_FIRST keeps beginText attached even when emptied.
        // beginText and beginOffset are still used below as the insertion point.
        if (rangeList.size > 0) {
            // beginText is never removed.
            doDelete(rangeList, deleteChars? DELETE_CHARS : DELETE_ALL_TEXT_CONTAINERS_BUT_FIRST);
            rangeList.removeAll();
        }

        // A null text means the range held no characters. Nothing is inserted, but the batch must
        // still be closed.
        if (text == null) {
            doc.endBatchEditing();
            return;
        }

        // Insert the new element.
        ElementModel parent = beginText.getParentElement();

        if (elementTypeName.equals(PCDATA)) {
            beginText.insertText(beginOffset, text);
        } else {
            ElementModel el = createConvertedElement(elementTypeName);
            el.appendSubelement(doc.createTextModel(text));
            insertElement(beginText, beginOffset, el);

            // After inserting at offset 0, beginText may be an empty leftover before the new
            // element. It is removed unless plain char deletion was requested.
            if (beginText.getTextLength() == 0 && deleteChars == false) {
                parent.removeSubelement(beginText);
            }
        }

        doc.endBatchEditing();
    }

    /**
     * Prepares for a paste or insert element command. Collects the command
     * information in the <code>info</code> object.
     *
     * <p>This method takes care of setting field
     * {@link CommandInfo#clipboardTag CommandInfo.clipboardTag}.</p>
     *
     * @param text position of the caret where pasted content or newly inserted
     * element should be inserted.
     * @param offset index of <code>offset</code> in <code>text</code>.
     * Indexing starts at <code>0</code> and <code>0</code> represents the
     * first character.
     * @param clipboardContent content of the clipboard.
     * @param info CommandInfo object loaded by this method with the command
     * information.
     */
    public void getCommandInfo(TextModel text, int offset,
                               String clipboardContent,
                               CommandInfo info)
    {
        info.clear();
        if (text == null) {
            return;
        }

        setClipboardTag(clipboardContent, info);
        doGetCommandInfo(text, offset, info);
    }

    /**
     * Inserts <code>clipboardContent</code> at the specified position.
     */
    public void paste(TextModel text, int offset, String clipboardContent)
    {
        if (clipboardContent == null || clipboardContent.length() == 0) {
            return;
        }

        ElementModel el = parseElement(clipboardContent);

        // Plain text goes straight into the caret text, so no merge is needed.
        if (el == null) {
            // clipboardContent is PCDATA
            // filter out all the characters which are illegal in XML,
            // regardless of the XML version used in the document.
            String filtered = filterText(clipboardContent);

            text.insertText(offset, filtered);
        } else {
            // A subclass can veto the pasted element. The paste is then dropped silently.
            if (! checkPastedElement(el)) {
                return;
            }

            doc.beginBatchEditing();
            insertElement(text, offset, el);
            doc.endBatchEditing();
        }
    }

    /**
     * Returns null when no parser was created, when parsing throws, or when the parser yields
     * null. Callers then paste the content as text.
     */
    private ElementModel parseElement(String content)
    {
        ElementModel el = null;

        try {
            if (elementParser != null) {
                el = elementParser.parse(doc, content);
            }
        } catch (Exception e) {}

        return el;
    }

    private static final String filterText(String text)
    {
        char[] chr = text.toCharArray();
        int len = 0;
        char c;

        for (int i = 0; i < chr.length; ++i) {
            c = chr[i];

            switch (c) {
            case '\r': // #xD
            case '\t': // #x9
            case '\n': // #xA
                chr[len++] = c;
                continue;
            }

            // #x20 - #xD7FF
            // #xE000 - #xFFFD
            if (c >= '\u0020' && c <= '\uD7FF' ||
                c >= '\uE000' && c <= '\uFFFD') {
                chr[len++] = c;
            } else if (c >= '\uD800' && c <= '\uDBFF' && i+1 < chr.length &&
                       chr[i+1] >= '\uDC00' && chr[i+1] <= '\uDFFF') {
                // #x10000 - #x10FFFF (surrogate pair)
                chr[len++] = c;
                ++i;
                chr[len++] = chr[i];
            }
        }

        return new String(chr, 0, len);
    }

    /**
     * Inserts an element of the specified type at the specified position.
     *
     * @param text position of the caret where an element of the specified type
     * should be inserted.
     * @param offset index of <code>offset</code> in <code>text</code>.
     * Indexing starts at <code>0</code> and <code>0</code> represents the
     * first character.
     * @param elementTypeName type of element to be inserted.
     * @return newly inserted element or null if <code>elementTypeName</code>
     * is not a valid XML name.
     */
    public ElementModel insert(TextModel text, int offset,
                               String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            return null;
        }

        ElementModel el = createInsertedElement(elementTypeName);

        doc.beginBatchEditing();
        insertElement(text, offset, el);
        doc.endBatchEditing();

        return el;
    }

    private void insertElement(TextModel text, int offset, ElementModel el)
    {
        ElementModel parent = text.getParentElement();
        int len = text.getTextLength();

        // Offsets are clamped to [0, len]. Offset 0 and len insert el beside text without
        // splitting it.
        if (offset < 0) {
            offset = 0;
        } else if (offset > len) {
            offset = len;
        }

        if (offset == 0) {
            // Just insert el before "text".
            parent.insertSubelement(text, el);
        } else if (offset == len) {
            // Just insert el before "text.next".
            parent.insertSubelement(text.getNextSubelement(), el);
        } else {
            // Split "text" at offset.

            // Copy to a new text model the [offset,len) range of text.
            char[] chr = text.getTextChars();
            TextModel tmp = doc.createTextModel(new String(chr, offset, len-offset));

            // Insert el then tmp right after "text".
            SubelementModel i = text.getNextSubelement();
            parent.insertSubelement(i, el);
            parent.insertSubelement(i, tmp);
            //   [text] [el] [tmp]

            // Transfer text [offset,len) to "tmp".
            textTransferEvent.initialize(this, text, offset, tmp, 0, len);
            doc.notifyDocumentListeners(textTransferEvent);

            text.deleteText(offset, len-offset);
        }
    }

    /**
     * Prepares for a paste or insert command relative to the specified
     * subelement. Collects the command information in the <code>info</code>
     * object.
     *
     * <p>This method takes care of setting field
     * {@link CommandInfo#clipboardTag CommandInfo.clipboardTag}.</p>
     *
     * @param sub subelement relative to which content is to be pasted or
     * inserted.
     * @param clipboardContent content of the clipboard.
     * @param info CommandInfo object loaded by this method with the command
     * information.
     */
    public void getCommandInfo(SubelementModel sub,
                               String clipboardContent,
                               CommandInfo info)
    {
        info.clear();
        if (sub == null) {
            return;
        }

        setClipboardTag(clipboardContent, info);
        doGetCommandInfo(sub, info);
    }

    /**
     * Returns the XML representation of the specified subelement
     * as a string.
     */
    public String copy(SubelementModel sub)
    {
        return SubelementUtil.toString(sub);
    }

    /**
     * Returns the XML representation of the specified subelement
     * as a string then deletes the subelement.
     */
    public String cut(SubelementModel sub)
    {
        String cut = SubelementUtil.toString(sub);
        delete(sub);
        return cut;
    }

    /**
     * Deletes the specified subelement.
     */
    public void delete(SubelementModel sub)
    {
        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return;
        }

        // Removing a child from a text container can leave adjacent or empty texts. Normalization
        // runs in the same batch as the removal.
        if (ElementUtil.isTextContainer(parent)) {
            doc.beginBatchEditing();
            parent.removeSubelement(sub);
            ElementUtil.normalizeTextContainer(parent, doc);
            doc.endBatchEditing();
        } else {
            parent.removeSubelement(sub);
        }
    }

    /**
     * Pastes <code>clipboardContent</code> into the specified subelement.
     *
     * <p>If <code>sub</code> is a text, <code>clipboardContent</code> is
     * inserted at its end. Otherwise <code>clipboardContent</code> is appended
     * to the children of element <code>sub</code>.</p>
     *
     * @param sub text or element where <code>clipboardContent</code> should
     * be pasted.
     * @param clipboardContent content of the clipboard.
     */
    public void paste(SubelementModel sub, String clipboardContent)
    {
        if (clipboardContent == null || clipboardContent.length() == 0) {
            return;
        }

        // Subelement type 0 is a text and 1 is an element, as tested throughout this class.
        if (sub.getSubelementType() == 0) { // text
            TextModel text = (TextModel) sub;
            // Pasting into a text appends at its end, reusing the caret-based paste.
            paste(text, text.getTextLength(), clipboardContent);
        } else {
            ElementModel parent = (ElementModel) sub;
            ElementModel el = parseElement(clipboardContent);

            if (el == null) {
                // clipboardContent is PCDATA
                // filter out all the characters which are illegal in XML.
                String filtered = filterText(clipboardContent);

                doc.beginBatchEditing();
                // Add this text as a text node at the end of parent and
                // merge this text with a sibling text node (if any).
                parent.appendSubelement(doc.createTextModel(filtered));
                // Merging keeps the container free of two adjacent text nodes after the append.
                ElementUtil.mergeContiguousTexts(parent);
                doc.endBatchEditing();
            } else {
                if (! checkPastedElement(el)) {
                    return;
                }
                parent.appendSubelement(el);
            }
        }
    }

    public void pasteBefore(SubelementModel sub,
                            String clipboardContent)
    {
        if (clipboardContent == null || clipboardContent.length() == 0) {
            return;
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return;
        }

        ElementModel el = parseElement(clipboardContent);

        if (el == null) {
            // clipboardContent is PCDATA
            // filter out all the characters which are illegal in XML.
            String filtered = filterText(clipboardContent);

            doc.beginBatchEditing();
            // Add this text as a text node before sub and
            // merge this text with a sibling text node (if any).
            parent.insertSubelement(sub, doc.createTextModel(filtered));
            ElementUtil.mergeContiguousTexts(parent);
            doc.endBatchEditing();
        } else {
            if (! checkPastedElement(el)) {
                return;
            }
            parent.insertSubelement(sub, el);
        }
    }

    public void pasteAfter(SubelementModel sub,
                           String clipboardContent)
    {
        if (clipboardContent == null || clipboardContent.length() == 0) {
            return;
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return;
        }

        ElementModel el = parseElement(clipboardContent);

        if (el == null) {
            // clipboardContent is PCDATA
            // filter out all the characters which are illegal in XML.
            String filtered = filterText(clipboardContent);

            doc.beginBatchEditing();
            // Add this text as a text node after sub and
            // merge this text with a sibling text node (if any).
            parent.insertSubelement(sub.getNextSubelement(), doc.createTextModel(filtered));
            ElementUtil.mergeContiguousTexts(parent);
            doc.endBatchEditing();
        } else {
            if (! checkPastedElement(el)) {
                return;
            }
            parent.insertSubelement(sub.getNextSubelement(), el);
        }
    }

    /**
     * Inserts a subelement into the specified subelement.
     *
     * <p>If <code>sub</code> is a text, the new element is inserted at its
     * end. Otherwise the new subelement is appended to the children of element
     * <code>sub</code>.</p>
     *
     * @param sub text or element where the new subelement should be inserted.
     * @param elementTypeName type of the new element or <code>#PCDATA</code>.
     * @return newly inserted subelement or <code>null</code> if the subelement
     * could not be inserted.
     */
    public SubelementModel insert(SubelementModel sub, String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return null;
            }
        }

        if (sub.getSubelementType() == 0) { // text
            // Inserting text into a text node is refused. There is no separate node to return.
            if (elementTypeName.equals(PCDATA)) {
                return null;
            }

            TextModel text = (TextModel) sub;
            return insert(text, text.getTextLength(), elementTypeName);
        } else {
            ElementModel parent = (ElementModel) sub;

            if (elementTypeName.equals(PCDATA)) {
                TextModel text = doc.createTextModel("");
                doc.beginBatchEditing();
                // Add this text as a text node at the end of parent and
                // merge this text with a sibling text node (if any).
                parent.appendSubelement(text);
                ElementUtil.mergeContiguousTexts(parent);
                doc.endBatchEditing();
                // The new empty text is returned only if it is still attached after merging with
                // its siblings. Otherwise null is returned instead of a detached node.
                return text.getDocument() != null? text : null;
            } else {
                ElementModel el = createInsertedElement(elementTypeName);
                parent.appendSubelement(el);
                return el;
            }
        }
    }

    /**
     * Inserts a subelement before <code>sub</code>.
     *
     * @param sub subelement before which the new subelement is inserted.
     * @param elementTypeName type of the new element or <code>#PCDATA</code>.
     * @return newly inserted subelement or <code>null</code> if the subelement
     * could not be inserted.
     */
    public SubelementModel insertBefore(SubelementModel sub,
                                        String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return null;
            }
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return null;
        }

        if (elementTypeName.equals(PCDATA)) {
            // A text cannot be inserted next to a text node, because the two would be contiguous.
            if (sub.getSubelementType() == 0) { // text
                return null;
            }

            TextModel text = doc.createTextModel("");
            doc.beginBatchEditing();
            // Add this text as a text node before sub and
            // merge this text with a sibling text node (if any).
            parent.insertSubelement(sub, text);
            ElementUtil.mergeContiguousTexts(parent);
            doc.endBatchEditing();
            return text.getDocument() != null? text : null;
        } else {
            ElementModel el = createInsertedElement(elementTypeName);
            parent.insertSubelement(sub, el);
            return el;
        }
    }

    /**
     * Inserts a subelement after <code>sub</code>.
     *
     * @param sub subelement after which the new subelement is inserted.
     * @param elementTypeName type of the new element or <code>#PCDATA</code>.
     * @return newly inserted subelement or <code>null</code> if the subelement
     * could not be inserted.
     */
    public SubelementModel insertAfter(SubelementModel sub,
                                       String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return null;
            }
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return null;
        }

        if (elementTypeName.equals(PCDATA)) {
            if (sub.getSubelementType() == 0) { // text
                return null;
            }

            TextModel text = doc.createTextModel("");
            doc.beginBatchEditing();
            // Add this text as a text node after sub and
            // merge this text with a sibling text node (if any).
            parent.insertSubelement(sub.getNextSubelement(), text);
            ElementUtil.mergeContiguousTexts(parent);
            doc.endBatchEditing();
            return text.getDocument() != null? text : null;
        } else {
            ElementModel el = createInsertedElement(elementTypeName);
            parent.insertSubelement(sub.getNextSubelement(), el);
            return el;
        }
    }

    /**
     * Converts the specified subelement.
     *
     * @param sub element to convert.
     * @param elementTypeName element type name.
     */
    public void convert(SubelementModel sub, String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return;
            }
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return;
        }

        if (sub.getSubelementType() == 0) { // text
            TextModel text = (TextModel) sub;

            // Converting a text to PCDATA changes nothing and is silently ignored.
            if (! elementTypeName.equals(PCDATA)) {
                ElementModel el = createConvertedElement(elementTypeName);
                el.appendSubelement(doc.createTextModel(text.getText()));
                parent.replaceSubelement(text, el);
            }
        } else {
            ElementModel el = (ElementModel) sub;

            if (elementTypeName.equals(PCDATA)) {
                textGrabber.grabbed = new StringBuffer();
                Traversal.traverse(el, textGrabber);

                TextModel text = doc.createTextModel(textGrabber.grabbed.toString());
                doc.beginBatchEditing();
                // Replace element by text node, and merge this text with a
                // sibling text node (if any).
                parent.replaceSubelement(el, text);
                ElementUtil.mergeContiguousTexts(parent);
                doc.endBatchEditing();
            } else {
                // Converting an element to its own type is a no-op. No copy is made.
                if (! elementTypeName.equals(el.getElementTypeName())) {
                    ElementModel el2 = createConvertedElement(elementTypeName);

                    doc.beginBatchEditing();
                    // Replace el by el2. Copy all the children of el inside el2.
                    parent.replaceSubelement(el, el2);
                    copySubelements(el, el2, doc);

                    doc.endBatchEditing();
                }
            }
        }
    }

    private static void copySubelements(ElementModel src, ElementModel dst,
                                        DocumentModel doc)
    {
        SubelementModel s;

        for (s = src.getFirstSubelement(); s != null; s = s.getNextSubelement()) {
            dst.appendSubelement(SubelementUtil.copy(s, doc));
        }
    }

    /**
     * Replaces the specified subelement.
     *
     * @param sub element to replace.
     * @param elementTypeName element type name.
     */
    public SubelementModel replace(SubelementModel sub, String elementTypeName)
    {
        if (! XMLUtil.isName(elementTypeName)) {
            if (! elementTypeName.equals(PCDATA)) {
                return null;
            }
        }

        ElementModel parent = sub.getParentElement();
        if (parent == null) {
            return null;
        }

        SubelementModel sub2;

        if (elementTypeName.equals(PCDATA)) {
            sub2 = doc.createTextModel("");
            // Text replaced by text cannot create contiguous texts, so no merge or batch is
            // needed.
            if (sub.getSubelementType() == 0) { // text
                parent.replaceSubelement(sub, sub2);
            } else {
                doc.beginBatchEditing();
                // Replace element by text node, and merge this text with a
                // sibling text node (if any).
                parent.replaceSubelement(sub, sub2);
                ElementUtil.mergeContiguousTexts(parent);
                doc.endBatchEditing();
            }
        } else {
            sub2 = createInsertedElement(elementTypeName);
            parent.replaceSubelement(sub, sub2);
        }

        return sub2;
    }

    /**
     * Tells whether <code>el</code> (ancestor of <code>text</code>) can be split
     * at <code>offset</code> in <code>text</code>. <code>false</code> is also
     * returned if <code>el</code> is not an ancestor element of
     * <code>text</code>.
     * @param el element to split.
     * @param text split at <code>offset</code> in <code>text</code> where
     * <code>el</code> is an ancestor of <code>text</code>.
     * @param offset index of <code>offset</code> in <code>text</code>.
     * Indexing starts at <code>0</code> and <code>0</code> represents the first
     * char.
     */
    public boolean canSplit(ElementModel el, TextModel text, int offset)
    {
        if (! checkSplitPosition(el, text, offset)) {
            return false;
        }

        return checkCanSplit(el, text, offset);
    }

    private boolean checkSplitPosition(ElementModel el,
                                       TextModel text, int offset)
    {
        // offset is not checked here. Only ancestry and the existence of el's parent are checked.
        if (text == null || el == null || el.getParentElement() == null) {
            return false;
        }

        ElementModel e = text.getParentElement();

        while (e != null) {
            if (e == el) {
                return true;
            }
            e = e.getParentElement();
        }

        return false;
    }

    /**
     * Splits the specified element at the specified position.
     *
     * @param el element to split.
     * @param text position of the caret where the element should be
     * split. Must be a descendant of <code>el</code>.
     * @param offset position of the caret where the element should be split.
     * Indexing starts at 0. E.g. if the caret is located BEFORE the <code>A</code> in
     * <code>&lt;para&gt;ABCD&lt;/para&gt;</code> then this offset should be
     * <code>0</code> and if this caret is located BEFORE the <code>B</code> then
     * this offset should be <code>1</code> and so on.
     */
    public void split(ElementModel el, TextModel text, int offset)
    {
        // checkSplitPosition ensures that el has a parent and is an ancestor of text. Both the
        // climb below and the final insertion rely on this.
        if (! checkSplitPosition(el, text, offset)) {
            return;
        }

        doc.beginBatchEditing();

        // Save text after offset in a temporary text node.
        ElementModel e = text.getParentElement();
        ElementModel newEl = createSplitElement(e);

        // Out-of-range offsets are clamped to [0, len] rather than rejected.
        int len = text.getTextLength();
        if (offset < 0) {
            offset = 0;
        } else if (offset > len) {
            offset = len;
        }

        char[] chr = text.getTextChars();
        TextModel tmp = doc.createTextModel(new String(chr, offset, len-offset));
        newEl.appendSubelement(tmp);

        // Transfer to newEl all subelements which are a younger sibling of text.
        transferSubelements(e, text, newEl, doc);

        // Move newEl far enough.
        while (e != el) {
            ElementModel prevE = e;

            e = e.getParentElement();
            ElementModel e2 = createSplitElement(e);
            e2.appendSubelement(newEl);

            // Transfer to e2 all subelements which are a younger
            // sibling of prevE.
            transferSubelements(e, prevE, e2, doc);

            newEl = e2;
        }

        // Now, e == el.
        // Insert newEl in el's parent, after el.
        el.getParentElement().insertSubelement(el.getNextSubelement(), newEl);

        // Move text from offset to end to temporary tmp text node.
        textTransferEvent.initialize(this, text, offset, tmp, 0, len);
        doc.notifyDocumentListeners(textTransferEvent);

        text.deleteText(offset, len-offset);

        doc.endBatchEditing();
    }

    private static void transferSubelements(ElementModel src,
                                            SubelementModel child,
                                            ElementModel dst,
                                            DocumentModel doc)
    {
        SubelementModel s, s2;

        // The next sibling is read before s2 is removed, so the walk continues after the unlink.
        // Copies, not the removed nodes, are appended to dst.
        s = child.getNextSubelement();

        while (s != null) {
            s2 = s;
            s = s2.getNextSubelement();

            // Remove s2 from src and append a copy of it to dst.
            src.removeSubelement(s2);
            dst.appendSubelement(SubelementUtil.copy(s2, doc));
        }
    }

    /**
     * Joins the specified element with the element before, if
     * {@link #canJoin canJoin} allows it.
     *
     * @param sub element to join with the one before.
     */
    public void join(SubelementModel sub)
    {
        if (! canJoin(sub)) {
            return;
        }

        ElementModel src = (ElementModel) sub;
        ElementModel dst = (ElementModel) sub.getPreviousSubelement();
        SubelementModel first = null;

        doc.beginBatchEditing();

        boolean textAdded = false;

        SubelementModel s, s2;

        // Children are copied rather than moved, so src is not changed while it is being iterated.
        // src is removed as a whole at the end.
        for (s=src.getFirstSubelement(); s != null; s=s.getNextSubelement()) {
            s2 = SubelementUtil.copy(s, doc);
            if (first == null) {
                first = s2;
            }
            if (s2.getSubelementType() == 0) { // text
                textAdded = true;
            }
            dst.appendSubelement(s2);
        }

        // Join the first copied subelement with its previous sibling.
        if (first != null) {
            // Recursively joins the seam between the old last child of dst and the first copied
            // child. For example, <p><b>x</b></p> followed by <p><b>y</b></p> becomes
            // <p><b>xy</b></p>. The recursion stops at text, because canJoin is false for text
            // nodes.
            join(first);
        }

        // Merge contiguous text nodes.
        if (textAdded) {
            // textAdded only tracks direct children of src. Texts nested deeper are merged by the
            // recursive join above.
            ElementUtil.mergeContiguousTexts(dst);
        }

        // Remove sub (== src) from its parent.
        ElementModel srcParent = src.getParentElement();
        srcParent.removeSubelement(src);

        doc.endBatchEditing();
    }

    /**
     * Determines if the specified element may be joined with the element before.
     *
     * @param sub element to be joined with the one before.
     * @return true if the specified element is not the first subelement of its
     * parent, the element before is also an element and both elements have the
     * same type name.
     */
    protected boolean canJoin(SubelementModel sub)
    {
        SubelementModel prevSub;

        // Only two adjacent elements with equal type names can be joined. A text on either side
        // makes the join impossible.
        if (sub.getSubelementType() == 1 && // element
            (prevSub=sub.getPreviousSubelement()) != null &&
            prevSub.getSubelementType() == 1) {

            ElementModel src = (ElementModel) sub;
            ElementModel dst = (ElementModel) prevSub;
            if (! src.getElementTypeName().equals(dst.getElementTypeName())) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the command information in the <code>info</code> object.
     *
     * @param beginText text from which a range of text should be copied or
     * deleted.
     * @param beginOffset initial range of text to copy or delete in
     * <code>beginText</code>. Indexing starts at zero.
     * @param endText text where the last character of the range of text to be
     * copied, deleted appears.
     * @param endOffset final range of text to copy, delete in
     * <code>endText</code>. Indexing starts at zero.
     * Content of the range of text is defined by <code>(beginText,beginOffset,
     * endText,endOffset)</code>.
     * @param info CommandInfo object loaded by this method with the command
     * information.
     */
    protected abstract boolean doGetCommandInfo(TextModel beginText,
                                                int beginOffset,
                                                TextModel endText,
                                                int endOffset,
                                                CommandInfo info);

    /**
     * Collects the command information in the <code>info</code> object necessary
     * for a paste or an element insertion.
     *
     * <p>This abstract method is called by
     * {@link #getCommandInfo(TextModel,int,String,CommandInfo) getCommandInfo(TextModel,int,String,CommandInfo)}.</p>
     */
    protected abstract void doGetCommandInfo(TextModel text, int offset,
                                             CommandInfo info);

    /**
     * Collects the command information in the <code>info</code> object necessary
     * for a paste or an element insertion.
     *
     * <p>This abstract method is called by
     * {@link #getCommandInfo(SubelementModel,String,CommandInfo) getCommandInfo(SubelementModel,String,CommandInfo)}.</p>
     */
    protected abstract void doGetCommandInfo(SubelementModel sub, CommandInfo info);

    /**
     * Called by {@link #canSplit canSplit} once it has been checked that
     * <code>el</code> is an ancestor of <code>text</code>.
     */
    protected abstract boolean checkCanSplit(ElementModel el, TextModel text,
                                             int offset);

    /**
     * Called by the <code>convert</code> methods
     * for creating the new element from the specified element type.
     */
    protected ElementModel createConvertedElement(String elementTypeName)
    {
        return doc.createElementModel(elementTypeName);
    }

    /**
     * Create an element of the specified type. The implementor should initialize
     * it's content.
     */
    protected ElementModel createInsertedElement(String elementTypeName)
    {
        return doc.createElementModel(elementTypeName);
    }

    /**
     * Creates an element of the same type as <code>e</code>. Used by
     * {@link #split(ElementModel,TextModel,int) split} which splits
     * <code>e</code>. The new element should not contain any child element.
     */
    protected ElementModel createSplitElement(ElementModel e)
    {
        return doc.createElementModel(e.getElementTypeName());
    }

    /**
     * Called by the paste methods when clipboard content was parsed and found
     * to be some XML, before inserting the parsed element.
     *
     * @param el element parsed from clipboard content.
     * @return true if pasted elements are OK and if they may be inserted.
     */
    protected boolean checkPastedElement(ElementModel el)
    {
        return true;
    }

    /**
     * Does the actual deletion of range of text specified by
     * <code>rangeList</code>.
     *
     * @param rangeList ranges of text that must be deleted.
     * @param mode deletion mode:
     * <dl>
     * <dt>DELETE_CHARS</dt>
     * <dd>simply deletes the specified chars, no more.</dd>
     * <dt>DELETE_INNER_TEXT_CONTAINERS</dt>
     * <dd>
     * <ol>
     * <li>deletes the specified chars,</li>
     * <li>removes the texts which have become empty, except the first and
     * the last ones, then removes the text containers which have become empty
     * and do not contain the first or the last text.</li>
     * </ol>
     * </dd>
     * <dt>DELETE_ALL_TEXT_CONTAINERS_BUT_FIRST</dt>
     * <dd>Same as DELETE_INNER_TEXT_CONTAINERS except that only the first
     * text is kept.</dd>
     * </dl>
     */
    private void doDelete(TextRangeList rangeList, int mode)
    {
        doc.beginBatchEditing();

        TextRange[] list = rangeList.list;
        int n = rangeList.size;

        if (mode == DELETE_CHARS) {
            // Delete each range's text.
            TextRange r;

            for (int i = 0; i < n; ++i) {
                r = list[i];
                if (r.count <= 0) {
                    continue;
                }
                r.text.deleteText(r.offset, r.count);
            }
        } else {
            TextModel text, beginText, endText;
            TextRange r;

            // Determine which text should not be deleted, when empty.

            beginText = endText = null; // text which must not be removed even when empty.

            // list[0] and list[n-1] need n > 0. Every caller only calls doDelete after checking
            // rangeList.size > 0.
            switch (mode) {
            case DELETE_INNER_TEXT_CONTAINERS:
                beginText = list[0].text;
                endText = list[n-1].text;
                break;
            case DELETE_ALL_TEXT_CONTAINERS_BUT_FIRST:
                beginText = list[0].text;
                break;
            }

            // First deletes ranges of text and remove empty texts if allowed to.
            for (int i = 0; i < n; ++i) {
                r = list[i];
                text = r.text;

                // Remove range of text.
                if (r.count > 0) {
                    text.deleteText(r.offset, r.count);
                }

                // Remove empty text (if allowed to).
                if (text.getTextLength() <= 0) {
                    ElementModel parent = text.getParentElement();

                    // The edge texts picked above stay in the tree even when empty, so the caret
                    // position and the insertion point used by convert remain valid. A null
                    // beginText or endText simply matches nothing.
                    if (text != beginText && text != endText) {
                        // beginText or endText may be null but that's OK.
                        parent.removeSubelement(text);

                        if (! editedElements.contains(parent)) {
                            editedElements.addElement(parent);
                        }
                    }
                }
            }

            // Remove empty elements.
            int p;
            ElementModel e;
            SubelementModel edge;

            // Worklist pass that runs until nothing changes. Removing an empty container can leave
            // its own parent empty, so each round collects the parents of the elements it removed
            // into nextEditedElements and checks them in the next round. The two vectors are then
            // swapped so neither is reallocated. The loop ends when a round removes nothing, and
            // editedElements is always empty afterwards.
            while ((p=editedElements.size()) > 0) {
                for (int i = 0; i < p; ++i) {
                    e = (ElementModel) editedElements.elementAt(i);

                    ElementUtil.normalizeTextContainer(e, doc);

                    if (isEmptyTextContainer(e)) {
                        // The container is normalized first, so leftover empty texts do not stop
                        // it from being seen as empty.
                        ElementModel parent = e.getParentElement();

                        // Don't bother about leaving (or creating) an empty
                        // document element.
                        if (parent == null) {
                            continue;
                        }
                        // Only elements whose parent is a text container are removed. Emptied
                        // elements in element-only content are left in place.
                        if (! ElementUtil.isTextContainer(parent)) {
                            continue;
                        }

                        edge = null;
                        // A container that still holds an edge text is kept even if it looks
                        // empty. Removing it would also detach the text that must survive.
                        if (beginText != null && isAncestorOf(e, beginText)) {
                            edge = beginText;
                        } else if (endText != null && isAncestorOf(e, endText)) {
                            edge = endText;
                        }

                        if (edge == null) {
                            parent.removeSubelement(e);

                            if (! nextEditedElements.contains(parent)) {
                                nextEditedElements.addElement(parent);
                            }
                        }
                    }
                }

                editedElements.removeAllElements();
                Vector tmp = editedElements;
                editedElements = nextEditedElements;
                nextEditedElements = tmp;
            }
        }

        doc.endBatchEditing();
    }

    private static final boolean isAncestorOf(ElementModel e,
                                              SubelementModel sub)
    {
        // Walks up from sub itself, so sub == e also counts as "ancestor".
        while (sub != null) {
            if (sub == e) {
                return true;
            } else {
                sub = sub.getParentElement();
            }
        }
        return false;
    }

    /**
     * Empty means no children at all, or exactly one text of length 0.
     */
    private static boolean isEmptyTextContainer(ElementModel e)
    {
        switch (e.getSubelementCount()) {
        case 0:
            return true;
        case 1:
            SubelementModel s = e.getFirstSubelement();
            return (s.getSubelementType() == 0) // text
                   && ((TextModel) s).getTextLength() == 0;
        default:
            return false;
        }
    }

    /**
     * Utility class used by method get.
     */
    public static class TextCollector extends Traversal.HandlerBase
    {
        public TextModel beginText;
        public int beginOffset;
        public TextModel endText;
        public int endOffset;

        public TextRangeList rangeList; // modified.

        /**
         * Clamps each edge offset into [0, len] of its text and appends one range per text
         * visited. The first text contributes from beginOffset, middle texts contribute fully, and
         * the last text contributes up to endOffset. The clamped values overwrite the public
         * fields.
         */
        public Object processText(TextModel text)
        {
            final int len = text.getTextLength();

            if (text == endText) {
                if (endOffset < 0) {
                    endOffset = 0;
                } else if (endOffset > len) {
                    endOffset = len;
                }

                if (text == beginText) {
                    if (beginOffset < 0) {
                        beginOffset = 0;
                    } else if (beginOffset > len) {
                        beginOffset = len;
                    }

                    if (beginOffset > endOffset) {
                        int tmp = beginOffset;
                        beginOffset = endOffset;
                        endOffset = tmp;
                    }

                    rangeList.append(text, beginOffset, endOffset-beginOffset);
                } else {
                    // beginText was found before "text".
                    rangeList.append(text, 0, endOffset);
                }

                // Returning the text stops the traversal, and the non-null result tells get that
                // the range was closed.
                return text; // stop traversing.
            } else if (text == beginText) {
                if (beginOffset < 0) {
                    beginOffset = 0;
                } else if (beginOffset > len) {
                    beginOffset = len;
                }

                rangeList.append(text, beginOffset, len-beginOffset);
            } else {
                rangeList.append(text, 0, len);
            }

            return null; // continue traversing.
        }
    }
}
