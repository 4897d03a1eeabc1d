package com.obdelio.swingutil;

import java.awt.Frame;
import java.io.File;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A JFileChooser-based file chooser which automatically
 * displays an "overwrite" dialog when the chooser is used to 
 * specify an existing file inside a save operation.
 **/
public class FileChooserUtil {
    /**
     * Loaded on first use. While it is null, MenuUtil falls back to the resource ids themselves as
     * the displayed text.
     */
    private static ResourceBundle resourceBundle = null;

    /**
     * Display a file chooser for opening a file, with the localized
     * "open" title and current directory.
     **/
    public static String getOpenFile(Frame frame) {
	return getOpenFile(frame, null);
    }

    /**
     * Display a file chooser for opening a file, with specified 
     * title and current directory.
     **/
    public static String getOpenFile(Frame frame, String title) {
	return getOpenFile(frame, title, null);
    }

    /**
     * Display a filtered file chooser (similar to getOpenFile(frame, 
     * title, fileName, true)).
     **/
    public static String getOpenFile(Frame frame, String title, 
	String templateFileName) {
	return getOpenFile(frame, title, templateFileName, true);
    }

    /**
     * Display a file chooser for opening a file, with specified 
     * title. Current directory and current file extension are given
     * by the specified templateFileName.
     **/
    public static String getOpenFile(Frame frame, String title, 
	String templateFileName, boolean filtered) {
	return getFile(frame, title, templateFileName, filtered, true, false);
    }

    /**
     * Display a file chooser for saving a file, with the localized
     * "save" title and current directory.
     **/
    public static String getSaveFile(Frame frame) {
	return getSaveFile(frame, null);
    }

    /**
     * Display a file chooser for saving a file, with specified 
     * title and current directory.
     **/
    public static String getSaveFile(Frame frame, String title) {
	return getSaveFile(frame, title, null);
    }

    /**
     * Display a filtered file chooser (similar to getSaveFile(frame, 
     * title, fileName, true)).
     **/
    public static String getSaveFile(Frame frame, String title, 
	String templateFileName) {
	return getSaveFile(frame, title, templateFileName, true);
    }

    /**
     * Display a file chooser for saving a file, with specified
     * title. Current directory and current file extension are given
     * by the specified templateFileName.
     **/
    public static String getSaveFile(Frame frame, String title, 
	String templateFileName, boolean filtered) {
	return getFile(frame, title, templateFileName, filtered, false, false);
    }

    /**
     * Display a directory chooser for opening, with the localized
     * "open" title and current directory.
     **/
    public static String getOpenDir(Frame frame) {
	return getOpenDir(frame, null);
    }

    /**
     * Display a directory chooser for opening, with specified 
     * title and current directory.
     **/
    public static String getOpenDir(Frame frame, String title) {
	return getOpenDir(frame, title, null);
    }

    /**
     * Display a directory chooser for opening, with specified 
     * title. Current directory is given by the specified templateFileName.
     **/
    public static String getOpenDir(Frame frame, String title, 
	String templateFileName) {
	return getFile(frame, title, templateFileName, false, true, true);
    }

    /**
     * Display a directory chooser for saving, with the localized
     * "save" title and current directory.
     **/
    public static String getSaveDir(Frame frame) {
	return getSaveDir(frame, null);
    }

    /**
     * Display a directory chooser for saving, with specified 
     * title and current directory.
     **/
    public static String getSaveDir(Frame frame, String title) {
	return getSaveDir(frame, title, null);
    }

    /**
     * Display a directory chooser for saving, with specified 
     * title. Current directory is given by the specified templateFileName.
     **/
    public static String getSaveDir(Frame frame, String title, 
	String templateFileName) {
	return getFile(frame, title, templateFileName, false, false, true);
    }

