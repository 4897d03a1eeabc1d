// Stand-in for DictionaryManager of the maker's spell-check engine (com.obdelio.spellcheck.engine):
// each language is a plain word list. English ("en/default") is only the small list shipped beside
// this class (en.txt), never a system word list, so suggestions are the same on every machine.
package com.obdelio.spellcheck.engine;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager
{
    final List<DictionaryManagerItem> items = new ArrayList<>();

    public DictionaryManager()
    {
        URL url = DictionaryManager.class.getResource("en.txt");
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
