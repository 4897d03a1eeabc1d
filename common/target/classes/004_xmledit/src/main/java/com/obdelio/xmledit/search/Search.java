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
 * Interactively search, or non-interactively find a string.
 *
 * <h3><b>Usage</b></h3>
 *
 * <p>
 * <!-- usage=[Msg.java::Help.u-search Help.u-search] -->
 * <pre>
 * <tt>search: search interactively
 * search [options] search-string: find search-string non-interactively
 *
 * options:
 * i: ignore case
 * w: whole word
 * r: regular expression
 * s: smart mode
 * b: backwards
 * x: extend selection</tt>
 * </pre>
 *
 * <h3><b>Examples</b></h3>
 * <p>
 * <!-- example=[Msg.java::Help.e-search Help.e-search] -->
 * <pre>
 * <tt>search title
 * search [ri]"</title>\s*<table"
 * search "<!DOCTYPE html"
 * search 'cat\W'
 * search [ri]'<h[1-6]'</tt>
 * </pre>
 *
 * @see SearchForm
 * @see SearchDialog
 */
public class Search
    extends RecordableCommand
{
    /**
     * Set by prepareCommand and read by doExecuteCommand, so prepare must run first for each
     * invocation.
     */
    private boolean interactive;
    private SearchForm.Info searchInfo;
    private SearchForm searchForm = null;
    private SearchReplaceForm.Info searchReplaceInfo;

    /**
     * Compared by identity. It means the search ran and matched nothing, while null means the
     * search could not run: the pattern did not compile or there was nothing to search.
     */
    private static final TextOffset[] NOT_FOUND = new TextOffset[0];

    public Search() {
	super();
	searchInfo = new SearchForm.Info();
	searchReplaceInfo = new SearchReplaceForm.Info();
    }

    /**
     * Gadget.
     */
    public boolean prepareCommand(
	Gadget gadget, String parameter, int repeatCount, int charCode)
    {
	DocumentView dv = (DocumentView) gadget;
	MarkManager mm = dv.getMarkManager();
	if (mm == null) {
	    return false;
	}

	TextLocation dot = mm.getDot();
	if (dot == null) {
	    return false;
	}

	interactive = parseParameter(parameter);
	if (interactive) {
	    // We'll show a search dialog.
	    return true;
	}

	// In non-interactive mode the full search runs here only to decide whether the command
	// applies. doExecuteCommand then searches again.
	TextOffset[] result = doSearch(dv, null);
	return (result != null && result != NOT_FOUND);
    }

    /**
     * Gadget.
     */
    protected Object doExecuteCommand(
	DocumentView dv, String parameter, int repeatCount, int charCode)
    {
	if (interactive) {
	    // Built once and reused so its search history survives between calls. The "ok" command
	    // lets Enter in the field act on the dialog.
	    if (searchForm == null) {
		searchForm = new SearchForm(true, true);
		searchForm.getSearchedField().setActionCommand("ok");
	    }

	    SearchDialog dlg = new SearchDialog(
		dv.getPanel(), Msg.msg("S.title"), false, searchForm);

	    JTextField searchedField = searchForm.getSearchedField();
	    searchedField.addActionListener(dlg);

	    SearchForm.Info info = dlg.getInfo(searchInfo);

	    // The dialog is added only for the call's duration, so the shared form never holds on to
	    // an old dialog.
	    searchedField.removeActionListener(dlg);

	    if (info == null) {
		return Command.EXECUTION_FAILED;
	    }

	    searchForm.addToSearchHistory(info.searched);

	    // Options are stored field by field so they persist and become the defaults for the next
	    // search.
	    searchInfo.searched = info.searched;
	    searchInfo.ignoreCase = info.ignoreCase;
	    searchInfo.wholeWord = info.wholeWord;
	    searchInfo.regularExpression = info.regularExpression;
	    searchInfo.smartMode = info.smartMode;
	    searchInfo.backwards = info.backwards;
	    searchInfo.extendSelection = info.extendSelection;
	}

	TextOffset[] result = doSearch(dv, dv.getPanel());

	if (result == null || result == NOT_FOUND) {
	    // Only an actual miss is reported here; a null result fails without a status message from
	    // this method.
	    if (result == NOT_FOUND) {
		ShowStatus.showStatus(
		    Msg.msg("SRP.searchedTextNotFound",
			ShowStatus.shorten(searchInfo.searched, 20)));
	    }

	    return Command.EXECUTION_FAILED;
	}

	ShowStatus.showStatus("");

	// Add search into command history.
	StringBuffer paramBuf = new StringBuffer();
	paramBuf.append('[');
	if (searchInfo.ignoreCase)  paramBuf.append('i');
	if (searchInfo.wholeWord)  paramBuf.append('w');
	if (searchInfo.regularExpression)  paramBuf.append('r');
	if (searchInfo.smartMode)  paramBuf.append('s');
	if (searchInfo.backwards)  paramBuf.append('b');
	if (searchInfo.extendSelection)  paramBuf.append('x');
	paramBuf.append("] ");
	paramBuf.append(StringUtil.quoteArgument(searchInfo.searched));

	dv.addToCommandHistory(this,
	    paramBuf.toString(), Msg.msg("S.title"));

	// Select matched text

	int iStart, iEnd;

	// With backwards, the two result entries are taken in swapped order.
	if (searchInfo.backwards) {
	    iStart = 1;
	    iEnd = 0;
	} else {
	    iStart = 0;
	    iEnd = 1;
	}

	TextOffset start = result[iStart];
	TextOffset end = result[iEnd];

	// Moves the selection start to the caret, so the selection runs from the caret to the match.
	// This overwrites the result entry in place.
	if (searchInfo.extendSelection) {
	    TextLocation dot = dv.getMarkManager().getDot();

	    start.text = dot.getTextNode();
	    start.offset = dot.getOffset();
	}

	dv.selectShowText(start.text, start.offset, end.text, end.offset);

	return null;
    }

    private boolean parseParameter(String parameter) {
	boolean interactive;

	// A null or blank parameter means show the dialog.
	if (parameter == null ||
	    (parameter = parameter.trim()).length() == 0)
	{
	    interactive = true;
	} else {
	    if (parameter.startsWith("[")) {
		// Without a closing bracket, the whole string stays the search text and the previous
		// options are kept. Options absent from the brackets are reset to false.
		int i = parameter.indexOf(']', 1);

		if (i >= 1) {
		    String options = parameter.substring(1, i);
		    parameter = parameter.substring(i + 1).trim();

		    searchInfo.ignoreCase = options.indexOf('i') >= 0;
		    searchInfo.wholeWord = options.indexOf('w') >= 0;
		    searchInfo.regularExpression = options.indexOf('r') >= 0;
		    searchInfo.smartMode = options.indexOf('s') >= 0;
		    searchInfo.backwards = options.indexOf('b') >= 0;
		    searchInfo.extendSelection = options.indexOf('x') >= 0;
		}
	    }

	    if (parameter.startsWith("\"") ||
		parameter.startsWith("'"))
	    {
		// A quoted parameter must hold exactly one argument. Otherwise the command falls back to
		// the dialog.
		String[] arguments = StringUtil.splitArguments(parameter);
		if (arguments.length == 1) {
		    parameter = arguments[0];
		} else {
		    // Does not help.
		    parameter = null;
		}
	    }

	    if (parameter == null || parameter.length() == 0) {
		// Does not help.
		interactive = true;
	    } else {
		searchInfo.searched = parameter;
		interactive = false;
	    }
	}

	return interactive;
    }

    private TextOffset[] doSearch(DocumentView dv, Component parent) {
	Matcher matcher = null;

	if (searchInfo.regularExpression) {
	    matcher = SearchUtil.createMatcher(searchInfo.searched,
		searchInfo.ignoreCase, parent);
	    if (matcher == null) {
		// Could not compile the searched pattern.
		return null;
	    }
	}

	searchReplaceInfo.searched = searchInfo.searched;
	// Shared with search-and-replace, so replacement is cleared to make this a pure search.
	searchReplaceInfo.replacement = null;

	searchReplaceInfo.ignoreCase = searchInfo.ignoreCase;
	searchReplaceInfo.wholeWord = searchInfo.wholeWord;
	searchReplaceInfo.regularExpression = searchInfo.regularExpression;
	searchReplaceInfo.smartMode = searchInfo.smartMode;

	searchReplaceInfo.backwards = searchInfo.backwards;

	SearchReplaceText in =
	    SearchUtil.createSearchReplaceText(
		dv, true, searchReplaceInfo, matcher, parent);

	if (in == null) {
	    return null;
	}

	TextOffset[] out = in.search();
	return (out == null) ? NOT_FOUND : out;
    }
}
