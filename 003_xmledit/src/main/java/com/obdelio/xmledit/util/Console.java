package com.obdelio.xmledit.util;

/**
 * Where long tasks report their messages.
 */
public interface Console {
    /**
     * @param type 0 information, 1 warning, 2 error
     */
    void showMessage(String message, int type);
}
