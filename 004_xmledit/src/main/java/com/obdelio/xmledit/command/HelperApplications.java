package com.obdelio.xmledit.command;

import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.FilterByExtension;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.MultiLineJLabel;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.util.VersionNumber;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
* A collection of static methods to deal with external files.
* <p>
* This class can
* <ul compact>
* <li>Maintain a list of <em>helper applications</em> (ie. applications
* which can be invoked on a MIME type or a file name extension.
* <li>Maintain a <em>default viewer</em> capable at viewing most
* external files.
* <li>Maintain a <em>default text editor</em> capable at editing text
* files.
* <li>Invoke a helper application on an external file.
* <li>Invoke the default viewer or the default text editor on an external
* file.
* <li>When no helper application can be found on a MIME type or a file
* name extension, invoke a dialog which can suggest the default viewer
* (or the default text editor) and asks the user to either specify such
* a helper application, or use the suggested default viewer or the
* default text editor.
* </ul>
*/
public final class HelperApplications
{
	/** Omit or use the default viewer. */
	public static final int OPTION_CONSIDER_DEFAULT_VIEWER = 1 << 0;
	/** Suggest the default viewer. */
	public static final int OPTION_SUGGEST_DEFAULT_VIEWER = 1 << 1;
	/** Recommend the default viewer. */
	public static final int OPTION_RECOMMEND_DEFAULT_VIEWER = 1 << 2;
	/** Suggest the default text editor. */
	public static final int OPTION_SUGGEST_TEXT_EDITOR = 1 << 3;
	/** Recommend the default text editor. */
	public static final int OPTION_RECOMMEND_TEXT_EDITOR = 1 << 4;

	/**
	* Checks if a command template is valid.
	*
	* @param command the command template
	* @return true if <code>command</code> is a valid command template,
	* false otherwise
	*/
	public static boolean checkCommand(String command)
	{
		if (command == null)
			return false; ////////////////////////////////////////////////

		command = command.trim();

		if (command.length() == 0)
			return false; ////////////////////////////////////////////////

		int i = command.indexOf("%F");
		int j = command.indexOf("%U");
		return (i >= 0 || j >= 0) && (i < 0 || j < 0);
	}

	private static String defaultViewerOnUnix = null;

	/**
	* Returns the default viewer for the current platform.
	*
	* @return a command template
	*/
	public static String defaultViewer()
	{
		String command;

		switch (PlatformUtil.PLATFORM)
		{
		case 2: // Mac OS
			command = "open \"%U\"";
			break;

		case 1: // Windows
			command = "start \"\" \"%U\"";
			break;

		default: // Unix
			if (defaultViewerOnUnix == null)
				defaultViewerOnUnix = findBrowserOnUnix();

			command = defaultViewerOnUnix;
			break;
		}

		return command;
	}

	private static String findBrowserOnUnix()
	{
		final String[] pairs =
		{
			"firefox",
				"firefox \"%U\"",

			"konqueror",
				"konqueror \"%U\"",

			"opera",
				"opera -newpage \"%U\"",
		};

		for (int i = 0; i < pairs.length; i += 2)
		{
			String program = pairs[i];
			String command = pairs[i + 1];

			if (findInPath(program) != null)
				return command;
		}

		// None of the above found in PATH: fall back to mozilla.

		return "(mozilla -remote \"openURL(%U)\" 1> /dev/null 2>&1)" +
			" || (mozilla \"%U\" &)";
	}

	private static File findInPath(String program)
	{
		String path = PlatformUtil.getEnv("PATH");
		if (path == null)
			return null; ////////////////////////////////////////////////

		String[] pathElements;
		pathElements = StringUtil.split(path, File.pathSeparatorChar);

		for (int i = 0; i < pathElements.length; ++i)
		{
			String pathElement = pathElements[i].trim();
			if (pathElement.length() == 0)
				continue;

			if (!pathElement.endsWith(File.separator))
				pathElement = pathElement + File.separator;

			File file = new File(pathElement + program);
			if (file.isFile())
				return file; //////////////////////////////////////////////

			// Perhaps under Windows without extension.

			if (PlatformUtil.IS_WINDOWS && program.lastIndexOf('.') < 0)
			{
				String[] extensions = { ".COM", ".EXE", ".BAT", ".CMD", };

				String pathExt = PlatformUtil.getEnv("PATHEXT");
				if (pathExt != null)
					extensions = StringUtil.split(pathExt, File.pathSeparatorChar);

				for (int j = 0; j < extensions.length; ++j)
				{
					String extension = extensions[j].trim();
					if (!extension.startsWith("."))
						continue;

					file = new File(pathElement + program + extension);
					if (file.isFile())
						return file; //////////////////////////////////////
				}
			}
		}

		return null;
	}

	/**
	* Returns, for the current application and platform, the default text
	* editor.
	*
	* @return a command template
	*/
	public static String defaultTextEditor()
	{
		String command;

		switch (PlatformUtil.PLATFORM)
		{
		case 2: // Mac OS
			{
				VersionNumber version = VersionNumber.getOSVersionNumber();

				if (version != null && version.compareTo(new VersionNumber(10,5,0)) >= 0)
				{
					command = "open -W -n -t \"%F\"";
				}
				else
				{
					command = "open -t \"%F\"";
				}
			}
			break;

		case 1: // Windows
			command = "notepad \"%F\"";
			break;

		default: // Unix
			command = "xterm -e vi \"%F\"";
			break;
		}

		return command;
	}

	/**
	* Adds the specified entry in a list of helper applications.
	*
	* @param entry an Entry
	*/
	public static void add(Entry entry)
	{
		add(entries.length, entry);
	}

	/**
	* Adds the specified entry in a list of helper applications at the
	* specified position.
	*
	* @param index position where the entry will be inserted
	* @param entry an Entry
	* @exception ArrayIndexOutOfBoundsException if <code>index</code> is
	* out of range
	*/
	public static void add(int index, Entry entry)
	{
		entries = (Entry[])MiscUtil.insert(entries, index, entry);
	}

	/**
	* Removes an entry from the list of helper applications.
	*
	* @param i position where the entry will be removed
	* @return the removed Entry
	* @exception ArrayIndexOutOfBoundsException if <code>i</code> is
	* out of range
	*/
	public static Entry remove(int i)
	{
		Entry entry = entries[i];
		entries = (Entry[])MiscUtil.remove(entries, i);
		return entry;
	}

	/**
	* Returns an entry of the list of helper applications.
	*
	* @param i position of the entry 
	* @return the Entry
	* @exception ArrayIndexOutOfBoundsException if <code>i</code> is
	* out of range
	*/
	public static Entry get(int i)
	{
		return entries[i];
	}

	/**
	* Returns the number of entries in the list of helper applications.
	*
	* @return the number of entries in the list of helper applications
	*/
	public static int size()
	{
		return entries.length;
	}

	/**
	* Returns all entries of the list of helper applications.
	*
	* @return an array of entries (<em>not</em> a clone !)
	*/
	public static Entry[] getAll()
	{
		return entries;
	}

	/**
	* Finds a command template for a MIME type.
	*
	* @param mimeType a MIME type
	* @return the command template matching <code>mimeType</code>,
	* or null if none can be found
	*/
	public static String findByMimeType(String mimeType)
	{
		return findByMimeType(mimeType, false);
	}

	/**
	* Finds a command template for a MIME type.
	*
	* @param mimeType a MIME type
	* @param useDefault true to use, if needed, the default helper
	* application (<code>mimeType</code> is checked against
	* {@link #DEFAULT_VIEWER_MIME_TYPES}), false otherwise
	* @return the command template matching <code>mimeType</code>,
	* or null if none can be found
	*/
	public static String findByMimeType(String mimeType, boolean useDefault)
	{
		mimeType = mimeType.trim().toLowerCase();
		boolean wildcard = false; // Optimization

		for (int i = 0; i < entries.length; ++i)
		{
			String[] testedMimeTypes = entries[i].fileType.mimeTypes;
			if (testedMimeTypes == null)
				continue;

			for (int j = 0; j < testedMimeTypes.length; ++j)
			{
				String mt = testedMimeTypes[j];

				if (mt.endsWith("*"))
					wildcard = true;
				else if (mt.equals(mimeType))
					return entries[i].command;
			}
		}

		if (wildcard)
		{
			for (int i = 0; i < entries.length; ++i)
			{
				String[] testedMimeTypes = entries[i].fileType.mimeTypes;
				if (testedMimeTypes == null)
					continue;

				for (int j = 0; j < testedMimeTypes.length; ++j)
				{
					String mt = testedMimeTypes[j];

					if (mt.endsWith("*") &&
						mimeType.startsWith(mt.substring(0, mt.length() - 1)))
						return entries[i].command; /////////////////////////
				}
			}
		}

		// Perhaps some default handling.

		if (useDefault)
		{
			if (StringUtil.contains(DEFAULT_VIEWER_MIME_TYPES, mimeType))
				return defaultViewer; /////////////////////////////////////
		}

		return null;
	}

	/**
	* Finds a command template for a URI corresponding to an external
	* file.
	*
	* @param uri a URI
	* @return the command template matching the extension of <code>uri</code>,
	* or null if none can be found
	*/
	public static String findByURIExtension(String uri)
	{
		return findByURIExtension(uri, false);
	}

	/**
	* Finds a command template for a URI corresponding to an external
	* file.
	*
	* @param uri a URI
	* @param useDefault true to use, if needed, the default helper
	* application (<code>uri</code>'s file name extension is checked
	* against {@link #DEFAULT_VIEWER_EXTENSIONS} and {@link
	* #DEFAULT_VIEWER_URI_PREFIXES}), false otherwise
	* @return the command template matching the extension of <code>uri</code>
	* (or if <code>uri</code> doesn't have an extension but is a remote
	* http or https URI), or null if none can be found
	*/
	public static String findByURIExtension(String uri, boolean useDefault)
	{
		String extension = URLPathUtil.extension(uri);

		if (extension.length() == 0)
		{
			if (useDefault)
			{
				// HTTP URIs often don't have a file name extension.

				for (int i = 0; i < DEFAULT_VIEWER_URI_PREFIXES.length; ++i)
				{
					if (uri.startsWith(DEFAULT_VIEWER_URI_PREFIXES[i]))
						return defaultViewer; //////////////////////////////
				}
				
				return null; //////////////////////////////////////////////
			}
			
			return null; //////////////////////////////////////////////////
		}

		return findByExtension(URIUtil.unescape(extension), useDefault);
	}

	/**
	* Finds a command template for an extension (e.g. ".jpg").
	*
	* @param extension a file name extension such as "jpg", "html", etc
	* @return the command template matching <code>extension</code>,
	* or null if none can be found
	*/
	public static String findByExtension(String extension)
	{
		return findByExtension(extension, false);
	}

	/**
	* Finds a command template for an extension (e.g. ".jpg").
	*
	* @param extension a file name extension such as "jpg", "html", etc
	* @param useDefault true to use, if needed, the default helper
	* application (<code>extension</code> is checked against
	* {@link #DEFAULT_VIEWER_EXTENSIONS}), false otherwise
	* @return the command template matching <code>extension</code>,
	* or null if none can be found
	*/
	public static String findByExtension(String extension, boolean useDefault)
	{
		extension = extension.trim().toLowerCase();
		if (extension.startsWith("."))
			extension = extension.substring(1);

		for (int i = 0; i < entries.length; ++i)
		{
			String[] testedExtensions = entries[i].fileType.extensions;
			if (testedExtensions == null)
				continue;

			for (int j = 0; j < testedExtensions.length; ++j)
			{
				if (testedExtensions[j].equals(extension))
					return entries[i].command; ////////////////////////////
			}
		}

		// Perhaps some default handling.

		if (useDefault)
		{
			if (StringUtil.contains(DEFAULT_VIEWER_EXTENSIONS, extension))
				return defaultViewer; /////////////////////////////////////
		}

		return null;
	}

	/**
	* Finds a command template for a file starting with the sequence of
	* bytes described by a magic string.
	*
	* @param bytes a sequence of bytes at the beginning of a binary file
	* @return the command template matching <code>bytes</code>,
	* or null if none can be found
	*/
	public static String findByMagicString(byte[] bytes)
	{
		for (int i = 0; i < entries.length; ++i)
		{
			byte[][] testedMagicStrings = entries[i].fileType.magicStrings;
			if (testedMagicStrings == null)
				continue;

			for (int j = 0; j < testedMagicStrings.length; ++j)
			{
				byte[] testedMagicString = testedMagicStrings[j];

				boolean match = (bytes.length >= testedMagicString.length);

				for (int k = 0, len = Math.min(testedMagicString.length, bytes.length);
					k < len; ++k)
				{
					if (testedMagicString[k] != bytes[k])
					{
						match = false;
						break; ///////////////////////////////////////////
					}
				}

				if (match)
					return entries[i].command; ////////////////////////////
			}
		}

		return null;
	}

	/**
	* Finds a command template for a file that contains a root element
	* matching the specified expanded name.
	*
	* @param name an expanded name
	* @return the command template matching <code>name</code>,
	* or null if none can be found
	*/
	public static String findByXMLName(Name name)
	{
		String testedUri;
		String testedLocalPart;

		String uri = name.getNamespace().getURI();
		String localPart = name.getLocalPart();

		for (int i = 0; i < entries.length; ++i)
		{
			String[][] testedXMLNamePatterns = entries[i].fileType.xmlNamePatterns;
			if (testedXMLNamePatterns == null)
				continue;

			for (int j = 0; j < testedXMLNamePatterns.length; ++j)
			{
				String[] testedXMLNamePattern = testedXMLNamePatterns[j];

				testedUri = testedXMLNamePattern[0];
				testedLocalPart = testedXMLNamePattern[1];

				// For local part.
				if (localPart.equals(testedLocalPart) ||
					"*".equals(testedLocalPart))
				{
					// For namespace URI.
					if (uri.equals(testedUri) || "*".equals(testedUri))
						return entries[i].command; //////////////////////////
				}
			}
		}

		return null;
	}

	/**
	* Returns true if a command template contains a
	* <code>helper(<i>extension</i>)</code> or
	* <code>helper(<i>mimeType</i>)</code> directive.
	*
	* @param command a command template
	* @return true if <code>command</code> contains at least one
	* directive <code>helper(<i>extension</i>)</code> or
	* <code>helper(<i>mimeType</i>)</code>, false otherwise
	*/
	public static boolean canExpandCommand(String command)
	{
		int i = command.indexOf("helper(");
		if (i < 0)
			return false; ////////////////////////////////////////////////

		i = command.indexOf(')', i + 7);
		return (i > 0);
	}

	/**
	* Expands a single <code>helper(<i>helper</i>) <i>file</i></code>
	* directive and appends the result to <code>buffer</code>.
	* <p>
	* <code>helper</code> may be "defaultViewer", a MIME type, a file name
	* extension or the empty string, in which case the extension of
	* <code>file</code> is used.
	*
	* @param helper the argument of the helper directive
	* @param file the file path or URI following the directive
	* @param buffer the buffer receiving the expanded command
	* @exception ExpandCommandException if no helper application can be
	* found
	*/
	public static void expandCommand(String helper, String file, StringBuffer buffer)
		throws ExpandCommandException
	{
		if (helper.length() == 0)
		{
			// helper has not been specified, but perhaps we can guess it.

			int i = file.lastIndexOf('.');

			if (i > 0 && i < file.length() - 1)
			{
				helper = "." + file.substring(i + 1);
			}
		}

		if (helper.length() == 0)
		{
			throw new ExpandCommandException(
				Msg.msg("HA.dontFindHelperForPath", file) + "\n\n" +
				Msg.msg("HA.registerHelperApplication")
				);
		}
		else
		{
			String command;

			if ("defaultViewer".equals(helper))
			{
				command = defaultViewer;
			}
			else if (!helper.startsWith(".") && helper.indexOf('/') >= 0)
			{
				command = findByMimeType(helper, false);

				if (command == null)
				{
					throw new ExpandCommandException(
						Msg.msg("HA.dontFindHelperForMimeType", helper) + "\n\n" +
						Msg.msg("HA.registerHelperApplication")
						);
				}
			}
			else
			{
				command = findByExtension(helper, false);

				if (command == null)
				{
					throw new ExpandCommandException(
						Msg.msg("HA.dontFindHelperForExtension", helper) + "\n\n" +
						Msg.msg("HA.registerHelperApplication")
						);
				}
			}

			String s;

			if (command.indexOf("%U") < 0)
			{
				s = StringUtil.replaceAll(command, "%F", file);
			}
			else
			{
				s = StringUtil.replaceAll(command, "%U", file);
			}

			buffer.append(s);
		}
	}

	/**
	* Expands all occurrences of <code>helper(<i>extension</i>)
	* <i>filePath</i></code> and <code>helper(<i>mimeType</i>)
	* <i>filePath</i></code> in a command template.
	*
	* @param command a command template
	* @return an expanded command template
	* @exception ExpandCommandException if a command cannot be expanded
	*/
	public static String expandCommand(String command)
		throws ExpandCommandException
	{
		StringBuffer buffer = new StringBuffer();

		int length = command.length();
		int p = 0;
		int q;
		int e;
		int e2;
		int k;

		while (p < length)
		{
			e = command.indexOf("helper(", p);
			e2 = -1;
			if (e >= 0)
				e2 = command.indexOf(')', e + 7);

			if (e < 0 || e2 < 0)
			{
				buffer.append(command.substring(p));
				break; //////////////////////////////////////////////////
			}

			String e3 = command.substring(e + 7, e2);

			k = e2 + 1;
			while (k < length && Character.isWhitespace(command.charAt(k)))
			{
				++k;
			}

			if (k == length)
			{
				buffer.append(command.substring(p));
				break; //////////////////////////////////////////////////
			}

			q = k + 1;

			String file;

			// Single or double quoted.

			switch (command.charAt(k))
			{
			case '\'':
			case '"':
				char quote = command.charAt(k);

				while (q < length && command.charAt(q) != quote)
				{
					++q;
				}

				if (q == length)
				{
					buffer.append(command.substring(p));
					return buffer.toString(); ///////////////////////////
				}

				file = command.substring(k + 1, q);
				++q;
				break;

			default:
				// Unquoted: consume characters until next whitespace.

				while (q < length && !Character.isWhitespace(command.charAt(q)))
				{
					++q;
				}

				file = command.substring(k, q);
				break;
			}

			buffer.append(command.substring(p, e));
			expandCommand(e3, file, buffer);

			p = q;
		}

		return buffer.toString(); //////////////////////////////////////////
	}

	public static final class ExpandCommandException extends Exception
	{
		public ExpandCommandException(String msg)
		{
			super(msg);
		}
	}

	/**
	* Specifies the default viewer.
	*
	* @param command a command template
	* @exception IllegalArgumentException if <code>command</code> is not a
	* valid command template
	*/
	public static void setDefaultViewer(String command)
		throws IllegalArgumentException
	{
		if (!checkCommand(command))
			throw new IllegalArgumentException("'" + command + "', invalid command template");
		defaultViewer = command;
	}

	/**
	* Returns the default viewer.
	*
	* @return a command template
	*/
	public static String getDefaultViewer()
	{
		return defaultViewer;
	}

	private static final String[] DEFAULT_VIEWER_MIME_TYPES =
	{
		"text/html",
		"text/plain",
			"image/gif",
			"image/jpeg",
			"image/png"
	};

	private static final String[] DEFAULT_VIEWER_EXTENSIONS =
	{
		"html",
			"htm",
			"shtml",
			"php",
			"jsp",
			"aspx",
			"asp",
		"txt",
			"gif",
			"jpg",
			"jpeg",
			"png"
	};

	private static final String[] DEFAULT_VIEWER_URI_PREFIXES =
	{
		"http://",
		"https://"
	};

	// Command template of the default viewer.
	private static String defaultViewer = defaultViewer();

	private static Entry[] entries =
	{
		new Entry(new FileType("text/plain", "txt"), defaultTextEditor())
	};

	/**
	* Loads the list of helper applications and the default viewer from
	* preferences.
	*
	* <pre>
	* key                                type
	* -------------------------------------------
	* helperApplications.entries         String[] 
	* helperApplications.defaultViewer   String 
	* </pre>
	*/
	public static void loadFromPreferences(Preferences prefs)
	{
		String[] encodedEntries = prefs.getStrings("helperApplications.entries", null);

		if (encodedEntries != null && encodedEntries.length > 0)
		{
			Entry[] newEntries = new Entry[encodedEntries.length];
			int n = 0;

			for (int i = 0; i < encodedEntries.length; ++i)
			{
				Entry entry = Entry.fromString(encodedEntries[i]);
				if (entry != null)
					newEntries[n++] = entry;
			}

			if (n > 0)
				entries = (Entry[])MiscUtil.trimToSize(newEntries, n);
		}

		String command = prefs.getString("helperApplications.defaultViewer", null);
		if (checkCommand(command))
			defaultViewer = command;
	}

	/**
	* Saves the list of helper applications and the default viewer in
	* preferences.
	*
	* @see #loadFromPreferences(Preferences)
	*/
	public static void saveToPreferences(Preferences prefs)
	{
		String[] s = new String[entries.length];

		for (int i = 0; i < entries.length; ++i)
		{
			s[i] = entries[i].toString();
		}

		prefs.putStrings("helperApplications.entries", s);
		prefs.putString("helperApplications.defaultViewer", defaultViewer);
	}

	/**
	* Invokes the default viewer on a local file.
	*
	* @param file a local file
	* @param dialogAnchor an anchor to show dialogs
	* @return true if the considered file has been invoked with
	* success, false otherwise
	*/
	public static boolean invokeDefaultViewer(File file, Component dialogAnchor)
	{
		// Use a URL if the default viewer requires one.

		String command = null;

		if (defaultViewer.indexOf("%U") >= 0)
		{
			URL url = FileUtil.fileToURL(file);
			if (url != null)
				command = url.toExternalForm();
		}

		if (command == null)
			command = file.getPath();

		command = "helper(" + "defaultViewer" + ") \"" + command + "\"";
		return invokeCommand(command, dialogAnchor);
	}

	/**
	* Invokes the default viewer on a URL.
	*
	* @param url a URL
	* @param dialogAnchor an anchor to show dialogs
	* @return true if the considered URL has been invoked with
	* success, false otherwise
	*/
	public static boolean invokeDefaultViewer(URL url, Component dialogAnchor)
	{
		// Use a file if the default viewer requires one.

		String command = null;

		if (defaultViewer.indexOf("%F") >= 0)
		{
			File file = FileUtil.urlToFile(url);
			if (file != null)
				command = file.getPath();
		}

		if (command == null)
			command = url.toExternalForm();

		command = "helper(" + "defaultViewer" + ") \"" + command + "\"";
		return invokeCommand(command, dialogAnchor);
	}

	/**
	* Invokes a helper application on the specified command template.
	*
	* @param command a command template
	* @param dialogAnchor an anchor to show dialogs
	* @return true if the considered file has been invoked with
	* success, false otherwise
	*/
	public static boolean invokeCommand(String command, Component dialogAnchor)
	{
		String expandedCommand;

		try
		{
			expandedCommand = expandCommand(command);
		}
		catch (ExpandCommandException e)
		{
			Alert.showError(dialogAnchor, e.getMessage());
			return false; /////////////////////////////////////////////////
		}

		return doInvokeCommand(expandedCommand, dialogAnchor);
	}

	public static boolean doInvokeCommand(String expandedCommand, Component dialogAnchor)
	{
		ShowStatus.showStatus(Msg.msg("HA.invokingCommand", expandedCommand));

		try
		{
			PlatformUtil.shellStart(expandedCommand);
			return true;
		}
		catch (IOException e)
		{
			Alert.showError(dialogAnchor, 
				Msg.msg("HA.cannotInvokeCommand", expandedCommand, MiscUtil.reason(e)));
			return false;
		}
	}

	/**
	* Like {@link #findByMimeType(String, boolean)} but proposes a
	* dialog if no helper application has been found.
	*/
	public static String findByMimeType(String mimeType, int options,
		Component dialogAnchor)
	{
		String command = findByMimeType(mimeType,
			((options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0));

		if (command == null)
		{
			command = new FindHelperAppDialog(dialogAnchor).
				getCommandForMimeType(mimeType, options);
		}

		return command;
	}

	/**
	* Like {@link #findByExtension(String, boolean)} but proposes a
	* dialog if no helper application has been found.
	*/
	public static String findByExtension(String extension, int options,
		Component dialogAnchor)
	{
		String command = findByExtension(extension,
			((options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0));

		if (command == null)
		{
			command = new FindHelperAppDialog(dialogAnchor).
				getCommandForExtension(extension, options);
		}

		return command;
	}

	/**
	* Like {@link #findByURIExtension(String, boolean)} but proposes a
	* dialog if no helper application has been found.
	*/
	public static String findByURIExtension(String uri, int options,
		Component dialogAnchor)
	{
		String command = findByURIExtension(uri,
			((options & OPTION_CONSIDER_DEFAULT_VIEWER) != 0));

		if (command == null)
		{
			command = new FindHelperAppDialog(dialogAnchor).
				getCommandForURIExtension(uri, options);
		}

		return command;
	}

	/**
	* Like {@link #findByURIExtension(String, int, Component)} but
	* returns the command template expanded for the specified file.
	*/
	public static String findByURIExtension(File file, int options,
		Component dialogAnchor)
	{
		String uri = FileUtil.fileToURL(file).toExternalForm();
			// Escaped.

		String command = findByURIExtension(uri, options, dialogAnchor);
		if (command == null)
			return null; ////////////////////////////////////////////////

		String s;

		if (command.indexOf("%F") >= 0)
			s = StringUtil.replaceAll(command, "%F", file.getPath());
		else
			s = StringUtil.replaceAll(command, "%U", uri);

		return s;
	}

	/**
	* Like {@link #findByURIExtension(String, int, Component)} but
	* returns the command template expanded for the specified URL.
	*/
	public static String findByURIExtension(URL url, int options,
		Component dialogAnchor)
	{
		String uri = url.toExternalForm(); // Escaped.

		String command = findByURIExtension(uri, options, dialogAnchor);
		if (command == null)
			return null; ////////////////////////////////////////////////

		String s;

		if (command.indexOf("%F") >= 0)
		{
			File file = FileUtil.urlToFile(url);

			if (file == null)
			{
				Alert.showError(dialogAnchor,
					Msg.msg("HA.helperCannotOpenURLs", command, URLUtil.toDisplayForm(url)));
				return null;
			}

			s = StringUtil.replaceAll(command, "%F", file.getPath());
		}
		else
		{
			s = StringUtil.replaceAll(command, "%U", uri);
		}

		return s;
	}

	/**
	* Like {@link #findByMagicString(byte[])} but proposes a dialog if
	* no helper application has been found.
	*/
	public static String findByMagicString(byte[] bytes, int options,
		Component dialogAnchor)
	{
		String command = findByMagicString(bytes);
		if (command == null)
		{
			command = new FindHelperAppDialog(dialogAnchor).
				getCommandForMagicString(bytes, options);
		}

		return command;
	}

	/**
	* Like {@link #findByXMLName(Name)} but proposes a dialog if no
	* helper application has been found.
	*/
	public static String findByXMLName(Name name, int options,
		Component dialogAnchor)
	{
		String command = findByXMLName(name);
		if (command == null)
		{
			command = new FindHelperAppDialog(dialogAnchor).
				getCommandForXMLName(name, options);
		}

		return command;
	}

	private static final String formatMagicString(byte[] bytes)
	{
		StringBuffer buffer = new StringBuffer();
		boolean ascii = true;

		for (int i = 0; i < bytes.length; ++i)
		{
			byte b = bytes[i];
			if (b < '!' || b > '~' || b == '"')
			{
				ascii = false;
				break; //////////////////////////////////////////////////
			}
		}

		if (ascii)
		{
			try
			{
				String s = new String(bytes, "US-ASCII");
				buffer.append('"');
				buffer.append(s);
				buffer.append('"');
			}
			catch (UnsupportedEncodingException e)
			{
				ascii = false;
			}
		}

		if (!ascii)
			buffer.append(Base16.encode(bytes));

		return buffer.toString();
	}

	/**
	* Modal dialog allowing to register a helper application for local
	* files whose MIME type, extension, magic string or root element
	* name does not (yet) correspond to a helper application.
	*/
	public static class FindHelperAppDialog extends DialogBase
	{
		public FindHelperAppDialog(Component dialogAnchor)
		{
			super(dialogAnchor, Msg.msg("HA.helperNotFound"), 27);
		}

		protected Component createForm()
		{
			JPanel formPanel;
			GridBagConstraints gc;

			formPanel = new JPanel(new GridBagLayout());
			gc = new GridBagConstraints();

			gc.insets.top = 5;
			gc.insets.left = 5;
			gc.insets.right = 5;
			gc.anchor = GridBagConstraints.WEST;

			// Error message

			message = new MultiLineJLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");

			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 2;
			formPanel.add(message, gc);

			// Choice

			String s = Msg.msg("HA.specifyHelper");

			specifyHelperToggle = new JRadioButton(DialogUtil.buttonLabel(s));
			DialogUtil.setMnemonic(specifyHelperToggle, s);
			specifyHelperToggle.addActionListener(this);
			specifyHelperToggle.setActionCommand("applyChoice");

			gc.gridy++;
			formPanel.add(specifyHelperToggle, gc);

			// Command template

			commandField = new JTextField(40);

			gc.gridy++;
			gc.gridwidth = 1;

			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1.0;

			gc.insets.top = 2;
			gc.insets.left = 25;
			gc.insets.right = 0;

			formPanel.add(commandField, gc);

			// Helper chooser

			ImageIcon browseIcon = new ImageIcon(
				ImageResource.get(FindHelperAppDialog.class, "browse.gif"));

			chooseHelperButton = new JButton(browseIcon);
			DialogUtil.setIconic(chooseHelperButton);
			chooseHelperButton.setToolTipText(Msg.msg("HA.chooseHelper"));
			chooseHelperButton.addActionListener(this);
			chooseHelperButton.setActionCommand("chooseHelper");

			gc.gridx++;
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 0;

			gc.insets.left = 2;
			gc.insets.right = 5;

			formPanel.add(chooseHelperButton, gc);

			// Hint

			String s2 = Msg.msg("HA.commandHint",
				(PlatformUtil.IS_WINDOWS ? "cmd.exe" : "/bin/sh"));
			HintLabel hint = new HintLabel(s2);

			gc.gridx = 0;
			gc.gridy++;
			gc.gridwidth = 2;

			gc.insets.left = 25;

			formPanel.add(hint, gc);

			// Choice

			String s1 = Msg.msg("HA.alwaysUseSpecifiedHelper");

			alwaysUseSpecifiedHelperToggle = new JCheckBox(DialogUtil.buttonLabel(s1));
			DialogUtil.setMnemonic(alwaysUseSpecifiedHelperToggle, s1);

			gc.gridy++;
			formPanel.add(alwaysUseSpecifiedHelperToggle, gc);

			// Choice

			String s3 = Msg.msg("HA.useDefaultViewer");

			useDefaultViewerToggle = new JRadioButton(DialogUtil.buttonLabel(s3));
			DialogUtil.setMnemonic(useDefaultViewerToggle, s3);
			useDefaultViewerToggle.addActionListener(this);
			useDefaultViewerToggle.setActionCommand("applyChoice");

			gc.gridy++;
			gc.insets.top = 5;
			gc.insets.left = 5;
			formPanel.add(useDefaultViewerToggle, gc);

			// Choice

			String s4 = Msg.msg("HA.useTextEditor");

			useTextEditorToggle = new JRadioButton(DialogUtil.buttonLabel(s4));
			DialogUtil.setMnemonic(useTextEditorToggle, s4);
			useTextEditorToggle.addActionListener(this);
			useTextEditorToggle.setActionCommand("applyChoice");

			gc.gridy++;
			gc.insets.bottom = 5;
			formPanel.add(useTextEditorToggle, gc);

			// Radio group

			toggleGroup = new ButtonGroup();
			toggleGroup.add(specifyHelperToggle);
			toggleGroup.add(useDefaultViewerToggle);
			toggleGroup.add(useTextEditorToggle);

			return formPanel;
		}

		public void applyChoice()
		{
			boolean s = specifyHelperToggle.isSelected();

			commandField.setEnabled(s);
			chooseHelperButton.setEnabled(s);
			alwaysUseSpecifiedHelperToggle.setEnabled(s);
		}

		public void chooseHelper()
		{
			File file;

			// On Mac OS, use an AWT file dialog.
			if (PlatformUtil.IS_MAC_OS)
			{
				file = selectHelper2();
			}
			else
			{
				file = selectHelper();
			}

			if (file == null)
				return; ////////////////////////////////////////////////

			StringBuffer command = new StringBuffer();

			if (PlatformUtil.IS_MAC_OS && file.isDirectory() && file.getName().endsWith(".app"))
			{
				// Mac OS X applications are directories named NAME.app;
				// they are launched using "open -a".
				VersionNumber version = VersionNumber.getOSVersionNumber();

				if (version != null && version.compareTo(new VersionNumber(10,5,0)) >= 0)
					command.append("open -W -n -a ");
				else
					command.append("open -a ");
			}

			String path = file.getPath();

			if (path.indexOf(' ') > 0)
			{
				command.append('"');
				command.append(path);
				command.append('"');
			}
			else
			{
				command.append(path);
			}

			command.append(" \"%F\"");
			
			commandField.setText(command.toString());
		}

		private File selectHelper()
		{
			File dir = null;

			if (lastChosenHelper != null)
			{
				dir = lastChosenHelper.getParentFile();
				if (dir != null && !dir.isDirectory())
					dir = null;
			}

			JFileChooser chooser = new JFileChooser(dir);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle(Msg.msg("HA.chooseHelper"));

			// Filter out most files on Windows.

			chooser.setAcceptAllFileFilterUsed(true);

			if (PlatformUtil.IS_WINDOWS)
			{
				String[] extensions = { "exe", "bat", "cmd" };
				FilterByExtension filter = new FilterByExtension(extensions);
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);
			}
			else
			{
				chooser.setFileFilter(chooser.getAcceptAllFileFilter());
			}

			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return null;

			lastChosenHelper = chooser.getSelectedFile();
			return lastChosenHelper;
		}

		private File selectHelper2()
		{
			File dir = null;

			if (lastChosenHelper != null)
			{
				dir = lastChosenHelper.getParentFile();
				if (dir != null && !dir.isDirectory())
					dir = null;
			}

			FileDialog fd;

			fd = new FileDialog(AWTUtil.getFrame(this),
				Msg.msg("HA.chooseHelper"), FileDialog.LOAD);

			if (dir != null)
				fd.setDirectory(dir.getPath());

			// Filter out most files on Windows.
			if (PlatformUtil.IS_WINDOWS)
			{
				fd.setFilenameFilter(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						if (new File(dir, name).isDirectory())
							return true;

						name = name.toLowerCase();
						return (name.endsWith(".exe") ||
							name.endsWith(".bat") ||
							name.endsWith(".cmd"));
					}
				});
			}

			fd.show();

			String file = fd.getFile();
			if (file == null)
				return null;

			String dir2 = fd.getDirectory();
			if (dir2 == null)
				return null;

			lastChosenHelper = new File(dir2, file);
			return lastChosenHelper;
		}

		public void ok()
		{
			command = null;

			do
			{
				if (specifyHelperToggle.isSelected())
				{
					command = commandField.getText().trim();

					if (!checkCommand(command))
					{
						DialogUtil.badField(commandField);
						return; /////////////////////////////////////////////
					}

					if (alwaysUseSpecifiedHelperToggle.isSelected())
						HelperApplications.add(0, new Entry(fileType, command));
				}
				else if (useDefaultViewerToggle.isSelected())
				{
					command = getDefaultViewer();
				}
				else if (useTextEditorToggle.isSelected())
				{
					command = findByMimeType("text/plain");

					if (command == null)
						command = defaultTextEditor();
				}
			}
			while (false);

			setVisible(false);
			dispose();
		}

		public void cancel()
		{
			command = null;

			setVisible(false);
			dispose();
		}

		public String getCommandForMimeType(String mimeType,
			int options)
		{
			FileType fileType = new FileType(null,
				new String[]{ mimeType }, null, null, null);
			this.fileType = fileType;

			message.setText(Msg.msg("HA.dontFindHelperForMimeType", mimeType));

			applyOptions(options);
			showDialog();
			return command;
		}

		public String getCommandForExtension(String extension,
			int options)
		{
			FileType fileType = new FileType(null,
				null, new String[]{ extension }, null, null);
			this.fileType = fileType;

			message.setText(Msg.msg("HA.dontFindHelperForExtension", extension));

			applyOptions(options);
			showDialog();
			return command;
		}

		public String getCommandForURIExtension(String uri, int options)
		{
			applyOptions(options);
			FileType fileType;

			String extension = URLPathUtil.extension(uri);
			if (extension != null)
				extension = URIUtil.unescape(extension);

			if (extension != null && extension.length() != 0)
			{
				fileType = new FileType(null, null,
					new String[]{ extension }, null, null);
				this.fileType = fileType;

				message.setText(Msg.msg("HA.dontFindHelperForExtension", extension));
			}
			else
			{
				if (useDefaultViewerToggle.isEnabled() ||
					useTextEditorToggle.isEnabled())
				{
					if (useDefaultViewerToggle.isEnabled())
						useDefaultViewerToggle.setSelected(true);
					else
						useTextEditorToggle.setSelected(true);

					applyChoice();

					specifyHelperToggle.setEnabled(false);
					fileType = null;
					this.fileType = fileType;

					message.setText(Msg.msg("HA.dontFindHelperForURI", uri));
				}
				else
				{
					Alert.showError(this, Msg.msg("HA.noExtension", uri));
					return null; ////////////////////////////////////////
				}
			}

			showDialog();
			return command;
		}

		public String getCommandForMagicString(byte[] magicString,
			int options)
		{
			FileType fileType = new FileType(null, null, null,
				new byte[][]{ magicString }, null);
			this.fileType = fileType;

			message.setText(Msg.msg("HA.dontFindHelperForMagicString",
					formatMagicString(magicString)));

			applyOptions(options);
			alwaysUseSpecifiedHelperToggle.setSelected(false);
			showDialog();
			return command;
		}

		public String getCommandForXMLName(Name name, int options)
		{
			String[] xmlNamePattern =
			{
				name.getNamespace().getURI(),
				name.getLocalPart()
			};

			FileType fileType = new FileType(null, null, null, null,
				new String[][]{ xmlNamePattern });
			this.fileType = fileType;

			message.setText(Msg.msg("HA.dontFindHelperForXMLName", name.toString()));

			applyOptions(options);
			showDialog();
			return command;
		}

		private void applyOptions(int options)
		{
			specifyHelperToggle.setEnabled(true);
			specifyHelperToggle.setSelected(true);
			commandField.setEnabled(true);
			commandField.setText("");
			chooseHelperButton.setEnabled(true);
			alwaysUseSpecifiedHelperToggle.setEnabled(true);
			alwaysUseSpecifiedHelperToggle.setSelected(true);

			if ((options & OPTION_RECOMMEND_DEFAULT_VIEWER) != 0)
			{
				useDefaultViewerToggle.setEnabled(true);
				useDefaultViewerToggle.setSelected(true);
			}
			else if ((options & OPTION_SUGGEST_DEFAULT_VIEWER) != 0)
			{
				useDefaultViewerToggle.setEnabled(true);
			}
			else
			{
				useDefaultViewerToggle.setEnabled(false);
			}

			if ((options & OPTION_RECOMMEND_TEXT_EDITOR) != 0)
			{
				useTextEditorToggle.setEnabled(true);
				useTextEditorToggle.setSelected(true);
			}
			else if ((options & OPTION_SUGGEST_TEXT_EDITOR) != 0)
			{
				useTextEditorToggle.setEnabled(true);
			}
			else
			{
				useTextEditorToggle.setEnabled(false);
			}

			applyChoice();
		}

		private void showDialog()
		{
			getRootPane().setDefaultButton(dialogButtons[0]);

			setLocationRelativeTo(dialogAnchor);

			pack();

			if (specifyHelperToggle.isSelected())
				commandField.requestFocus();
			else
				dialogButtons[0].requestFocus();

			setVisible(true);
		}

		private String command;
		private FileType fileType;

		private MultiLineJLabel message;
			private JRadioButton specifyHelperToggle;
			private JRadioButton useDefaultViewerToggle;
			private JRadioButton useTextEditorToggle;
			private ButtonGroup toggleGroup;
			private JTextField commandField;
			private JButton chooseHelperButton;
			private JCheckBox alwaysUseSpecifiedHelperToggle;

		// So the last chosen helper is shown next time the dialog is displayed.
		private static File lastChosenHelper = null;
	}

	public static final class Entry
	{
		public Entry(FileType fileType, String command)
			throws IllegalArgumentException
		{
			if (!checkCommand(command))
				throw new IllegalArgumentException("'" + command + "', invalid command template");
			this.fileType = fileType;
			this.command = command;
		}

		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			toString(buffer);
			return buffer.toString();
		}

		public void toString(StringBuffer buffer)
		{
			fileType.toString(buffer);
			buffer.append(':');
			buffer.append(FileType.escapeField(command));
		}

		public static Entry fromString(String s)
		{
			int i = s.lastIndexOf(':');

			if (i > 0 && i < s.length() - 1)
			{
				String command = s.substring(i + 1);

				FileType fileType;

				fileType = FileType.fromString(s.substring(0, i));
				if (fileType == null)
					return null;

				command = FileType.unescapeField(command);

				try
				{
					return new Entry(fileType, command);
				} catch (IllegalArgumentException e)
				{
				}
			}

			return null;
		}

		public final FileType fileType;
		public final String command;
	}
}
