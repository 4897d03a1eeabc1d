package com.obdelio.xmledit.search;

import com.obdelio.xmledit.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * The <code>SearchForm</code> class implements the GUI form used for
 * editing the information needed for searching a text.
 *
 * <p>The layout of the form is as follows:
 *
 * <p>+--------------------------------+<br>
 * | SearchReplaceForm                |<br>
 * | starting with its searched text  |<br>
 * | field...                         |<br>
 * |                                  |<br>
 * | [] extendSelection               |<br>
 * +--------------------------------+<br>
 *
 * @see SearchReplaceForm
 */

public class SearchForm extends JPanel
{
	/** Simple container class holding dialog field values. */
	public static class Info
	{
		public String searched;
		public boolean ignoreCase;
		public boolean wholeWord;
		public boolean regularExpression;
		public boolean smartMode;
		public boolean backwards;

		/**
		 * Has no counterpart in SearchReplaceForm.Info; only this form's check box holds it.
		 */
		public boolean extendSelection;
	};

	/**
	 * Search history on, no extend-selection check box.
	 */
	public SearchForm()
	{
		this(true, false);	
	}

	public SearchForm(
		boolean searchHistory, boolean hasExtendSelection)
	{
		super(new GridBagLayout());

		this.hasExtendSelection = hasExtendSelection;

		GridBagConstraints constr = new GridBagConstraints();
		constr.insets.top = 2;
		constr.insets.left = 2;
		constr.insets.right = 2;
		constr.anchor = GridBagConstraints.WEST;

		// The frame only sets the shared fields apart when the check box is shown below them.
		form = new SearchReplaceForm(false, searchHistory);
		if (hasExtendSelection) {
			form.setBorder(new CompoundBorder(new EtchedBorder(), 
											  new EmptyBorder(3,3,3,3)));
		}

		constr.gridx = 0;
		constr.gridy = 0;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 1.0;
		add(form, constr);

		// Always created, even when not added, so setInfo and getInfo round-trip extendSelection
		// either way.
		String text = Msg.msg("SF.extendSelection");
		extendSelection = new JCheckBox(DialogUtil.buttonLabel(text)); 
		DialogUtil.setMnemonic(extendSelection, text);
		if (hasExtendSelection) {
			// Next row, no fill, so the box keeps its preferred width.
			constr.gridy++;
			constr.fill = GridBagConstraints.NONE;
			constr.weightx = 0.0;
			constr.insets.top = 5;
			constr.insets.bottom = 2;
			add(extendSelection, constr);
		}
	}

	public JTextField getSearchedField()
	{
		return form.getSearchedField();
	}

	public void setInfo(Info info)
	{
		// This form has no replacement field, so replacement is always null.
		SearchReplaceForm.Info form_info = new SearchReplaceForm.Info();
		form_info.searched = info.searched;
		form_info.replacement = null;
		form_info.ignoreCase = info.ignoreCase;
		form_info.wholeWord = info.wholeWord;
		form_info.regularExpression = info.regularExpression;
		form_info.smartMode = info.smartMode;
		form_info.backwards = info.backwards;
		form.setInfo(form_info);

		extendSelection.setSelected(info.extendSelection);
	}

	public Info getInfo()
	{
		Info info = new Info();

		SearchReplaceForm.Info form_info = form.getInfo();
		info.searched = form_info.searched;
		info.ignoreCase = form_info.ignoreCase;
		info.wholeWord = form_info.wholeWord;
		info.regularExpression = form_info.regularExpression;
		info.smartMode = form_info.smartMode;
		info.backwards = form_info.backwards;

		info.extendSelection = extendSelection.isSelected();
		
		return info;
	}

	/**
	 * History lives in the inner form; these three only delegate.
	 */
	public void addToSearchHistory(String text)
	{
		form.addToSearchHistory(text);
	}

	public void setSearchHistory(String[] history)
	{
		form.setSearchHistory(history);
	}

	public String[] getSearchHistory()
	{
		return form.getSearchHistory();
	}

	// -----------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------

	private boolean hasExtendSelection;

	private SearchReplaceForm form;
	private JCheckBox extendSelection;
}
