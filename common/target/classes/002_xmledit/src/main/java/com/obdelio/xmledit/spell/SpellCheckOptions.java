package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.doc.AttributeMatcher;
import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Configuration options for spell-checking. An instance of this class is
 * stored as the <code>"SPELL_CHECK_OPTIONS"</code> property of a
 * <code>Document</code>.
 */
public final class SpellCheckOptions {
    // Whether to use the automatic spell checker or not.
    public boolean useAutomaticSpellChecker;

    // ------------------------------------------------------------------------
    // The following properties are used to determine the language of a word (or
    // attribute) to be spell-checked.
    // ------------------------------------------------------------------------

    // The attribute (e.g. xml:lang) which is used to specify the language
    // of an element.
    public Name languageAttribute;

    // Language used when no language is specified by the language attribute.
    public String defaultLanguage;

    // ------------------------------------------------------------------------
    // The following properties are used to find which words (attributes) in a
    // document are to be checked (or cause spell-checking to be skipped).
    // ------------------------------------------------------------------------

    // Whether or not to check the words in a comment.
    public boolean checkComments;

    // Keys are the targets of the processing instructions whose text is to be
    // spell-checked.
    public LinearHashtable checkedProcessingInstructions;

    // Attributes whose values are to be spell-checked.
    public AttributeMatcher checkedAttributes;

    // Elements whose contents are not spell-checked.
    public ElementMatcher skippedElements;
}
