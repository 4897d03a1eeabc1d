package com.obdelio.xmledit.guiutil;

/**
 * Static utility methods for displaying messages in a status bar.
 */
public final class ShowStatus
{
    /**
     * This interface represents some window which displays a single-line
     * status bar.
     */
    public static interface StatusWindow {
	/**
	 * Display a message in the status bar.
	 * @param message the message or null to clear the status bar.
	 */
	public void showStatus(String message);
    }

    /**
     * Only one window is served at a time. Setting another replaces it.
     */
    private static StatusWindow statusWindow = null;

    /**
     * Set the window whose status bar should display messages.
     * @param statusWindow window or null to remove a previously installed
     *                     window.
     */
    public static void setStatusWindow(StatusWindow statusWindow)
    {
	ShowStatus.statusWindow = statusWindow;
    }

    /**
     * Get the window whose status bar currently displays messages.
     * @return window or null.
     */
    public static StatusWindow getStatusWindow()
    {
	return statusWindow;
    }

    /**
     * Display a message in the status bar of the currently associated
     * StatusWindow.
     * @param message the message or null to clear the status bar.
     */
    public static void showStatus(String message)
    {
	// With no window installed, messages are silently dropped.
	if (statusWindow != null) {
	    statusWindow.showStatus(message);
	}
    }
    
    /**
     * Utility method which shortens some text (contents) if larger than
     * some maxlen chars. The text is shortened at the end with "...".
     */
    public static String shorten(String text, int maxlen)
    {
	// text must not be null. At least one character is kept before "...", so the result is never
	// longer than max(maxlen, 4). Example: shorten("abcdefgh", 6) gives "abc...".
	if (maxlen <= 3) {
	    maxlen = 4;
	}
	if (text.length() > maxlen) {
	    text = text.substring(0, maxlen-3) + "...";
	}
	return text;
    }
}
