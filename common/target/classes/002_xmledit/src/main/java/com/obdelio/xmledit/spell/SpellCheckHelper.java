package com.obdelio.xmledit.spell;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.spellcheck.engine.Suggestions;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.AttributeMatcher;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.IOException;

/**
 * Class which hides the details of
 * <ul compact>
 * <li>iterating over a flat sequence of
 * <code>Attribute</code> and <code>TextNode</code> objects
 *
 * <li>determining the language in which such an object should be checked,
 *
 * <li>correcting <code>Attribute</code> and <code>TextNode</code>
 * objects at runtime.
 * </ul>
 */
final class SpellCheckHelper {
    private SpellChecker spellChecker;

    // ------------------------------------------------------------------------

    private Name languageAttribute;
    private String defaultLanguage;
    private boolean checkComments;
    private LinearHashtable checkedProcessingInstructions;
    private AttributeMatcher checkedAttributes;
    private ElementMatcher skippedElements;

    // ------------------------------------------------------------------------

    private TextNode initialTextNode;
    /**
     * Applies only to the first node, and only if that node is initialTextNode. It is cleared once
     * that node is reached.
     */
    private int initialOffset;
    private XNodeIterator xNodeIter;

    private Element curElement;
    private String curLang;
    private XNode curXNode;
    private int curOffset;

    /**
     * Zero means the current input is exhausted and the next node must be fetched. The value 2 is
     * set after the input is reset, so checkNext() continues on that input.
     */
    private int lastResult;
    private SimpleCharSequence charSeq;

    public SpellCheckHelper(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
        charSeq = new SimpleCharSequence();
    }

    // ------------------------------------------------------------------------

    public void initCheck(Element root) {
        // The -1 is never used because initialTextNode stays null.
        doInitCheck(root, null, -1);
    }

    public void initCheck(TextNode textNode, int offset) {
        doInitCheck(null, textNode,
                    adjustOffset(textNode.getTextChars(), offset));
    }

    // Moves the offset back to the beginning of the word it is in.
    private int adjustOffset(char[] chars, int offset) {
        // An offset at the end or on a space is kept. In "foo bar", offset 5 moves back to 4, the
        // start of "bar".
        if (offset < chars.length && !XMLUtil.isXMLSpace(chars[offset])) {
            for (; offset > 0; --offset) {
                if (XMLUtil.isXMLSpace(chars[offset-1])) {
                    break;
                }
            }
        }

        return offset;
    }

    private void doInitCheck(Element root,
                             TextNode initialTextNode, int initialOffset) {
        Document doc;

        if (root != null) {
            xNodeIter = new XNodeIterator(root);
            doc = root.getDocument();
        } else {
            this.initialTextNode = initialTextNode;
            this.initialOffset = initialOffset;

            xNodeIter = new XNodeIterator(initialTextNode);
            doc = initialTextNode.getDocument();
        }

        // Without options, no attribute, comment or processing instruction is checked, and the
        // language comes only from the last selected language.
        SpellCheckOptions options =
            (SpellCheckOptions) doc.getProperty("SPELL_CHECK_OPTIONS");

        if (options == null) {
            languageAttribute = null;
            defaultLanguage = null;
            checkComments = false;
            checkedProcessingInstructions = null;
            checkedAttributes = null;
            skippedElements = null;
        } else {
            languageAttribute = options.languageAttribute;
            defaultLanguage = options.defaultLanguage;
            checkComments = options.checkComments;
            checkedProcessingInstructions = options.checkedProcessingInstructions;
            checkedAttributes = options.checkedAttributes;
            skippedElements = options.skippedElements;
        }

        // Clearing curElement forces the first node through the skipped-element and language
        // checks.
        curElement = null;
        curLang = null;
        curXNode = null;
        curOffset = 0;

        lastResult = 0;
    }

    /**
     * Returns 0 when every node has been checked. Each time the checker returns 0, the loop moves
     * on to the next node.
     */
    public int checkNext() throws IOException, SpellException {
        do {
            if (lastResult == 0) {
                // Find the next Attribute or TextNode.
                if (!setNextInput(false)) {
                    // No more Attribute/TextNode.
                    return 0;
                }
            }

            lastResult = spellChecker.checkNext();
        } while (lastResult == 0);

        return lastResult;
    }

