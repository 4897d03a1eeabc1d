/*
 * Lets the user choose which DocBook XSL stylesheets (HTML or XHTML, with or without profiling)
 * the conversion commands use, and saves that choice as ".transform" properties in a custom
 * configuration. init loads the original and custom configurations, derives the command-name
 * prefix, reads the current choices, and shows the dialog. exec builds stylesheet locations from
 * the dialog's options, merges them into the custom configuration's properties and the JVM system
 * properties, then stores the configuration. exec depends on the fields set by a successful init,
 * and cleanUp clears them when either path ends.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.kit.part.CustomizeConfigAction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

/**
 * Selecting the XSL stylesheets used when converting
 * the current document from DocBook to HTML, HTML Help, JavaHelp,
 * RTF or PostScript.
 */
public class ConversionPreferences extends CustomizeConfigAction implements Command
{
    private Configuration originalConfig;
    private Configuration customConfig;

    /**
     * Configuration name, a dot, then the command prefix; for a configuration "cfg" and prefix
     * "x." this is "cfg.x.".
     */
    private String customPrefix;

    /**
     * The dialog's choices; null after cleanUp or when the dialog returns none.
     */
    private ConversionPreferencesDialog.Options options;

    public ConversionPreferences()
    {
    }

    protected boolean init()
    {
        try {
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();
        } catch (IOException e) {
            // If either configuration fails to load, the error is shown, all state is cleared and
            // init reports failure.
            Alert.showError(app.getDialogParent(), MiscUtil.reason(e));

            cleanUp();
            return false;
        }

        options = new ConversionPreferencesDialog.Options();

        // Stays true unless a prefix is found and the original configuration sets no transform
        // property; in every other case init ends with false after the dialog.
        boolean newConfig = true;

        String prefix = findCommandPrefix(originalConfig);
        if (prefix != null) {
            // Existing custom choices are read only when the original configuration leaves all
            // transform properties unset.
            if (!containsTransformProps(originalConfig, prefix)) {
                customPrefix =
                    new StringBuffer()
                        .append(originalConfig.getName())
                        .append('.')
                        .append(prefix)
                        .toString();
                initOptions(customConfig, customPrefix, options);
                newConfig = false;
            }
        }

        options = new ConversionPreferencesDialog(
                           app.getDialogParent(), 
                           dialogTitle()
                        ).getOptions(options, newConfig);

        // Returning false here leaves exec with no state to act on, so the cleared fields stay
        // consistent.
        if (newConfig || options == null) {
            cleanUp();
            return false;
        }

        return true;
    }

    private void cleanUp()
    {
        customConfig = null;
        originalConfig = null;
        customPrefix = null;
        options = null;
    }

