package com.obdelio.javadocformat;

import com.obdelio.structformat.ParameterUsageException;
import com.obdelio.structformat.StructuredFormat;
import com.obdelio.structformat.StructuredFormatException;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.modelimpl.Document;
import com.obdelio.xmledit.modeltool.DocumentWriter;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import fr.bravitec.util.WorkInProgressObserver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 <p>
 The main entry point of this package.
 A Java source file is loaded into a document by invoking
 <samp>loadDocument()</samp> and a document is saved back to a Java
 source file by invoking <samp>saveDocument()</samp>.
 </p>

 <p>
 Parameter <samp>untabifyWidth</samp> is used when loading.
 Parameters <samp>tabifyWidth</samp>, <samp>lineSeparator</samp> and
 <samp>maxLineLength</samp> are used when saving.
 </p>

 @see #loadDocument
 @see #saveDocument
*/
public class Format implements StructuredFormat
{
    private static ResourceBundle resourceBundle = null;
    static {
	// If the bundle is missing, resourceBundle stays null and every msg() call falls back to
	// returning its id.
	try {
	    resourceBundle = ResourceBundle.getBundle(
		"com.obdelio.javadocformat.FormatRes");
	} catch (MissingResourceException e) {
	}
    }

    private static String msg(String id)
    {
	String message;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception e) {
	    message = id;
	}

