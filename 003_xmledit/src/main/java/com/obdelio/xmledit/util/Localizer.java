/*
 * Turns message keys into text from the bundle named after the class plus Res. The bundle is
 * loaded through the class's loader on the first lookup and kept in a field. Each msg overload
 * packs its arguments into an array and passes it to format.
 */
package com.obdelio.xmledit.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized messages of a class: the resource bundle named after the
 * class plus "Res" (e.g. <code>com.obdelio.xmledit.doc.MsgRes</code> for class
 * <code>com.obdelio.xmledit.doc.Msg</code>). Arguments are formatted with
 * MessageFormat. A missing bundle or key gives the key and its arguments.
 */
public final class Localizer {
    private final String bundleName;
    private final ClassLoader loader;
    /**
     * Stays null until a lookup succeeds; if getBundle throws, the next call tries again.
     */
    private ResourceBundle bundle;

    public Localizer(Class cls) {
        bundleName = cls.getName() + "Res";
        loader = cls.getClassLoader();
    }

    public String msg(String key) {
        return format(key, new Object[0]);
    }

    public String msg(String key, Object arg) {
        return format(key, new Object[] { arg });
    }

    public String msg(String key, Object arg1, Object arg2) {
        return format(key, new Object[] { arg1, arg2 });
    }

    public String msg(String key, Object arg1, Object arg2, Object arg3) {
        return format(key, new Object[] { arg1, arg2, arg3 });
    }

    public String msg(String key, Object arg1, Object arg2, Object arg3,
                      Object arg4) {
        return format(key, new Object[] { arg1, arg2, arg3, arg4 });
    }

    public String msg(String key, Object arg1, Object arg2, Object arg3,
                      Object arg4, Object arg5) {
        return format(key, new Object[] { arg1, arg2, arg3, arg4, arg5 });
    }

    private String format(String key, Object[] args) {
        String pattern = null;
        try {
            // The locale is read only on the first successful load, so later changes to the
            // default locale do not change the messages.
            if (bundle == null)
                bundle = ResourceBundle.getBundle(bundleName,
                                                  java.util.Locale.getDefault(),
                                                  loader);
            pattern = bundle.getString(key);
        } catch (MissingResourceException ignored) {}

        // For a missing bundle or key, key "noFile" with argument "a.xml" gives "noFile a.xml"; a
        // null argument prints as "null".
        if (pattern == null) {
            StringBuffer buffer = new StringBuffer(key);
            for (int i = 0; i < args.length; ++i)
                buffer.append(' ').append(args[i]);
            return buffer.toString();
        }
        // With no arguments the pattern is returned as it is, so quotes and braces stay literal.
        // With arguments, MessageFormat turns "Cannot open {0}" and "a.xml" into "Cannot open
        // a.xml", and a single quote in the pattern must be written twice.
        return (args.length == 0) ? pattern : MessageFormat.format(pattern, args);
    }
}
