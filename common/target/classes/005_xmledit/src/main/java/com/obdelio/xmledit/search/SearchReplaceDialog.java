package com.obdelio.xmledit.search;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.Tool;
import com.obdelio.xmledit.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

/**
 * Dialog around a SearchReplacePane, which the caller may supply and share. The view accessors
 * delegate to the pane.
 */
public class SearchReplaceDialog extends DialogBase implements ToolPosition
{
    public SearchReplaceDialog(Component owner, String title)
    {
	this(owner, title, false, new SearchReplacePane(true));
    }

    public SearchReplaceDialog(Component owner, String title, boolean help)
    {
	this(owner, title, help, new SearchReplacePane(true));
    }

    public SearchReplaceDialog(Component owner, String title, boolean help, 
			       SearchReplacePane searchReplacePane)
    {
	super(owner, title, true);

	this.searchReplacePane = searchReplacePane;
	// A border set by the caller is kept; only a bare pane gets the 3-pixel padding.
	if (searchReplacePane.getBorder() == null) {
	    searchReplacePane.setBorder(new EmptyBorder(3, 3, 3, 3));
	}

	int style = 43;
	if (help) {
	    // The help flag adds the 0x40 bit to the style passed to initialize.
	    style |= 0x40;
	}

	initialize(owner, style);
    }

    // -----------------------------------------------------------------------
    // com.obdelio.xmledit.guiutil.DialogBase:
    // -----------------------------------------------------------------------

    protected Component createForm()
    {
	return searchReplacePane;
    }

    public SearchReplacePane getSearchReplacePane()
    {
	return searchReplacePane;
    }

    public void setDocumentView(DocumentView dview)
    {
	searchReplacePane.setDocumentView(dview);
    }

    public DocumentView getDocumentView()
    {
	return searchReplacePane.getDocumentView();
    }

    public void open(int anchor)
    {
	// Pack first so the size is known when positioning against the anchor.
	pack();
	Tool.setRelativeLocation(this, dialogAnchor, anchor);
	searchReplacePane.getSearchedField().requestFocus();
	setVisible(true);
    }

    public void close()
    {
	// The pane cancels before the dialog is hidden and disposed.
	searchReplacePane.cancel();

	setVisible(false);
	dispose();
    }

    private SearchReplacePane searchReplacePane;
}
