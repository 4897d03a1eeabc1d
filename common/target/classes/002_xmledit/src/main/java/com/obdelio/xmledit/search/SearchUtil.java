package com.obdelio.xmledit.search;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Static helpers. Both methods return null on failure and show an alert only when relComp is
 * non-null.
 */
final class SearchUtil {
    // Returns null if the regular expression is invalid.
    public static Matcher createMatcher(String regexp, boolean ignoreCase,
                                        Component relComp) {
        // MULTILINE lets ^ and $ match at every line boundary in the searched text, not just at
        // its ends.
        int regexpFlags = Pattern.MULTILINE;

        if (ignoreCase) {
            regexpFlags |= Pattern.CASE_INSENSITIVE;
        }

        try {
            Pattern pattern = Pattern.compile(regexp, regexpFlags);
            // Bound to a placeholder string, so it must be given the real input before it can
            // match anything in the document.
            Matcher matcher = pattern.matcher("dummy");

            return matcher;
        } catch (PatternSyntaxException e) {
            if (relComp != null) {
                Alert.showError(relComp,
                                Msg.msg("SU.invalidRegexp", e.getMessage()));
            }

            return null;
        }
    }

    // ------------------------------------------------------------------------

    public static SearchReplaceText createSearchReplaceText(DocumentView view,
                                                            SearchReplaceForm.Info info,
                                                            Matcher matcher) {
        return createSearchReplaceText(view, info, matcher, view.getPanel());
    }

    // Returns null if the document contains no text.
    public static SearchReplaceText createSearchReplaceText(DocumentView view,
                                                            SearchReplaceForm.Info info,
                                                            Matcher matcher,
                                                            Component relComp) {
        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return null;
        }

        TextLocation dot = mm.getDot();

        if (dot == null) {
            // The document contains no text.

            if (relComp != null) {
                Alert.showError(relComp, Msg.msg("SU.documentContainsNoText"));
            }

            return null;
        }

        // --------------------------------------------------------------------

        TextLocation mark = mm.getMark();
        // A forward search starts at whichever of dot and mark comes later, and a backward one at
        // the earlier, so the current selection is skipped. For example, with mark at 2 and dot at
        // 7 in one node, forward starts at 7 and backward at 2.
        TextLocation searchStart = dot;

        if (mark != null) {
            TextNode mTextNode = mark.getTextNode();
            int mOffset = mark.getOffset();
            TextNode dTextNode = dot.getTextNode();
            int dOffset = dot.getOffset();

            if (mTextNode == dTextNode) {
                if (mOffset > dOffset) {
                    searchStart = mark;
                }
            } else {
                // If traversing after the mark's node never reaches the dot's node, the dot lies
                // before the mark, so the mark is the later end.
                textNodeMatcher.searchedNode = dTextNode;

                if (Traversal.traverseAfter(mTextNode, textNodeMatcher) == null) {
                    searchStart = mark;
                }
            }

            // A backward search flips the choice to the other end of the selection.
            if (info.backwards) {
                if (searchStart == dot) {
                    searchStart = mark;
                } else {
                    searchStart = dot;
                }
            }
        }

        TextOffset searchBeg =
            new TextOffset(searchStart.getTextNode(),
                           searchStart.getOffset());

        // --------------------------------------------------------------------

        int searchFlags;

        // The smart and plain modes are exclusive base values, and the other options are OR'ed on
        // top. For example, smart + ignoreCase + backwards gives 4|8|0x20 = 0x2C.
        if (info.smartMode) {
            searchFlags = 4;
        } else {
            searchFlags = 2;
        }

        if (info.ignoreCase) {
            searchFlags |= 8;
        }

        if (info.wholeWord) {
            searchFlags |= 0x10;
        }

        if (info.backwards) {
            searchFlags |= 0x20;
        }

        SearchReplaceText ret;

        // The start goes in the first argument for a forward search and in the second for a
        // backward one; the other bound is null.
        if (info.backwards) {
            if (info.regularExpression) {
                ret = new SearchReplaceText(null, searchBeg, matcher, 
                                            info.replacement, searchFlags);
            } else {
                ret = new SearchReplaceText(null, searchBeg, info.searched, 
                                            info.replacement, searchFlags);
            }
        } else {
            if (info.regularExpression) {
                ret = new SearchReplaceText(searchBeg, null, matcher, 
                                            info.replacement, searchFlags);
            } else {
                ret = new SearchReplaceText(searchBeg, null, info.searched, 
                                            info.replacement, searchFlags);
            }
        }

        return ret;
    }

    /**
     * Shared by all calls; its searchedNode is overwritten on each call.
     */
    private static Traversal.TextNodeMatcher textNodeMatcher =
        new Traversal.TextNodeMatcher();
}
