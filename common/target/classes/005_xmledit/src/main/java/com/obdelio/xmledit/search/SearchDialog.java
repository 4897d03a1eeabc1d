package com.obdelio.xmledit.search;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

/**
 * The <code>SearchDialog</code> class implements the Search dialog.
 *
 * @see SearchForm
 */

public class SearchDialog extends DialogBase
{
	/** Creates a modal <code>SearchDialog</code> object
	 * using a default <code>SearchForm</code>.
	 * @param anchor see <code>DialogBase</code>.
	 * @param title see {@link javax.swing.JDialog#JDialog(java.awt.Frame
	 * 		,String,boolean)}.
	 */
	public SearchDialog(Component anchor, String title)
	{
		this(anchor, title, false, new SearchForm());
	}

	/** Creates a modal <code>SearchDialog</code> object
	 * using a default <code>SearchForm</code>.
	 * @param anchor see <code>DialogBase</code>.
	 * @param title see {@link javax.swing.JDialog#JDialog(java.awt.Frame
	 * ,String,boolean)}
	 * @param extended if <code>true</code>, the dialog gets an
	 * additional button.
	 */
	public SearchDialog(
		Component anchor, String title, 
		boolean extended)
	{
		this(anchor, title, extended, new SearchForm());
	}

	/** Creates a modal <code>SearchDialog</code> object.
	 * @param anchor see <code>DialogBase</code>.
	 * @param title see {@link javax.swing.JDialog#JDialog(java.awt.Frame
	 * ,String,boolean)}
	 * @param extended if <code>true</code>, the dialog gets an
	 * additional button.
	 * @param searchForm provides the "Search" form.
	 */
	public SearchDialog(
		Component anchor, String title, 
		boolean extended, SearchForm searchForm)
	{
		// true makes the dialog modal, as documented above.
		super(anchor, title, true);

		this.searchForm = searchForm;
		// A border set by the caller is kept.
		if (searchForm.getBorder() == null) {
			searchForm.setBorder(new EmptyBorder(3, 3, 3, 3));
		}

		int buttons = 27;

		if (extended) {
			buttons |= 0x40;
		}

		initialize(anchor, buttons);
	}

	protected Component createForm()
	{
		return searchForm;
	}

	public SearchForm getSearchForm()
	{
		return searchForm;
	}

	/**
	 * Runs dialog and returns its result. 
	 * @param info initial dialog field values.
	 * @return Info object or <code>null</code> if canceled.
	 */
	public SearchForm.Info getInfo(SearchForm.Info info)
	{
		// Null info keeps the form's current values.
		if (info != null) {
			searchForm.setInfo(info);
		}
		
		getRootPane().setDefaultButton(dialogButtons[0]);
		pack();
		setLocationRelativeTo(dialogAnchor);
		searchForm.getSearchedField().requestFocus();

		// For this modal dialog, blocks until ok() or cancel() hides it; result holds what they
		// left.
		setVisible(true);
		return result;
	}

	/**
	 * Empty text or a regex that fails to compile flags the field and keeps the dialog open with
	 * result null.
	 */
	public void ok()
	{
		result = searchForm.getInfo();

		if (result.searched.length() == 0) {
			DialogUtil.badField(searchForm.getSearchedField());
			result = null;
			return;
		}

		if (result.regularExpression) {
			if (SearchUtil.createMatcher(result.searched, result.ignoreCase, this) == null) {
				DialogUtil.badField(searchForm.getSearchedField());
				result = null;
				return;
			}
		}

		setVisible(false);
		dispose();
	}

	public void cancel()
	{
		result = null;

		setVisible(false);
		dispose();
	}

	private SearchForm searchForm;
	private SearchForm.Info result = null;
}
