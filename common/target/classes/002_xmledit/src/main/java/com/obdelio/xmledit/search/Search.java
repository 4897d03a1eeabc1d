package com.obdelio.xmledit.search;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;

import javax.swing.JTextField;

/**
 * Recordable command that searches the document for a given string.
 */
public class Search extends RecordableCommand {
    /**
     * Set by prepareCommand() and read by doExecuteCommand(), so prepareCommand() must run first
     * for each execution.
     */
    private boolean interactive;

    /**
     * Kept across executions. A parameter without "[...]" leaves the flags from the previous
     * search in place, and a missing text leaves the previous searched text.
     */
    private SearchForm.Info searchInfo;
    private SearchForm searchForm;

    public Search() {
        searchInfo = new SearchForm.Info();
        searchForm = null;
    }

    /**
     * Returns false when there is no mark manager or no text. In non-interactive mode it returns
     * true only if a match exists; no alert is shown because relComp is null.
     */
    public boolean prepareCommand(Gadget gadget, String parameter,
                                  int commandId, int emuIndex) {
        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();

        if (markManager == null) {
            return false;
        }

        if (markManager.getDot() == null) {
            // The document contains no text.
            return false;
        }

        // True when the parameter is null, blank or yields no text, which means the dialog must
        // ask for it.
        interactive = parseParameter(parameter);

        if (interactive) {
            // Let doExecuteCommand() do the task.
            return true;
        }

        // Check if text matching the given parameters exists in the document.
        TextOffset[] offsets = doSearch(view, null);
        // Null means an invalid regular expression or no text; NOT_FOUND means the search ran and
        // matched nothing.
        return (offsets != null && offsets != NOT_FOUND);
    }

    protected Object doExecuteCommand(DocumentView view, String parameter,
                                      int commandId, int emuIndex) {
        if (interactive) {
            if (searchForm == null) {
                // Created once and reused, so its search history survives from one dialog to the
                // next.
                searchForm = new SearchForm(true, true);

                // Action events of the searched field are handled by the
                // dialog as "ok".
                searchForm.getSearchedField().setActionCommand("ok");
            }

            SearchDialog dialog = new SearchDialog(view.getPanel(),
                                                   Msg.msg("S.title"),
                                                   false, searchForm);

            JTextField searchedField = searchForm.getSearchedField();
            // The field belongs to the shared form. The listener is removed after getInfo() so
            // that old dialogs do not pile up on it.
            searchedField.addActionListener(dialog);

            SearchForm.Info info = dialog.getInfo(searchInfo);

            searchedField.removeActionListener(dialog);

            // A null result counts as failure, and searchInfo is left unchanged.
            if (info == null) {
                return Command.EXECUTION_FAILED;
            } else {
                searchForm.addToSearchHistory(info.searched);

                // Copied field by field into searchInfo, so doSearch() reads these values and the
                // next dialog opens with them.
                searchInfo.searched = info.searched;
                searchInfo.ignoreCase = info.ignoreCase;
                searchInfo.wholeWord = info.wholeWord;
                searchInfo.regularExpression = info.regularExpression;
                searchInfo.smartMode = info.smartMode;
                searchInfo.backwards = info.backwards;
                searchInfo.extendSelection = info.extendSelection;
            }
        }

        // Passing the panel makes doSearch() report an invalid regular expression or a document
        // without text with an alert.
        TextOffset[] offsets = doSearch(view, view.getPanel());

        if (offsets != null && offsets != NOT_FOUND) {
            ShowStatus.showStatus("");

            // Add something like "[i] foo" to the command history.

            StringBuffer sb = new StringBuffer();
            // The flag letters must match those read by parseParameter() so the history entry can
            // be replayed. For example, ignoreCase plus backwards gives "[ib] " followed by the
            // quoted text.
            sb.append('[');

            if (searchInfo.ignoreCase) {
                sb.append('i');
            }

            if (searchInfo.wholeWord) {
                sb.append('w');
            }

            if (searchInfo.regularExpression) {
                sb.append('r');
            }

            if (searchInfo.smartMode) {
                sb.append('s');
            }

            if (searchInfo.backwards) {
                sb.append('b');
            }

            if (searchInfo.extendSelection) {
                sb.append('x');
            }

            sb.append("] ");

            sb.append(StringUtil.quoteArgument(searchInfo.searched));

            view.addToCommandHistory(this, sb.toString(), Msg.msg("S.title"));

            // Select the text. When searching backwards, select it from its
            // end down to its start.

            int firstIndex, secondIndex;

            if (searchInfo.backwards) {
                firstIndex = 1; 
                secondIndex = 0;
            } else {
                firstIndex = 0;
                secondIndex = 1;
            }

            TextOffset startOffset = offsets[firstIndex];
            TextOffset endOffset = offsets[secondIndex];

            // Mutates the returned offset so the selection runs from the caret to the far end of
            // the match.
            if (searchInfo.extendSelection) {
                TextLocation dot = view.getMarkManager().getDot();

                startOffset.text = dot.getTextNode();
                startOffset.offset = dot.getOffset();
            }

            view.selectShowText(startOffset.text, startOffset.offset,
                                endOffset.text, endOffset.offset);

            return null;
        } else {
            // Null offsets were already reported by an alert in doSearch(), so only the no-match
            // case updates the status bar.
            if (offsets == NOT_FOUND) {
                ShowStatus.showStatus(Msg.msg("SRP.searchedTextNotFound",
                                              ShowStatus.shorten(searchInfo.searched, 20))
                                );
            }

            return Command.EXECUTION_FAILED;
        }
    }

