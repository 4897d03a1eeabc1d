package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Every entry point uses the FileChooser set at the time of the call, or a plain Swing chooser
 * when none is set.
 */
public final class ChooseFile {
    // Optional.
    private static FileChooser fileChooser = null;

    /**
     * Sets the implementation of FileChooser used by ChooseFile.<p>
     *
     * Note: if this property is null (the default), a simple Swing
     * JFileChooser is popped up.
     *
     * @param fileChooser_ an instance of FileChooser. Can be null.
     */
    public static void setFileChooser(FileChooser fileChooser_)
    {
	fileChooser = fileChooser_;
    }

    public static FileChooser getFileChooser()
    {
	return fileChooser;
    }

    //--------------------------------------------------------------------------

    public static File chooseOpenFile(Component parent, File currentFile)
    {
	if (fileChooser == null) {
	    return defaultChooseOpenFile(parent, currentFile);
	} else {
	    return fileChooser.chooseOpenFile(parent, currentFile);
	}
    }

    public static File chooseSaveFile(Component parent, File currentFile)
    {
	if (fileChooser == null) {
	    return defaultChooseSaveFile(parent, currentFile);
	} else {
	    return fileChooser.chooseSaveFile(parent, currentFile);
	}
    }

    public static File chooseOpenDirectory(Component parent, File dir)
    {
	if (fileChooser == null) {
	    return defaultChooseOpenDirectory(parent, dir);
	} else {
	    return fileChooser.chooseOpenDirectory(parent, dir);
	}
    }

    public static File chooseSaveDirectory(Component parent, File dir)
    {
	if (fileChooser == null) {
	    return defaultChooseSaveDirectory(parent, dir);
	} else {
	    return fileChooser.chooseSaveDirectory(parent, dir);
	}
    }

    //--------------------------------------------------------------------------

    public static File defaultChooseOpenFile(Component parent, File currentFile)
    {
	return chooseFile(
	    parent, currentFile, 
	    false, false, 
	    null // use default title
	    );
    }

    public static File defaultChooseSaveFile(Component parent, File currentFile)
    {
	return chooseFile(
	    parent, currentFile, 
	    false, true, 
	    null // use default title
	    );
    }

    public static File defaultChooseOpenDirectory(Component parent, File dir)
    {
	return chooseFile(
	    parent, dir, 
	    true, false, 
	    null // use default title
	    );
    }

    public static File defaultChooseSaveDirectory(Component parent, File dir)
    {
	return chooseFile(
	    parent, dir, 
	    true, true, 
	    null // use default title
	    );
    }

    //--------------------------------------------------------------------------

    public static File chooseFile(
	Component parent, File currentFile, 
	boolean dirOnly, boolean save, 
	String title)
    {
	File dir = null;
	File selectedFile = null;

	// With no current file the chooser starts in the user's home directory. If that property is
	// absent, dir stays null and JFileChooser uses its own default directory.
	if (currentFile == null) {
	    // dir == user's home directory.

	    String path = System.getProperty("user.home");

	    if (path == null) {
		// Give up

	    } else {
		dir = new File(path);
	    }
	} else {
	    dir = currentFile.getParentFile();

	    // currentFile is preselected only when saving and only when its parent directory exists.
	    // Opening starts in that directory with nothing selected.
	    if (save && dir != null && dir.isDirectory()) {
		// Preselect currentFile.
		selectedFile = currentFile;
	    }
	}

	JFileChooser chooser = new JFileChooser(dir);

	chooser.setFileSelectionMode(dirOnly ? JFileChooser.DIRECTORIES_ONLY: 
					       JFileChooser.FILES_ONLY);

	if (title == null) {
	    title = getChooserTitle(dirOnly, save);
	}

	chooser.setDialogTitle(title);

	if (!dirOnly && currentFile != null) {
	    FilterByExtension filter = FilterByExtension.create(currentFile);

	    // When no filter is created for currentFile, the chooser keeps its own default filter.
	    if (filter != null) {
		ArrayList filters = new ArrayList();
		filters.add(filter);

		// When opening, "All files" stays selected and the extension filter is still offered. When
		// saving, the extension filter is selected.
		if (!save) {
		    // OK, you want to open currentFile.
		    filter = null;
		}

		addFileFilters(chooser, filters, filter);
	    }
	}

	if (selectedFile != null) {
	    chooser.setSelectedFile(selectedFile);
	}

	parent = AWTUtil.getDialogAnchor(parent);

	int rv;

	if (save) {
	    rv = chooser.showSaveDialog(parent);
	} else {
	    rv = chooser.showOpenDialog(parent);
	}

	// Cancel and error both return null.
	if (rv != JFileChooser.APPROVE_OPTION) {
	    return null;
	}

	File file = chooser.getSelectedFile();

	// Only saving a file asks before overwriting, and saving into an existing directory does not.
	// The dialog offers OK and Cancel, and OK shares its value with YES_OPTION. Cancel or closing
	// the dialog returns null.
	if (save && !dirOnly &&
	    file != null && file.exists()) {

	    int option = JOptionPane.showConfirmDialog(
		parent,
		Msg.msg("CF.overwriteFile", file), 
		Msg.msg("confirm"),
		JOptionPane.OK_CANCEL_OPTION
		);

	    if (option != JOptionPane.YES_OPTION) {
		return null;
	    }
	}

	return file;
    }