	return message;
    }

    private static String msg(String id, Object arg0)
    {
	String message;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception e) {
	    message = id;
	    // A missing key returns the id unformatted, because the id is not a MessageFormat pattern.
	    // This also covers a null bundle, whose getString call throws and is caught here.
	    return message; // Do NOT pass through MessageFormat.
	}

	return MessageFormat.format(message, arg0);
    }

    private static final String[] extensions =
    { "java" };

    /**
     * Static initializers run in textual order, so the bundle block above must stay before this
     * line; otherwise the description and usage strings would be built from raw ids.
     */
    private static final String description = msg("description");

    /**
     * The defaults here (8, 8, "\\n", 78) must match the values that getParameters treats as
     * defaults and omits.
     */
    private static final String[][] parameterUsage =
    {
	{
	    "untabifyWidth",
	    msg("int"),
	    "8",
	    msg("untabifyWidth")
	},
	{
	    "tabifyWidth",
	    msg("int"),
	    "8",
	    msg("tabifyWidth")
	},
	{
	    "lineSeparator",
	    msg("string"),
	    "\\n",
	    msg("lineSeparator")
	},
	{
	    "maxLineLength",
	    msg("positiveInt"),
	    "78",
	    msg("maxLineLength")
	}
    };

    private Loader loader;
    private Formatter formatter;

    /**
     Constructs a new <samp>Format</samp> object.
    */
    public Format()
    {
	loader = new Loader();
	formatter = new Formatter();
    }

    // StructuredFormat interface

    /**
     Returns <samp>text/x-java</samp>.
    */
    public String
    getMimeType()
    {
	return "text/x-java";
    }

    /**
     Returns one element array which always contains <samp>java</samp>.

     @see #getMimeType
    */
    public String[]
    getFileNameExtensions()
    {
	// The same array instance is returned on every call.
	return extensions;
    }

    /**
     Returns a short description of this format implementation.
    */
    public String
    getDescription()
    {
	return description;
    }

    /**
     Returns a two-dimensional array where each sub-array is of the form
     <samp>{name, type, default, description}</samp>
     describing a parameter supported by this format implementation.
    */
    public String[][]
    getParameterUsage()
    {
	return parameterUsage;
    }

    /**
     Passes parameters to this format implementation.

     @see #getParameters
     @exception ParameterUsageException if any given parameter is
     either unknown or invalid.
    */
    public void
    setParameters(String[] parameters)
	throws ParameterUsageException
    {
	// Parameters come as name/value pairs. An odd trailing name with no value is silently ignored;
	// for example, a length of 5 gives a count of 4.
	for (int i = 0, count = parameters.length/2*2; i < count; i += 2) {
	    String param = parameters[i];
	    String value = parameters[i+1];

	    if ("untabifyWidth".equals(param) || "tabifyWidth".equals(param)) {
		int number = -1;

		try {
		    number = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		    throw new ParameterUsageException(
			msg("invalidParam", param));
		}

		// Only the two tab-width names reach here, so the first letter is enough to tell them
		// apart. No range check is made on these widths.
		if (param.charAt(0) == 'u') {
		    setUntabifyWidth(number);
		} else {
		    setTabifyWidth(number);
		}
	    } else if ("lineSeparator".equals(param)) {
		// Values arrive escaped, as getParameters emits them; for example "\\r\\n" becomes CR LF.
		// Only LF, CR LF and CR are accepted after unescaping.
		value = StringUtil.replaceAll(value, "\\n", "\n");
		value = StringUtil.replaceAll(value, "\\r", "\r");

		if (!"\n".equals(value) &&
		    !"\r\n".equals(value) &&
		    !"\r".equals(value)) {

		    throw new ParameterUsageException(
				msg("invalidParam", param));
		}

		setLineSeparator(value);
	    } else if ("maxLineLength".equals(param)) {
		// The -1 preset makes an unparsable value fall into the check below, so text and zero are
		// both rejected.
		int number = -1;

		try {
		    number = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}

		if (number <= 0) {
		    throw new ParameterUsageException(
			msg("invalidParam", param));
		}

		setMaxLineLength(number);
	    } else {
		// Pairs handled before an unknown or invalid one have already been applied, since each
		// setter runs as soon as its pair is parsed.
		String message = msg("unknownParam", param);
		throw new ParameterUsageException(message);
	    }
	}
    }

    /**
     Returns an even-length array where consecutive elements are of the form
     <samp>{name, value}</samp>
     describing the parameters currently configured for this format
     implementation.

     @see #setParameters
    */
    public String[]
    getParameters()
    {
	// Only settings that differ from their defaults are emitted, so the result is empty for a
	// fresh Format.
	Vector parameters = new Vector();

	if (getUntabifyWidth() != 8) {
	    parameters.addElement("untabifyWidth");
	    parameters.addElement(Integer.toString(getUntabifyWidth()));
	}

	if (getTabifyWidth() != 8) {
	    parameters.addElement("tabifyWidth");
	    parameters.addElement(Integer.toString(getTabifyWidth()));
	}

	if (!getLineSeparator().equals("\n")) {
	    // Separators are escaped again so that the output can be passed back to setParameters; for
	    // example CR LF is returned as "\\r\\n".
	    String lineSeparator =
		StringUtil.replaceAll(getLineSeparator(), "\n", "\\n");
	    lineSeparator = StringUtil.replaceAll(lineSeparator, "\r", "\\r");

	    parameters.addElement("lineSeparator");
	    parameters.addElement(lineSeparator);
	}

	if (getMaxLineLength() != 78) {
	    parameters.addElement("maxLineLength");
	    parameters.addElement(Integer.toString(getMaxLineLength()));
	}

	String[] result = new String[parameters.size()];
	parameters.copyInto(result);
	return result;
    }

    /**
     Sets the tab width used to expand tab characters to spaces when loading
     an external document.
    */
    public void
    setUntabifyWidth(int tabWidth)
    {
	loader.setUntabifyWidth(tabWidth);
    }

    /**
     Gets the tab width used to expand tab characters to spaces when loading
     an external document.
    */
    public int
    getUntabifyWidth()
    {
	return loader.getUntabifyWidth();
    }

    /**
     Sets the tab width used to replace spaces with tab characters when saving
     a document.
    */
    public void
    setTabifyWidth(int tabWidth)
    {
	formatter.setTabifyWidth(tabWidth);
    }

    /**
     Gets the tab width used to replace spaces with tab characters when saving
     a document.
    */
    public int
    getTabifyWidth()
    {
	return formatter.getTabifyWidth();
    }

    /**
     Sets the line separator used when saving a document.
    */
    public void
    setLineSeparator(String lineSeparator)
    {
	formatter.setLineSeparator(lineSeparator);
    }

    /**
     Gets the line separator used when saving a document.
    */
    public String
    getLineSeparator()
    {
	return formatter.getLineSeparator();
    }

    /**
     Sets the maximum allowed length of output lines when saving a document.
     Default is 78.
    */
    public void
    setMaxLineLength(int maxLineLength)
    {
	formatter.setMaxLineLength(maxLineLength);
    }

    /**
     Gets the maximum allowed length of output lines when saving a document.
    */
    public int
    getMaxLineLength()
    {
	return formatter.getMaxLineLength();
    }

    /**
     Sets an observer whose <samp>workInProgress()</samp> method gets
     called while a document is being loaded or saved.
    */
    public void
    setWorkInProgressObserver(WorkInProgressObserver observer)
    {
	// The observer is held by the loader only. saveDocument reads it back from the loader, so one
	// observer serves both loading and saving.
	loader.setObserver(observer);
    }

    /**
     Gets the observer whose <samp>workInProgress()</samp> method gets
     called while a document is being loaded or saved.
    */
    public WorkInProgressObserver
    getWorkInProgressObserver()
    {
	return loader.getObserver();
    }

    /**
     Loads a Java source file into <samp>document</samp>.

     <p>
     This method simply invokes

     <pre>
     loadDocument(in, url, null, document);
     </pre>
     where <samp>in</samp> wraps <samp>fileName</samp> and
     <samp>url</samp> is the URL of <samp>fileName</samp>.
     </p>

     @see #loadDocument(InputStream,URL,String,DocumentModel)
     @exception StructuredFormatException on error.
    */
    public void
    loadDocument(String fileName, DocumentModel document)
	throws IOException, StructuredFormatException
    {
	// The URL is computed before the file is opened, so a failure here leaves no stream to close.
	URL url = FileUtil.fileToURL(fileName);

	InputStream in = new FileInputStream(fileName);

	try {
	    loadDocument(in, url, null, document);
	} finally {
	    // Only the byte stream is closed; the reader built on it in the other overload is not
	    // closed separately.
	    in.close();
	}
    }

    /**
     Loads a Java source file into <samp>document</samp>.

     <p>
     If <samp>javaEncoding</samp> is <samp>null</samp> uses the default
     Java encoding.
     </p>

     @exception StructuredFormatException on error.
    */
    public void
    loadDocument(InputStream in, URL url, String javaEncoding,
	DocumentModel document)
	throws IOException, StructuredFormatException
    {
	InputStreamReader reader;

	if (javaEncoding == null) {
	    // Use default Java encoding.
	    reader = new InputStreamReader(in);
	} else {
	    reader = new InputStreamReader(in, javaEncoding);
	}

	loader.loadDocument(reader, url, document);
    }

    /**
     Saves <samp>document</samp> into a Java source file.

     <p>
     This method simply invokes

     <pre>
     saveDocument(document, out, url, null);
     </pre>
     where <samp>out</samp> wraps <samp>fileName</samp> and
     <samp>url</samp> is the URL of <samp>fileName</samp>.
     </p>

     @see #saveDocument(DocumentModel,OutputStream,URL,String)
     @exception StructuredFormatException on error.
    */
    public void
    saveDocument(DocumentModel document, String fileName)
	throws IOException, StructuredFormatException
    {
	URL url = FileUtil.fileToURL(fileName);
	OutputStream out = new FileOutputStream(fileName);

	try {
	    saveDocument(document, out, url, null);
	} finally {
	    out.close();
	}
    }

    /**
     Saves <samp>document</samp> into a Java source file.

     <p>
     If <samp>javaEncoding</samp> is <samp>null</samp> uses the default
     Java encoding.
     </p>

     @see #loadDocument
     @see #saveDocument(DocumentModel,String)
     @exception StructuredFormatException on error.
    */
    public void
    saveDocument(DocumentModel document, OutputStream out, URL url,
	String javaEncoding)
	throws IOException, StructuredFormatException
    {
	OutputStreamWriter writer = new OutputStreamWriter(out);

	if (javaEncoding == null) {
	    // Use default Java encoding.
	    writer = new OutputStreamWriter(out);
	} else {
	    writer = new OutputStreamWriter(out, javaEncoding);
	}

	// The observer is told when work starts and, through the finally block, when it stops, even if
	// writing fails.
	WorkInProgressObserver observer = loader.getObserver();

	if (observer != null) {
	    observer.workInProgress(this, true);
	}

	try {
	    formatter.writeDocument(document, writer, url);
	} finally {
	    if (observer != null) {
		observer.workInProgress(this, false);
	    }
	}
    }

    public static void main(String args[])
	throws Exception
    {
	// Exit status 1 is used for bad usage and 2 for a load error.
	if (args.length != 2) {
	    System.err.println("usage: java com.obdelio.javadocformat.Format java_src_file java_or_xml_dst_file");
	    System.exit(1);
	}

	// Load document.

	Format format = new Format();
	Document document = new Document();

	try {
	    format.loadDocument(args[0], document);
	} catch (StructuredFormatException e) {
	    // Load errors carry a location, a line and a column, and they are printed together on one
	    // line.
	    System.err.println(e.getLocation() + " line " +
			e.getLineNumber() + ", col. " +
			e.getColumnNumber() + ": " + e.getMessage());
	    System.exit(2);
	}

	// Save document.

	String dstFileName = args[1];

	// Only the exact ".xml" and ".XML" suffixes select XML output. Any other name, including a
	// mixed case such as ".Xml", is saved as Java source.
	if (dstFileName.endsWith(".xml") ||
	    dstFileName.endsWith(".XML")) {

	    // Write the document as XML.
	    DocumentWriter.writeDocument(document, dstFileName, false, -1, -1);
	} else {
	    // Write the document as a Java source file.
	    format.saveDocument(document, dstFileName);
	}
    }
}
