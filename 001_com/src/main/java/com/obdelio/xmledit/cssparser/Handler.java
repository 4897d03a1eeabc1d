package com.obdelio.xmledit.cssparser;

import java.net.URL;

/**
 * Receives the events of a {@link Parser}. The begin methods that return a boolean return false
 * to have the parser skip the construct (its end method is then not called).
 */
public interface Handler {
    /**
     * Called for the parsed style sheet (importSpec null) and before each @import is loaded
     * (base is then the importing sheet).
     */
    boolean beginStyleSheet(URL base, String importSpec, String[] media);
    void endStyleSheet(URL base, String importSpec, String[] media);

    boolean beginMedia(String[] media);
    void endMedia();

    boolean beginPage(String name, String pseudoPage);
    void endPage();

    boolean beginFontFace();
    void endFontFace();

    void beginRule();
    void endRule();

    void beginSelectors();
    void selector(SelectorComponent[] components);
    void endSelectors();

    void beginProperties();
    void property(String name, ValueComponent[] value, boolean important);
    void endProperties();

    void error(URL url, int lineNumber, int columnNumber, String message);
}