    //--------------------------------------------------------------------------

    public static String getChooserTitle(boolean dirOnly, boolean save)
    {
	if (save) {
	    if (dirOnly) {
		return Msg.msg("saveDir");
	    } else {
		return Msg.msg("saveFile");
	    }
	} else {
	    if (dirOnly) {
		return Msg.msg("openDir");
	    } else {
		return Msg.msg("openFile");
	    }
	}
    }

    //--------------------------------------------------------------------------

    public static void addFileFilters(
	JFileChooser chooser, ArrayList filters, FileFilter selectedFilter)
    {
	// If selectedFilter == null, the "All files" filter is used
	// and selected.

	if (selectedFilter == null) {
	    // The accept-all filter is only enabled here. With a selected filter, its use is left as
	    // the chooser already has it.
	    chooser.setAcceptAllFileFilterUsed(true);
	}

	FileFilter filter;

	int count = filters.size();

	for (int i = 0; i < count; ++i) {
	    // Every element of filters must be a FileFilter, or this cast fails.
	    filter = (FileFilter) filters.get(i);
	    chooser.addChoosableFileFilter(filter);
	}

	if (selectedFilter != null) {
	    chooser.setFileFilter(selectedFilter);
	} else {
	    chooser.setFileFilter(chooser.getAcceptAllFileFilter());
	}
    }

    //--------------------------------------------------------------------------

    /**
     * An implementation of this interface may be specified on a global
     * basis (see {@link com.obdelio.xmledit.guiutil.ChooseFile}) and is
     * then used every time an open/save file chooser must be displayed.
     */
    public static interface FileChooser {
	/**
	 * Displays an <b>open file</b> chooser dialog.
	 *
	 * @param parent the parent component for the dialog.
	 * @param currentFile current file for which this dialog
	 *      is invoked. Can be null.
	 *
	 * @return the selected file or null (if this open was canceled).
	 */
	public File chooseOpenFile(Component parent, File currentFile);

	/**
	 * Displays a <b>save file</b> chooser dialog.
	 *
	 * @param parent the parent component for the dialog.
	 * @param currentFile current file for which this dialog
	 *      is invoked. Can be null.
	 *
	 * @return the selected file or null (if this save was canceled).
	 */
	public File chooseSaveFile(Component parent, File currentFile);

	/**
	 * Displays an <b>open directory</b> chooser dialog.
	 *
	 * @param parent the parent component for the dialog.
	 * @param dir current directory for which this dialog
	 *      is invoked. Can be null.
	 *
	 * @return the selected directory or null (if this open was canceled).
	 */
	public File chooseOpenDirectory(Component parent, File dir);

	/**
	 * Displays a <b>save directory</b> chooser dialog.
	 *
	 * @param parent the parent component for the dialog.
	 * @param dir current directory for which this dialog
	 *      is invoked. Can be null.
	 *
	 * @return the selected directory or null (if this save was canceled).
	 */
	public File chooseSaveDirectory(Component parent, File dir);
    }
}