    private static String getFile(Frame frame, String title, 
	String templateFileName, boolean filtered, boolean open, boolean dir) {
	JFileChooser chooser = new JFileChooser();

	// A missing bundle leaves this null, so the lookup is tried again on every call.
	if (resourceBundle == null) {
	    try {
		resourceBundle =
		    ResourceBundle.getBundle("com.obdelio.swingutil.FileChooserUtilRes");
	    } catch (MissingResourceException e) {
		resourceBundle = null;
	    }
	}

	if (title == null)
	    title = MenuUtil.localizedString(open ? "open" : "save", resourceBundle);
	chooser.setDialogTitle(title);
	chooser.setDialogType(open ? JFileChooser.OPEN_DIALOG :
	    JFileChooser.SAVE_DIALOG);
	chooser.setFileSelectionMode(dir ? JFileChooser.DIRECTORIES_ONLY : 
	    JFileChooser.FILES_ONLY);

	// The approve button uses the localized "ok" text for both open and save. A '_' in that text
	// gives its mnemonic.
	Object[] info = MenuUtil.localizedInfo("ok", resourceBundle);
	Character mnemo = (Character) info[1];
	chooser.setApproveButtonText((String) info[0]);
	if (mnemo != null)
	    chooser.setApproveButtonMnemonic(mnemo.charValue());
	chooser.setApproveButtonToolTipText(null);

	// A null or empty template leaves the chooser at its default directory, with no extension
	// filter.
	if (templateFileName != null && templateFileName.length() > 0) {
	    File curFile = new File(templateFileName);
	    String dirName = curFile.getParent();
	    String baseName = curFile.getName();

	    File curDir;
	    // This only applies when the parent exists as a directory. An open dialog only moves to
	    // it. A save dialog also preselects the file, so its name is filled in.
	    if (dirName != null && (curDir = new File(dirName)).isDirectory()) {
		if (open)
		    chooser.setCurrentDirectory(curDir);
		else
		    chooser.setSelectedFile(curFile);
	    }

	    // For "Report.XML" this gives ext1 ".xml" and ext2 ".XML", described as "XML Files
	    // (*.xml)". A name whose only dot comes first, such as ".profile", gets no filter.
	    if (!dir) {
		int dot = baseName.lastIndexOf('.');
		if (dot > 0) {
		    String ext = baseName.substring(dot);
		    final String ext1 = ext.toLowerCase();
		    final String ext2 = ext.toUpperCase();

		    // Display both lowercase and uppercase file 
		    // extensions.

		    FileFilter filter = new FileFilter() {
			// Only all-lowercase and all-uppercase extensions match, so "a.Xml" is hidden.
			public boolean accept(File file) {
			    if (file.isDirectory())
				return true;
			    String name = file.getName();
			    return name.endsWith(ext1) || name.endsWith(ext2);
			}

			public String getDescription() {
			    return ext2.substring(1) + " Files (*" + ext1 + ')';
			}
		    };

		    chooser.addChoosableFileFilter(filter);

		    // The filter is always offered in the list. The filtered flag only decides whether it
		    // starts out active.
		    if (filtered)
			chooser.setFileFilter(filter);
		    else
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		}
	    }
	}

	// A null text keeps the approve button text set above.
	int option = chooser.showDialog(frame, null);
	File selectedFile;
	if (option == JFileChooser.APPROVE_OPTION && 
	    (selectedFile = chooser.getSelectedFile()) != null) {
	    // Only save dialogs ask before replacing an existing file. Declining or closing that
	    // prompt returns null, the same as cancelling the chooser.
	    if (!open) {
		if (selectedFile.exists()) {
		    String dlgTitle = 
			MenuUtil.localizedString("overwrite.title",
			    resourceBundle);
		    String format = 
			MenuUtil.localizedString("overwrite.question",
			    resourceBundle);
		    String question = MessageFormat.format(format,
			new Object[] {selectedFile.getPath()});

		    option = JOptionPane.showConfirmDialog(frame, question,
			dlgTitle, JOptionPane.OK_CANCEL_OPTION);
		    if (option != JOptionPane.OK_OPTION) {
			return null;
		    }
		}
	    }

	    return selectedFile.getPath();
	} else {
	    return null;
	}
    }

    /**
     * Shorten the specified file name to about 40 characters by
     * replacing its middle path elements with "...".
     **/
    public static String truncateFileName(String fileName) {
	return truncateFileName(fileName, 40);
    }

    /**
     * Shorten the specified file name to about maxLength characters by
     * replacing its middle path elements with "...".
     **/
    public static String truncateFileName(String fileName, int maxLength) {
	// Keeps the first and last path elements. It then adds elements back alternately, starting
	// from the tail, while the estimate stays under maxLength. The 5 counts the separator, "..."
	// and separator. The check comes before each add, so the result can exceed maxLength. Example
	// with '/' and maxLength 20: "/home/user/docs/projects/report/final.txt" gives
	// "/.../report/final.txt", 21 characters.
	if (fileName.length() <= maxLength) {
	    return fileName;
	}

	String[] elements = split(fileName, File.separatorChar);

	// One separator or none leaves no middle element to drop, so a long name comes back unchanged.
	if (elements.length <= 2) {
	    return fileName;
	}

	int j=0;
	StringBuffer head = new StringBuffer(maxLength);
	head.append(elements[j]);
	++j;

	int k=elements.length-1;
	StringBuffer tail = new StringBuffer(maxLength);
	tail.append(elements[k]);
	--k;

	int length = head.length() + 5 + tail.length();
	boolean addTail = true;

	// The loop stops once j reaches k, so "..." always replaces at least one element.
	while (j < k && length < maxLength) {
	    if (addTail) {
		tail.insert(0, File.separatorChar);
		tail.insert(0, elements[k]);
		--k;
		addTail = false;
	    } else {
		head.append(File.separatorChar);
		head.append(elements[j]);
		++j;
		addTail = true;
	    }

	    length = head.length() + 5 + tail.length();
	}

	head.append(File.separatorChar);
	head.append("...");
	head.append(File.separatorChar);
	head.append(tail.toString());

	return head.toString();
    }

    // Utilities.

    public static String[] split(String string, char separatorChar) {
	int elementCount = 0;
	int sep, indexOf;

	for (sep=0; (sep=string.indexOf(separatorChar, sep)) >= 0; sep++) {
	    ++elementCount;
	}
	++elementCount;

	String[] elements = new String[elementCount];

	elementCount = 0;
	for (sep = 0; (indexOf = string.indexOf(separatorChar, sep)) >= 0; 
	     sep = indexOf + 1) {
	    elements[elementCount++] =
		(sep == indexOf ? "" : string.substring(sep, indexOf));
	}
	elements[elementCount++] = string.substring(sep);

	return elements;
    }
}
