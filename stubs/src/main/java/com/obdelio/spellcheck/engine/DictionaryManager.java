// Stand-in for DictionaryManager of the maker's spell-check engine (com.obdelio.spellcheck.engine):
// each language is a plain word list. English ("en/default") is /usr/share/dict/words when present,
// otherwise the small list shipped beside this class (en.txt).
package com.obdelio.spellcheck.engine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager
{
    final List<DictionaryManagerItem> items = new ArrayList<>();

    public DictionaryManager()
    {
        URL url = DictionaryManager.class.getResource("en.txt");
        File words = new File("/usr/share/dict/words");
        if (words.isFile()) {
            try {
                url = words.toURI().toURL();
            } catch (MalformedURLException e) {
                // Keep the shipped list.
            }
        }
        items.add(new DictionaryManagerItem("en/default", url));
    }

    /**
     * Adds the language name, whose words are in the text file at location. A name already
     * defined gets the new list.
     */
    public void defineDictionary(String name, URL location)
    {
        items.removeIf(item -> item.name.equals(name));
        items.add(new DictionaryManagerItem(name, location));
    }
}
