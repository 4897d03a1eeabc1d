package com.obdelio.xmledit.version;

import com.obdelio.xmledit.util.JarUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.io.IOException;

/**
 * Program which adds service providers to the META-INF/services/ files
 * found in a jar top directory.
 *
 * @exclude
 */
public final class AddServiceProviders {
    // A provider added with option -xxe is tagged with this comment and is
    // then only compatible with this version of XXE.
    private static final String XXE_COMPATIBILITY_PREFIX = "for XXE ";
    private static final String XXE_COMPATIBILITY_COMMENT =
        XXE_COMPATIBILITY_PREFIX + Version.getVersionString();

    /**
     * Returns true for null, for the tag of this exact version, and for any comment not starting
     * with the prefix. It returns false only for a tag naming another version.
     */
    public static boolean checkCompatibility(String compatibility) {
        if (compatibility != null) {
            return XXE_COMPATIBILITY_COMMENT.equals(compatibility) ||
                !compatibility.startsWith(XXE_COMPATIBILITY_PREFIX);
        }
        return true;
    }

    public static void main(String args[]) {
        String compatibility = null;
        // The -xxe option must come first. It is dropped from args so the remaining arguments
        // parse the same with or without it.
        if (args.length > 0 && "-xxe".equals(args[0])) {
            compatibility = XXE_COMPATIBILITY_COMMENT;

            String[] tmp = new String[args.length - 1];
            System.arraycopy(args, 1, tmp, 0, args.length - 1);
            args = tmp;
        }

        boolean invalidUsage = false;
        // Needs the directory plus at least one interface/implementation pair, hence an odd count
        // of at least 3.
        if (args.length < 1 + 2 || args.length%2 != 1) {
            invalidUsage = true;
        }

        File dir = null;
        if (!invalidUsage) {
            String path = args[0];
            // Lets the directory be given with forward slashes on any platform.
            if (File.separatorChar != '/') {
                path = path.replace('/', File.separatorChar);
            }

            dir = new File(path);
            if (!dir.isDirectory()) {
                invalidUsage = true;
            }
        }

        if (invalidUsage) {
            System.err.println("usage: java com.obdelio.xmledit.version.AddServiceProviders{-xxe}? jar_top_dir {service_interface service_impl}+");
            System.exit(1);
        }

        // Each pair becomes a triple ending with the compatibility comment, which is null without
        // -xxe. For example "dir A B C D" gives {A, B, c, C, D, c}.
        String[] programArgs = new String[3 * ((args.length - 1)/2)];
        int programArgi = 0;

        for (int i = 1; i < args.length; i += 2) {
            programArgs[programArgi++] = args[i];   // service_interface
            programArgs[programArgi++] = args[i + 1];   // service_impl
            programArgs[programArgi++] = compatibility;
        }

        try {
            JarUtil.addServiceProviders(dir, programArgs);
        } catch (IOException e) {
            System.err.println(MiscUtil.reason(e));
            System.exit(2);
        }
    }
}
