package com.obdelio.xmledit.dialog;

import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.edit.InclusionError;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an XML document.
 */
public final class LoadDocument
{
    /**
     * Like loadDocument(url, loader, context) with a new Loader whose added
     * properties are set to 8. Catches exceptions (but not errors) and
     * displays them as a dialog.
     *
     * @param url the URL of the document to load
     * @param context a Component which is used for determining on which screen
     * to display the dialog, or null
     * @return the loaded Document, or null if it could not be loaded
     */
    public static Document loadDocument(URL url, Component context)
    {
	Loader loader = new Loader();
	loader.setAddedProperties(8);

	return loadDocument(url, loader, context);
    }

    /**
     * Like loader.load(url) except that it catches exceptions (but not
     * errors) and displays them as a dialog. Document type errors and
     * warnings as well as inclusion errors are also displayed as a dialog.
     *
     * @param url the URL of the document to load
     * @param loader a pre-initialized loader
     * @param context a Component which is used for determining on which screen
     * to display the dialog, or null
     * @return the loaded Document, or null if it could not be loaded
     */
    public static Document loadDocument(URL url,
	Loader loader, Component context)
    {
	Document doc = null;
	String reason = null;

	try {
	    doc = loadDocument(url, loader);
	}
	catch ( NotWellFormedException e ) {
	    // Parse errors get the entity, line and column in the message instead of a generic reason.
	    reason = Msg.msg("LD.parseError",
                             e.getEntityLocation(),
                             new Integer(e.getLineNumber()),
                             new Integer(e.getColumnNumber()),
                             e.getMessageWithoutLocation());
	}
	catch ( IOException e ) {
	    reason = MiscUtil.reason(e);
	}
	catch ( Exception e ) { // RuntimeException, NullPointerException
	    reason = MiscUtil.detailedReason(e);
	}

	// Any exception ends here: one error dialog and a null result. No document type or inclusion
	// dialogs are shown.
	if ( reason != null ) {
	    String message = Msg.msg("LD.cannotOpen", URLUtil.toLabel(url), reason);
	    Alert.showError(context, message);

	    return null;
	}

	// Display any document type error.
	{
	    DocumentTypeError[] errors = loader.getDocumentTypeErrors();
	    DocumentTypeError[] warnings = loader.getDocumentTypeWarnings();

	    // Document type errors and warnings do not stop loading. The dialog is an error dialog if
	    // any error exists, else a warning, and doc is still returned.
	    if ( errors.length > 0 || warnings.length > 0 ) {
		String title = docTypeErrorTitle(errors, warnings);
		String message = docTypeErrorMessage(errors, warnings);

		if ( errors.length == 0 )
		    Alert.showWarning(context, title, message, true, 10, 60);
		else
		    Alert.showError(context, title, message, true, 10, 60);
	    }
	}

	// Display any inclusion error.
	{
	    InclusionError[] errors = loader.getInclusionErrors();

	    // Inclusion problems are always reported as warnings, never as errors.
	    if ( errors.length > 0 ) {
		Alert.showWarning(context,
		    Msg.msg("LD.hasInclusionErrors", new Integer(errors.length)),
		    inclusionErrorMessage(errors), true, 10, 60);
	    }
	}

	return doc;
    }

    /**
     * Loads the document at the given URL with the given loader. Does not
     * catch any exception.
     */
    public static Document loadDocument(URL url, Loader loader)
	throws IOException
    {
        InputStream in = URLUtil.openStream(url, false);
        // The stream is closed whether or not loading throws.
        try {
            OpenEntity entity = new OpenEntity(in, url.toExternalForm(), url);
            return loader.load(entity);
        }
        finally {
            in.close();
        }
    }

    private static String docTypeErrorTitle(DocumentTypeError[] errors,
	DocumentTypeError[] warnings)
    {
	String title;

	if ( errors.length > 0 ) {
	    if ( warnings.length > 0 ) {
		title = Msg.msg("LD.docTypeHasErrorsAndWarnings",
		    new Integer(errors.length), new Integer(warnings.length));
	    }
	    else
		title = Msg.msg("LD.docTypeHasErrors", new Integer(errors.length));
	}
	else
	    title = Msg.msg("LD.docTypeHasWarnings", new Integer(warnings.length));

	return title;
    }

    private static String docTypeErrorMessage(DocumentTypeError[] errors,
        DocumentTypeError[] warnings)
    {
	// Errors are listed before warnings.
	StringBuffer buf = new StringBuffer();

	for ( int i = 0; i < errors.length; ++i ) {
	    DocumentTypeError error = errors[i];
	    appendDocTypeError(buf, error, false);
	    buf.append('\n');
	}

	for ( int i = 0; i < warnings.length; ++i ) {
	    DocumentTypeError warning = warnings[i];
	    appendDocTypeError(buf, warning, true);
	    buf.append('\n');
	}

	return buf.toString();
    }

    private static void appendDocTypeError(StringBuffer buf,
        DocumentTypeError error, boolean warning)
    {
        URL location = error.getErrorLocation();
        int line = error.getErrorLineNumber();
        int column = error.getErrorColumnNumber();

        // Produces "location:E:line:column: message". A missing location, or a negative line or
        // column, leaves its field empty, e.g. ":W:12:: message".
        if ( location != null )
            buf.append(location);
        buf.append(':');
        buf.append(warning ? 'W' : 'E');
        buf.append(':');
        if ( line >= 0 )
            buf.append(line);
        buf.append(':');
        if ( column >= 0 )
            buf.append(column);
        buf.append(": ");
        buf.append(error.getErrorMessage());
        // Combined with the newline the caller appends, this leaves a blank line between entries.
        buf.append('\n');
    }

    private static String inclusionErrorMessage(InclusionError[] errors)
    {
	StringBuffer buf = new StringBuffer();

        for ( int i = 0; i < errors.length; ++i ) {
	    InclusionError err = errors[i];

            buf.append(err.getNode().toString());
            buf.append(":\n");
            buf.append(err.getMessage());
            buf.append("\n\n");
	}

	return buf.toString();
    }
}
