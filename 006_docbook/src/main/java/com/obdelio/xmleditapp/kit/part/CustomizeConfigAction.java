package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A menu action customizing the configuration of the documents: the changes are kept in a
 * custom configuration, the file of the same name in the <code>custom</code> folder of the
 * user's configuration directory. The action runs {@link #exec} if {@link #init} returns true.
 */
public abstract class CustomizeConfigAction implements ActionListener
{
    /**
     * The application: the parent of the dialogs and the status line.
     */
    public static class App
    {
        private final Component dialogParent;

        public App(Component dialogParent)
        {
            this.dialogParent = dialogParent;
        }

        public Component getDialogParent()
        {
            return dialogParent;
        }

        public void showStatus(String message)
        {
            ShowStatus.showStatus(message);
        }
    }

    protected App app;
    private URL configURL;
    private String title;

    /**
     * Binds this action to the window, the configuration file and the label of its menu item.
     */
    public void setup(Component dialogParent, URL configURL, String title)
    {
        app = new App(dialogParent);
        this.configURL = configURL;
        this.title = title;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (init()) {
            exec();
        }
    }

    protected abstract boolean init();

    protected abstract void exec();

    protected String dialogTitle()
    {
        return title;
    }

    protected Configuration loadOriginalConfiguration() throws IOException
    {
        return new Configuration(configURL, null);
    }

    protected Configuration loadCustomConfiguration() throws IOException
    {
        String path = configURL.getPath();
        File file = new File(new File(Location.getConfigDirectory(), "custom"),
                             path.substring(path.lastIndexOf('/') + 1));
        return new Configuration(file.toURI().toURL(), loadOriginalConfiguration().getName());
    }

    protected void storeCustomConfiguration(Configuration config) throws IOException
    {
        config.save();
    }
}