    /**
     * Returns true when the text to search is missing. "[iw] foo" sets ignoreCase and wholeWord,
     * clears the other flags and searches "foo". "[] foo" clears all flags. "[foo" has no ']', so
     * the whole string is searched and the flags are left alone.
     */
    private boolean parseParameter(String parameter) {
        boolean missing = false;

        String s = null;

        if (parameter != null) {
            s = parameter.trim();

            if (s.length() == 0) {
                missing = true;
            } else {
                if (s.startsWith("[")) {
                    // The flags in [ and ] are optional.

                    int k = s.indexOf(']', 1);
                    // indexOf starts at 1, so k is either -1 (no ']') or at least 1.
                    if (k >= 1) {
                        String flags = s.substring(1, k);
                        s = s.substring(k + 1).trim();

                        searchInfo.ignoreCase = (flags.indexOf('i') >= 0);
                        searchInfo.wholeWord = (flags.indexOf('w') >= 0);
                        searchInfo.regularExpression =
                            (flags.indexOf('r') >= 0);
                        searchInfo.smartMode = (flags.indexOf('s') >= 0);
                        searchInfo.backwards = (flags.indexOf('b') >= 0);
                        searchInfo.extendSelection = (flags.indexOf('x') >= 0);
                    }
                }

                // Quoted text must be exactly one argument. For example, "'a' 'b'" splits into two
                // and is treated as missing.
                if (s.startsWith("\"") || s.startsWith("'")) {
                    String[] v = StringUtil.splitArguments(s);
                    if (v.length == 1) {
                        s = v[0];
                    } else {
                        s = null;
                    }
                }

                if (s == null || s.length() == 0) {
                    missing = true;
                }
            }

            // When the text is missing, searched keeps its previous value even if the flags just
            // changed.
            if (!missing) {
                searchInfo.searched = s;
            }
        } else {
            missing = true;
        }

        return missing;
    }

    /**
     * Returns null for an invalid regular expression or a document without text, NOT_FOUND when
     * nothing matches, and otherwise the match bounds.
     */
    private TextOffset[] doSearch(DocumentView view, Component relComp) {
        Matcher m = null;

        if (searchInfo.regularExpression) {
            m = SearchUtil.createMatcher(searchInfo.searched,
                                         searchInfo.ignoreCase, relComp);
            if (m == null) {
                // invalid regular expression
                return null;
            }
        }

        searchReplaceInfo.searched = searchInfo.searched;
        // A null replacement makes this a search only.
        searchReplaceInfo.replacement = null;

        searchReplaceInfo.ignoreCase = searchInfo.ignoreCase;
        searchReplaceInfo.wholeWord = searchInfo.wholeWord;
        searchReplaceInfo.regularExpression = searchInfo.regularExpression;
        searchReplaceInfo.smartMode = searchInfo.smartMode;
        searchReplaceInfo.backwards = searchInfo.backwards;

        SearchReplaceText srt =
            SearchUtil.createSearchReplaceText(view, searchReplaceInfo, m,
                                               relComp);
        if (srt == null) {
            return null;
        }

        TextOffset[] offsets = srt.search();
        if (offsets == null) {
            return NOT_FOUND;
        } else {
            return offsets;
        }
    }

    /**
     * Tested by identity. The empty array is what tells "no match" apart from null, which means
     * failure.
     */
    private static final TextOffset[] NOT_FOUND = new TextOffset[0];

    private SearchReplaceForm.Info searchReplaceInfo =
        new SearchReplaceForm.Info();
}