    public int checkAfterElement() throws IOException, SpellException {
        if (!setNextInput(true)) {
            return 0;
        }
        // setNextInput() has already set the new input. Without this, checkNext() would fetch
        // another node and skip that one.
        lastResult = 2;

        return checkNext();
    }

    private boolean setNextInput(boolean skipElement) 
        throws IOException, SpellException {
        XNode xNode;

        for (;;) {
            if (skipElement) {
                skipElement = false;
                xNode =  xNodeIter.skipElement();
            } else {
                xNode =  xNodeIter.next();
            }

            if (xNode == null) {
                // No more XNodes. Return false.
                return false;
            }

            // Filter Attributes and TextNodes.

            Element element;

            if (xNode instanceof Attribute) {
                Attribute attr = (Attribute) xNode;

                // Attributes are checked only when checkedAttributes matches them and their value
                // is not all XML space.
                if (checkedAttributes == null ||
                    !checkedAttributes.match(attr.element, attr.name)) {
                    continue;
                }

                if (XMLUtil.isXMLSpace(attr.value)) {
                    continue;
                }

                element = attr.element;
            } else {
                // Either a Comment, or a ProcessingInstruction, or a TextNode.
                if (xNode instanceof Comment) {
                    if (!checkComments) {
                        continue;
                    }
                } else if (xNode instanceof ProcessingInstruction) {
                    if (checkedProcessingInstructions == null ||
                        !checkedProcessingInstructions.containsKey(((ProcessingInstruction) xNode).getTarget())) {
                        continue;
                    }
                }

                // Comments and processing instructions that pass the filters are cast here too, so
                // they must be TextNodes.
                TextNode textNode = (TextNode) xNode;
                if (textNode.isXMLSpace()) {
                    continue;
                }

                element = textNode.getParentElement();
            }

            // Same element as before, so the skipped-ancestor check and the language are already
            // settled.
            if (element == curElement) {
                // same element
                break;
            }

            if (hasSkippedAncestor(element)) {
                // On the next iteration, skipElement() is called instead of next().
                skipElement = true;
                continue;
            }

            // Language order: the language attribute, then defaultLanguage, then the last language
            // selected explicitly.
            String lang = lookupLang(element);
            if (lang == null) {
                // last explicitly selected language 
                lang = SpellCheckerFactory.getLastSelectedLanguage();
            }

            if (lang != null) {
                // The checker is switched only when the language differs from the current one.
                if (MiscUtil.eq(lang, curLang) || 
                    SpellCheckerFactory.selectLanguage(spellChecker, lang)) {
                    curElement = element;
                    curLang = lang;
                    break; // got it
                }
            }

            // There is no usable language, so the element is skipped.
            skipElement = true;
        }

        if (xNode instanceof Attribute) {
            // replaceBadWord() keeps this object's value equal to the attribute it writes back to
            // the element.
            xNode = ((Attribute) xNode).copy();
        }
        curXNode = xNode;

        // For correct replaceBadWord() and getCurrentOffset() behavior.

        if (initialTextNode != null) {
            // curOffset records where the input starts, so getCurrentOffset() gives positions in
            // the whole text. If the first node is not initialTextNode, it is checked from 0.
            if (curXNode == initialTextNode) {
                curOffset = initialOffset;

                char[] chars = initialTextNode.getTextChars();
                charSeq.initialize(chars, 
                                   initialOffset, chars.length-initialOffset);
                spellChecker.setInput(charSeq);

                initialTextNode = null;
                initialOffset = 0;

                return true;
            } else {
                initialTextNode = null;
                initialOffset = 0;
            }
        }

        curOffset = 0;

        if (curXNode instanceof Attribute) {
            String value = ((Attribute) curXNode).value;
            spellChecker.setInput(value);
        } else {
            char[] chars = ((TextNode) curXNode).getTextChars();
            charSeq.initialize(chars);
            spellChecker.setInput(charSeq);
        }

        return true;
    }

