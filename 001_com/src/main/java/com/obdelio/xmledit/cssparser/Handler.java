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

    /**
     * Called for "@namespace prefix? uri;"; prefix is null for the default namespace.
     */
    void namespace(String prefix, String uri);

    /**
     * Called for any other unknown at-rule, with its name (without '@') and the source text of
     * its arguments and of its block (each null when absent).
     */
    void atRule(String name, String arguments, String block);

    void error(URL url, int lineNumber, int columnNumber, String message);
}
