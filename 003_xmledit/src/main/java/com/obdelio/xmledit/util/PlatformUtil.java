package com.obdelio.xmledit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform-dependent helpers.
 */
public final class PlatformUtil {
    private static final int GENERIC_UNIX = 0;
    private static final int WINDOWS = 1;
    private static final int MAC_OS = 2;

    /** One of GENERIC_UNIX, WINDOWS, MAC_OS. */
    public static final int PLATFORM;
    static {
        String os = System.getProperty("os.name", "").toLowerCase();
        PLATFORM = os.startsWith("windows") ? WINDOWS :
            (os.startsWith("mac") ? MAC_OS : GENERIC_UNIX);
    }
    public static final boolean IS_WINDOWS = (PLATFORM == WINDOWS);
    public static final boolean IS_MAC_OS = (PLATFORM == MAC_OS);
    public static final boolean IS_GENERIC_UNIX = (PLATFORM == GENERIC_UNIX);

    private PlatformUtil() {}

    /**
     * Returns the per-user preferences directory of the application, created if
     * needed.
     */
    public static File userPreferencesDir() {
        String home = System.getProperty("user.home");
        File dir = IS_WINDOWS ?
            new File(System.getProperty("APPDATA", home), "XMLEditor") :
            new File(home, ".xmledit");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the path of the per-user preferences file of the application
     * tagged <tt>appTag</tt>; its directory exists.
     */
    public static String rcFileName(String appTag) {
        File dir = new File(System.getProperty("user.home"));
        return new File(dir, IS_GENERIC_UNIX ? "." + appTag + "rc" : appTag + ".ini").getPath();
    }

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * Starts a command line through the platform's shell.
     */
    public static Process shellStart(String command) throws IOException {
        String[] cmd = IS_WINDOWS ?
            new String[] { "cmd.exe", "/c", command } :
            new String[] { "/bin/sh", "-c", command };
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Runs a command line through the shell and waits for it.
     *
     * @param output receives the standard output and the standard error
     * @return the exit status
     */
    public static int shellExec(String command, String[] output)
        throws IOException, InterruptedException {
        return captureOutput(shellStart(command), output);
    }

    /**
     * Reads the output of a process and waits for it to end.
     *
     * @param output receives the standard output and the standard error
     * @return the exit status
     */
    public static int captureOutput(Process process, String[] output)
        throws InterruptedException {
        Reader err = new Reader(process.getErrorStream());
        err.start();
        output[0] = Reader.read(process.getInputStream());
        err.join();
        output[1] = err.text;
        return process.waitFor();
    }

    private static final class Reader extends Thread {
        private final InputStream in;
        String text;

        Reader(InputStream in) {
            this.in = in;
        }

        public void run() {
            text = read(in);
        }

        static String read(InputStream in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                FileUtil.copy(in, out);
            } catch (IOException ignored) {}
            return out.toString();
        }
    }
}