    /**
     * Only the first command entry with a processCommand is examined, and the loop stops there
     * even when no prefix can be cut. "x.toHTML" gives k=1 and prefix "x."; a name like ".a" or
     * "a." gives null.
     */
    private static final String findCommandPrefix(Configuration config)
    {
        String prefix = null;

        CommandInfo info = (CommandInfo) config.get("command");
        if (info != null) {
            CommandInfo.Entry[] entries = info.getEntries();
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].processCommand != null) {
                    String name = entries[i].commandName;
                    int k = name.indexOf('.');
                    if (k > 0 && k < name.length()-1) {
                        prefix = name.substring(0, k+1);
                    }
                    break;
                }
            }
        }

        return prefix;
    }

    /**
     * Returns true as soon as any named transform, built as prefix + name + ".transform" (for
     * example "x.toRTF.transform"), appears among the property entries.
     */
    private static final boolean containsTransformProps(
                                     Configuration config, String prefix)
    {
        PropertyInfo info = (PropertyInfo) config.get("property");
        if (info != null) {
            PropertyInfo.Entry[] entries = info.getEntries();

            for (int i = 0; i < TRANSFORM_NAMES.length; ++i) {
                String name = TRANSFORM_NAMES[i];
                if (name != null) {
                    name =
                        new StringBuffer()
                            .append(prefix)
                            .append(name)
                            .append(".transform")
                            .toString();

                    for (int k = 0; k < entries.length; ++k) {
                        if (entries[k].getName().equals(name)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the HTML transform property is inspected; both options stay at their defaults when it
     * is missing.
     */
    private static final void initOptions(Configuration config, String prefix,
                                          ConversionPreferencesDialog.Options options)
    {
        PropertyInfo info = (PropertyInfo) config.get("property");
        if (info != null) {
            String name =
                new StringBuffer()
                    .append(prefix)
                    .append(TRANSFORM_NAMES[TRANSFORM_HTML])
                    .append(".transform")
                    .toString();

            PropertyInfo.Entry[] entries = info.getEntries();
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].getName().equals(name)) {
                    String transform = entries[i].getValue().toString();
                    // The value "xxe-config:docbook/xsl/xhtml/profile-chunk.xsl" sets both flags;
                    // because the test is > 0, a match at index 0 is not counted.
                    options.generateXHTML = (transform.indexOf("/xhtml/") > 0);
                    options.useProfiling  = (transform.indexOf("/profile-") > 0);
                    break;
                }
            }
        }            
    }

    protected void exec()
    {
        // Indexed by the TRANSFORM_* constants; a slot left null causes that property to be
        // removed rather than written.
        String[] transforms = new String[TRANSFORM_NAMES.length];

        if (options.useProfiling) {
            if (options.generateXHTML) {
                transforms[TRANSFORM_HTML      ] =
                    "xxe-config:docbook/xsl/xhtml/profile-chunk.xsl";
                transforms[TRANSFORM_HTML1     ] =
                    "xxe-config:docbook/xsl/xhtml/profile-docbook.xsl";
            } else {
                transforms[TRANSFORM_HTML      ] =
                    "xxe-config:docbook/xsl/html/profile-chunk.xsl";
                transforms[TRANSFORM_HTML1     ] =
                    "xxe-config:docbook/xsl/html/profile-docbook.xsl";
            }

            transforms[TRANSFORM_HTML_HELP ] =
                "xxe-config:docbook/xsl/htmlhelp/profile-htmlhelp.xsl";

            transforms[TRANSFORM_JAVA_HELP ] =
                "xxe-config:docbook/xsl/javahelp/profile-javahelp.xsl";

            // RTF and PostScript both use the same XSL-FO stylesheet.
            transforms[TRANSFORM_RTF       ] =
                "xxe-config:docbook/xsl/fo/profile-docbook.xsl";
            transforms[TRANSFORM_PS        ] =
                "xxe-config:docbook/xsl/fo/profile-docbook.xsl";
        } else if (options.generateXHTML) {
            transforms[TRANSFORM_HTML      ] =
                "xxe-config:docbook/xsl/xhtml/chunk.xsl";
            transforms[TRANSFORM_HTML1     ] =
                "xxe-config:docbook/xsl/xhtml/docbook.xsl";
        }

        // Relative stylesheet locations are resolved against the custom configuration's own URL.
        URL baseURL = customConfig.getURL();

        // Keyed by property name, so properties other than the transforms are kept and a new
        // transform entry replaces an existing one with the same name.
        HashMap entryMap = new HashMap();

        PropertyInfo info =
            (PropertyInfo) customConfig.get("property");
        if (info != null) {
            PropertyInfo.Entry[] entries = info.getEntries();
            for (int i = 0; i < entries.length; ++i) {
                PropertyInfo.Entry entry = entries[i];
                entryMap.put(entry.getName(), entry);
            }
        }

        // Each transform property is mirrored in the JVM system properties as an absolute URL, and
        // removed there when its slot is null.
        Properties sysprops = System.getProperties();

        for (int i = 0; i < TRANSFORM_NAMES.length; ++i) {
            String name = TRANSFORM_NAMES[i];
            // The EclipseHelp slot has no name and is skipped, so no property for it is ever
            // written or removed.
            if (name != null) {
                name =
                    new StringBuffer()
                        .append(customPrefix)
                        .append(name)
                        .append(".transform")
                        .toString();

                String transform = transforms[i];
                if (transform == null) {
                    entryMap.remove(name);
                    sysprops.remove(name);
                } else {
                    Location location = null;

                    try {
                        location = new Location(transform, baseURL);
                    } catch (MalformedURLException e) {}

                    if (location != null) {
                        entryMap.put(name, new PropertyInfo.Entry(name, location));
                        sysprops.setProperty(name, location.getURL().toExternalForm());
                    }
                }
            }
        }

        // When no property remains, the whole "property" element is removed rather than stored
        // empty; the entries come from a HashMap, so their saved order is not fixed.
        int n = entryMap.size();
        if (n == 0) {
            customConfig.remove("property");
        } else {
            PropertyInfo.Entry[] entries = new PropertyInfo.Entry[n];
            entryMap.values().toArray(entries);
            customConfig.replace(new PropertyInfo(entries));
        }

        app.showStatus(
            Msg.msg("savingCustomConfig", customConfig.getName())
        );

        try {
            storeCustomConfiguration(customConfig);

            app.showStatus(
                Msg.msg("customConfigSaved", customConfig.getName())
            );
        } catch (IOException e) {
            // Clears the "saving" status before the error alert so that it does not stay on
            // display.
            app.showStatus(""); 
            Alert.showError(
                app.getDialogParent(), 
                Msg.msg("cannotSaveCustomConfig", customConfig.getName(), 
                        MiscUtil.reason(e))
            );
        }

        // Runs whether or not saving succeeded, so a second exec needs a new init.
        cleanUp();
    }

    /**
     * Always returns false, so this class accepts no invocation through the Command interface.
     */
    public boolean prepareCommand(Gadget gadget, String command, int level,
                                  int detail)
    {
        return false;
    }

    /**
     * Always returns null, so a command invocation does nothing here.
     */
    public Object executeCommand(Gadget gadget, String command, int level,
                                 int detail)
    {
        return null;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private static final int TRANSFORM_HTML       = 0;
    private static final int TRANSFORM_HTML1      = 1;
    private static final int TRANSFORM_HTML_HELP  = 2;
    private static final int TRANSFORM_JAVA_HELP  = 3;
    /**
     * Keeps the array positions aligned even though EclipseHelp has no transform property.
     */
    private static final int TRANSFORM_ECLIPSE_HELP = 4;
    private static final int TRANSFORM_RTF        = 5;
    private static final int TRANSFORM_PS         = 6;

    /**
     * Indexed by the TRANSFORM_* constants; each non-null name becomes
     * "<customPrefix><name>.transform" when properties are read or written.
     */
    private static final String[] TRANSFORM_NAMES = {
        "toHTML",
        "toHTML1",
        "toHTMLHelp",
        "toJavaHelpStep1",
        null, // no transform property for EclipseHelp
        "toRTF",
        "toPS"
    };    
}
