package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button that lets the user choose a file.
 */
public class BrowseButton extends JButton
{
    private static final URL[] lastSelected = new URL[1];

    public BrowseButton()
    {
        super(new ImageIcon(ImageResource.get(BrowseButton.class, "browse.gif")));
        DialogUtil.setIconic(this);
        setToolTipText(Msg.msg("browse"));
    }

    /**
     * Lets the user choose a file to open and returns its URL, relative to context when it can
     * be, or null if the user cancelled.
     */
    public String getSelection(Component parent, URL context)
    {
        return selectFile(parent, false, false, false, true, context, lastSelected);
    }

    /**
     * Lets the user choose a file and returns its name, or null if the user cancelled.
     *
     * @param absolute the name is absolute, otherwise relative to documentURL when it can be
     * @param directory a directory is chosen instead of a file
     * @param save the file is to be written
     * @param url the name is a URL, otherwise a file name
     * @param documentURL the location names are relative to; may be null
     * @param lastSelectedURL holds the last file chosen, where the chooser starts
     */
    public static String selectFile(Component parent, boolean absolute, boolean directory,
                                    boolean save, boolean url, URL documentURL,
                                    URL[] lastSelectedURL)
    {
        URL start = (lastSelectedURL[0] != null) ? lastSelectedURL[0] : documentURL;
        URL chosen;
        if (directory) {
            chosen = save ? ChooseURL.chooseSaveDirectoryURL(parent, start)
                : ChooseURL.chooseOpenDirectoryURL(parent, start);
        } else {
            chosen = save ? ChooseURL.chooseSaveFileURL(parent, start)
                : ChooseURL.chooseOpenFileURL(parent, start);
        }
        if (chosen == null) {
            return null;
        }
        lastSelectedURL[0] = chosen;

        if (url) {
            return (absolute || documentURL == null) ? chosen.toExternalForm()
                : URLUtil.toRelativeForm(chosen, documentURL);
        }
        File file = FileUtil.urlToFile(chosen);
        File base = (documentURL == null) ? null : FileUtil.urlToFile(documentURL);
        if (absolute || base == null || base.getParentFile() == null) {
            return file.getPath();
        }
        return base.getParentFile().toPath().relativize(file.toPath()).toString();
    }
}
