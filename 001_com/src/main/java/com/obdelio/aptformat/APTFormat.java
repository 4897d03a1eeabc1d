/*
 * Adapts APT text files to the StructuredFormat interface. Loading opens a file or stream, wraps
 * it in a reader using the given encoding or the platform default, and hands it to an APTLoader
 * that builds the DocumentModel. Saving goes the other way through an APTWriter. A ParseException
 * becomes a StructuredFormatException carrying the URL and line number. The observer lives only in
 * the loader, and saving reads it from there. main converts one file to XML or back to APT, chosen
 * by the destination suffix.
 */
package com.obdelio.aptformat;

import com.obdelio.structformat.ParameterUsageException;
import com.obdelio.structformat.StructuredFormat;
import com.obdelio.structformat.StructuredFormatException;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.modelimpl.Document;
import com.obdelio.xmledit.modeltool.DocumentWriter;

import fr.bravitec.apt.parse.ParseException;
import com.obdelio.xmledit.util.FileUtil;
import fr.bravitec.util.WorkInProgressObserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class APTFormat implements StructuredFormat
{
    /**
     * Stays null when the bundle is missing; msg then falls back to returning ids.
     */
    private static ResourceBundle resourceBundle = null;

    /**
     * Any lookup failure returns the id itself. That covers a NullPointerException from a null
     * bundle as well as a missing key, so a missing bundle makes the description the plain text
     * "description".
     */
    private static String msg(String id)
    {
        String message = null;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception e) {
            return id;
	}
	
	return message;
    }

    static {
	// A missing bundle is ignored here so that class initialization still succeeds.
	try {
	    resourceBundle = ResourceBundle.getBundle(
	        "com.obdelio.aptformat.APTFormatRes");
	} catch (MissingResourceException dropped) {
	}
    }

    /**
     * One loader serves every load of this instance, so its cached doc type and style sheet, and
     * the observer it stores, are shared across calls.
     */
    private APTLoader aptLoader = new APTLoader();
    private APTWriter aptWriter = new APTWriter();

    /**
     ** Returns "text/x-apt".
     **
     **/
    public String getMimeType() { return "text/x-apt"; }

    /**
     * Returned as is by getFileNameExtensions, so callers get this shared array rather than a
     * copy.
     */
    private static final String[] extensions =
    {
	 "apt", "txt",
    };

    public String[] getFileNameExtensions()
    {
	return extensions;
    }
    
    /**
     * Static initializers run in textual order, so this lookup happens after the static block
     * above has tried to load the bundle; moved above that block it would always yield
     * "description".
     */
    private static final String description = msg("description");
    
    /**
     ** Returns the description found in the resource bundle.
     **
     **/
    public String getDescription()
    {
	return description;
    }

    /**
     ** Returns null.
     **
     **/
    public String[][] getParameterUsage()
    {
        return null;
    }

    /**
     ** Always throws a ParameterUsageException with a not supported message.
     **
     **/
    public void setParameters(String[] parameters)
        throws ParameterUsageException
    {
        throw new ParameterUsageException("parameters not supported");
    }

    /**
     ** Returns null.
     **
     **/
    public String[] getParameters()
    {
	return null;
    }

    public void setWorkInProgressObserver(WorkInProgressObserver observer)
    {
	aptLoader.setObserver(observer);
    }

    public WorkInProgressObserver getWorkInProgressObserver()
    {
	return aptLoader.getObserver();
    }

    /*************************************************************************
     ** Loading.
     *************************************************************************/

    public void loadDocument(String fileName, DocumentModel document)
        throws IOException, StructuredFormatException
    {
	// The finally below closes the stream even when parsing throws.
	URL url = FileUtil.fileToURL(fileName);
	InputStream in = new FileInputStream(fileName);

	try {
	    loadDocument(in, url, null, document);
	} finally {
	    in.close();
	}
    }

    public void loadDocument(
	InputStream in, URL url, String javaEncoding, DocumentModel document)
        throws IOException, StructuredFormatException
    {
	InputStreamReader reader;
	
	// A null encoding means the platform default charset; an unknown encoding name makes the
	// InputStreamReader constructor throw.
	if (javaEncoding == null) {
	    reader = new InputStreamReader(in);
	} else {
	    reader = new InputStreamReader(in, javaEncoding);
	}

	try {
	    aptLoader.loadDocument(new BufferedReader(reader), url, document);
	} catch (ParseException pe) {
	    // The parser reports only a line, so the column is always given as 1.
	    throw new StructuredFormatException(url.toExternalForm(),
						pe.getLineNumber(),
						1 /*column*/,
						pe.getMessage());
	}
    }

    /*************************************************************************
     ** Saving.
     *************************************************************************/

    public void saveDocument(DocumentModel document,
			     String fileName)
        throws IOException, StructuredFormatException
    {
	URL url = FileUtil.fileToURL(fileName);
	OutputStream out = new FileOutputStream(fileName);

	try {
	    saveDocument(document, out, url, null /*javaEncoding*/);
	} finally {
	    out.close();
	}
    }

    public void saveDocument(DocumentModel document,
			     OutputStream out,
			     URL url, String javaEncoding)
        throws IOException, StructuredFormatException
    {
	OutputStreamWriter writer = new OutputStreamWriter(out); // dummy

	if (javaEncoding == null) {
	    writer = new OutputStreamWriter(out);
	} else {
	    writer = new OutputStreamWriter(out, javaEncoding);
	}

	// The observer is taken from the loader. It is told work starts, and in the finally that it
	// ends, even if writing throws. Its return value is ignored here, so a save cannot be canceled
	// through it.
	WorkInProgressObserver observer = aptLoader.getObserver();

	if (observer != null) {
	    observer.workInProgress(this, true);
	}

	try {
	    aptWriter.writeDocument(document, new BufferedWriter(writer), url);
	} finally {
	    if (observer != null) {
		observer.workInProgress(this, false);
	    }
	}
    }

    /*************************************************************************
     ** Program.
     *************************************************************************/

    public static void main(String[] args)
        throws Exception
    {
	// Needs exactly a source and a destination path; otherwise it prints usage and exits with
	// status 1.
	if (args.length != 2) {
	    System.err.println(
		"usage: java com.obdelio.aptformat.APTFormat apt_src_file apt_or_xml_dst_file");
	    System.exit(1);
	}

	APTFormat format = new APTFormat();

	Document document = new Document();
	format.loadDocument(args[0], document);
	
        String dstFileName = args[1];

	// Only the exact suffixes ".xml" and ".XML" select XML output through DocumentWriter. A name
	// such as "out.Xml" or "out.apt" is written back as APT.
	if (dstFileName.endsWith(".xml") ||
	    dstFileName.endsWith(".XML")) {
	    DocumentWriter.writeDocument(document, dstFileName,
					 false, -1, -1);
	} else {
	    format.saveDocument(document, dstFileName);
	}
    }
}
