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

import java.util.regex.Matcher;

import javax.swing.JTextField;

/**
 * The <code>Search</code> class searches the active view for a piece
 * of text. If found, this piece of text is selected.
 *
 * <p>Below, the order of the method calls for the execution of this
 * command:
 *
 * <p><ol>
 *
 * <li><code>prepareCommand</code>
 *
 * </ol>
 *
 * @see SearchReplaceText
 */

public class Search extends RecordableCommand
{
	/**
	 * arg may be "[flags] text": i ignore case, w whole word, r regex, s smart mode, b backwards,
	 * x extend selection. Flags are rewritten only when the bracket is present; otherwise the
	 * previous run's settings stay.
	 */
	protected Object doExecuteCommand(
		DocumentView view, String arg, int event, int buttons)
	{
		boolean askUser;

		if (arg != null && (arg = arg.trim()).length() != 0) {
			if (arg.startsWith("[")) {
				// An unclosed bracket leaves arg, '[' included, as the searched text.
				int closing = arg.indexOf(']', 1);
				if (closing >= 1) {
					String options = arg.substring(1, closing);
					arg = arg.substring(closing+1).trim();

					searchInfo.ignoreCase = options.indexOf('i') >= 0;
					searchInfo.wholeWord = options.indexOf('w') >= 0;
					searchInfo.regularExpression = options.indexOf('r') >= 0;
					searchInfo.smartMode = options.indexOf('s') >= 0;
					searchInfo.backwards = options.indexOf('b') >= 0;
					searchInfo.extendSelection = options.indexOf('x') >= 0;
				}
			}

			// A quoted arg must split into exactly one argument, or the dialog is shown.
			if (arg.startsWith("\"") || arg.startsWith("'")) {
				String[] args = StringUtil.splitArguments(arg);
				if (args.length == 1) {
					arg = args[0];
				} else {
					arg = null;
				}
			}
			if (arg == null || arg.length() == 0) {
				askUser = true;
			} else {
				searchInfo.searched = arg;
				askUser = false;
			}
		} else {
			askUser = true;
		}

		if (askUser) {
			// Created once and reused, so its search history survives between runs.
			if (searchForm == null) {
				searchForm = new SearchForm(true, true); // searchHistory, extendSelection
				searchForm.getSearchedField().setActionCommand("ok");
			}

			SearchDialog dialog = 
				new SearchDialog(view.getPanel(), Msg.msg("S.title"), false, searchForm);

			// Enter in the field fires "ok" at this dialog. The listener is removed afterwards so
			// the reused form does not pile up listeners.
			JTextField field = searchForm.getSearchedField();
			field.addActionListener(dialog);
			SearchForm.Info dialogInfo = dialog.getInfo(searchInfo);
			field.removeActionListener(dialog);

			if (dialogInfo == null) {
				return Command.EXECUTION_FAILED;
			}
			searchForm.addToSearchHistory(dialogInfo.searched);

			searchInfo.searched = dialogInfo.searched;
			searchInfo.ignoreCase = dialogInfo.ignoreCase;
			searchInfo.wholeWord = dialogInfo.wholeWord;
			searchInfo.regularExpression = dialogInfo.regularExpression;
			searchInfo.smartMode = dialogInfo.smartMode;
			searchInfo.backwards = dialogInfo.backwards;
			searchInfo.extendSelection = dialogInfo.extendSelection;
		}

		Matcher matcher = null;

		if (searchInfo.regularExpression) {
			matcher = SearchUtil.createMatcher(
				searchInfo.searched, searchInfo.ignoreCase, view.getPanel());
			if (matcher == null) {
				// regular expression syntax error.
				return Command.EXECUTION_FAILED;
			}
		}

		SearchReplaceForm.Info info = new SearchReplaceForm.Info();
		info.searched = searchInfo.searched;
		info.replacement = null;
		info.ignoreCase = searchInfo.ignoreCase;
		info.wholeWord = searchInfo.wholeWord;
		info.regularExpression = searchInfo.regularExpression;
		info.smartMode = searchInfo.smartMode;
		info.backwards = searchInfo.backwards;

		SearchReplaceText searchReplaceText = 
			SearchUtil.createSearchReplaceText(view, info, matcher);
		if (searchReplaceText == null) {
			return Command.EXECUTION_FAILED;
		}

		TextOffset[] selection = searchReplaceText.search();
		if (selection == null) {
			ShowStatus.showStatus(Msg.msg("SRP.searchedTextNotFound",
										  ShowStatus.shorten(searchInfo.searched, 20)));
			return Command.EXECUTION_FAILED;
		}

		ShowStatus.showStatus("");

		// Re-queue this command so it can be used to search again
		// (without displaying the "Search" dialog) the same piece of
		// text.

		StringBuffer buf = new StringBuffer();
		// Uses the syntax parsed above, so replaying the history entry skips the dialog.
		buf.append('[');

		if (searchInfo.ignoreCase) {
			buf.append('i');
		}
		if (searchInfo.wholeWord) {
			buf.append('w');
		}
		if (searchInfo.regularExpression) {
			buf.append('r');
		}
		if (searchInfo.smartMode) {
			buf.append('s');
		}
		if (searchInfo.backwards) {
			buf.append('b');
		}
		if (searchInfo.extendSelection) {
			buf.append('x');
		}
			
		buf.append("] ");
		buf.append(StringUtil.quoteArgument(searchInfo.searched));

		view.addToCommandHistory(this, buf.toString(), Msg.msg("S.title"));

		TextOffset start;
		TextOffset end;

		// A backwards match has its two ends swapped before selecting.
		if (searchInfo.backwards) {
			start = selection[1];
			end = selection[0];
		} else {
			start = selection[0];
			end = selection[1];
		}

		// Replaces the start in place with the current dot, so the selection runs from the caret
		// to the match's far end.
		if (searchInfo.extendSelection) {
			TextLocation dot = view.getMarkManager().getDot();

			start.text = dot.getTextNode();
			start.offset = dot.getOffset();
		}

		view.selectShowText(
				  start.text, start.offset, 
				  end.text, end.offset);
		
		return null;
	}

	/**
	 * Enabled only when the view has a mark manager with a dot. gadget must be a DocumentView.
	 */
	public boolean prepareCommand(
		Gadget gadget, String arg, int event, int buttons)
	{
		MarkManager mm = ((DocumentView) gadget).getMarkManager();

		if (mm == null) {
			return false;
		} else {
			return mm.getDot() != null;
		}
	}

	private SearchForm.Info searchInfo = new SearchForm.Info();
	private SearchForm searchForm;
}
