package com.obdelio.xmledit.version;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;

import java.io.File;

public abstract class BuildBase {
    private static EvaluationKey evaluationKey = null;

    /**
     * Deletes any existing target first so renameTo is not blocked by it. A failure is only
     * reported, never thrown.
     */
    private static final void renameFile(File file,
                                         String extension,
                                         String edition) {

        File renamedFile = new File(file.getPath() + extension);

        System.err.print("ObdeLio XML Editor " + edition + " Edition:" +
                         " renaming '" + file + "'" +
                         " to '" + renamedFile + "'...");
        boolean renamed = true;
        if (renamedFile.exists()) {
            renamed = renamedFile.delete();
        }
        if (renamed) {
            renamed = file.renameTo(renamedFile);
        }
        System.err.println(renamed ? " DONE." : " FAILED.");
    }

    /**
     * Returns "Evaluation" and records the key only when a valid, unexpired key file exists.
     * Otherwise returns edition unchanged.
     */
    protected static final String initRestrictedEdition(String edition) {
        try {
            File userPreferencesDir = PlatformUtil.userPreferencesDir();
            if (userPreferencesDir != null && userPreferencesDir.isDirectory()) {
                File file = new File(userPreferencesDir,
                                     "evaluationKey.properties");
                if (file.isFile()) {
                    EvaluationKey key = null;
                    try {
                        key = EvaluationKey.load(file, "xe");
                    } catch (Exception e) {
                        System.err.println("ObdeLio XML Editor " + edition + " Edition:" +
                                           " cannot load evaluation key from '" + file + "':\n" +
                                           MiscUtil.reason(e));
                    }

                    // Load failures are caught above, leaving key null. Renaming an invalid or
                    // expired file keeps it from being read at the next start.
                    if (key == null) {
                        // File is not a proper evaluation key.
                        renameFile(file, ".INVALID", edition);
                    } else if (!key.isExpired()) {
                        evaluationKey = key;
                        edition = "Evaluation";
                    } else {
                        // The evaluation key expired: rename the file.
                        renameFile(file, ".EXPIRED", edition);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including from the preferences lookup, is only printed, so startup
            // continues with the given edition.
            t.printStackTrace();
        }

        return edition;
    }

    public static final EvaluationKey getEvaluationKey() {
        return evaluationKey;
    }
}