    private boolean hasSkippedAncestor(Element element) {
        if (skippedElements != null) {
            for (; element != null; element = element.getParentElement()) {
                if (skippedElements.match(element)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private String lookupLang(Element element) {
        String lang = null;

        if (languageAttribute != null) {
            lang = element.lookupAttribute(languageAttribute, null); 
        }

        if (lang == null) {
            lang = defaultLanguage;
        }

        return lang;
    }

    public Element getCurrentElement() {
        return curElement;
    }

    public String getCurrentLanguage() {
        return curLang;
    }

    public XNode getCurrentXNode() {
        return curXNode;
    }

    /**
     * The checker position is relative to the input set last. For example, an input starting at 10
     * with position 3 gives 13.
     */
    public int getCurrentOffset() {
        return curOffset + spellChecker.getPosition();
    }

    // ------------------------------------------------------------------------

    public void replaceBadWord(String replaced, String replacement) {
        // Assumes `replaced` sits at the current offset. Checking resumes just after the
        // replacement, so it is not checked again. For example, offset 4 with a replacement of 3
        // chars resumes at 7.
        int replacedLen = replaced.length();

        // Must be computed before setInput(), which restarts the checker position.
        curOffset = getCurrentOffset();

        if (curXNode instanceof Attribute) {
            Attribute attr = (Attribute) curXNode;

            StringBuffer sb = new StringBuffer(attr.value);
            sb.delete(curOffset, curOffset+replacedLen);
            sb.insert(curOffset, replacement);

            String value = sb.toString();
            attr.element.putAttribute(attr.name, value);
            attr.value = value;

            curOffset += replacement.length();
            String input = value.substring(curOffset);
            spellChecker.setInput(input);
        } else {
            TextNode textNode = (TextNode) curXNode;
            textNode.replaceText(curOffset, replacedLen, replacement);
            char[] chars = textNode.getTextChars();

            curOffset += replacement.length();
            charSeq.initialize(chars, curOffset, chars.length-curOffset);
            spellChecker.setInput(charSeq);
        }

        lastResult = 2;
    }

    // ------------------------------------------------------------------------

    public boolean selectLanguage(String lang)
        throws IOException, SpellException {
        // The selected language is remembered as the fallback for elements that have no language.
        if (SpellCheckerFactory.selectLanguage(spellChecker, lang)) {
            // Remember the last explicitly selected language.
            SpellCheckerFactory.setLastSelectedLanguage(lang);

            // A null curElement means no input has been set yet. Otherwise, checking resumes at
            // the current position in the new language.
            if (curElement != null) {
                // Update current language.
                curLang = lang;
                // Continue check in the new language.
                curOffset = getCurrentOffset();

                if (curXNode instanceof Attribute) {
                    String value = ((Attribute) curXNode).value;
                    value = value.substring(curOffset);
                    spellChecker.setInput(value);
                } else {
                    char[] chars = ((TextNode) curXNode).getTextChars();
                    charSeq.initialize(chars, curOffset, chars.length-curOffset);
                    spellChecker.setInput(charSeq);
                }

                lastResult = 2;
            }

            return true;
        } else {
            return false;
        }
    }

    public String getWord() {
        return spellChecker.getWord();
    }

    public String getReplacement(String wordToChange)
        throws SpellException {
        return spellChecker.getReplacement(wordToChange);
    }

    public Suggestions getSuggestions()
        throws SpellException {
        return spellChecker.getSuggestions();
    }

    public void learnWord(String learnedWord, String compareWith)
        throws SpellException {
        spellChecker.learnWord(learnedWord, compareWith);
    }

    public void learnAutoReplacement(String replacedWord,
                                     String replacementWord,
                                     String compareWith)
        throws SpellException {
        spellChecker.learnAutoReplacement(replacedWord,
                                          replacementWord, compareWith);
    }

    public void learnSuggestion(String word, String sug, String compareWith)
        throws SpellException {
        spellChecker.learnSuggestion(word, sug, compareWith);
    }

    public void savePersonalDictionaries() throws IOException {
        spellChecker.savePersonalDictionaries();
    }
}
