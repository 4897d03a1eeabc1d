// Stand-in for DictionaryManagerItem of the maker's spell-check engine (com.obdelio.spellcheck.engine).
package com.obdelio.spellcheck.engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A language of a DictionaryManager: its name (e.g. "en/default"), the name shown to the user and
 * its word list, read once from a text file of words separated by white space.
 */
public class DictionaryManagerItem
{
    public String name;
    public String local;

    final URL location;
    /** The words as written, and the lower-case form of each mapped to one written form. */
    Set<String> words;
    Map<String, String> lowerCase;

    DictionaryManagerItem(String name, URL location)
    {
        this.name = name;
        this.location = location;
        String lang = name.replaceFirst("/.*", "").replace('_', '-');
        local = Locale.forLanguageTag(lang).getDisplayName();
        if (local.length() == 0) {
            local = name;
        }
    }

    void load() throws IOException
    {
        if (words != null) {
            return;
        }
        String text;
        try (InputStream in = location.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> set = new HashSet<>();
        Map<String, String> lower = new HashMap<>();
        for (String w : text.split("\\s+")) {
            if (w.length() > 0) {
                set.add(w);
                lower.putIfAbsent(w.toLowerCase(), w);
            }
        }
        words = set;
        lowerCase = lower;
    }
}
