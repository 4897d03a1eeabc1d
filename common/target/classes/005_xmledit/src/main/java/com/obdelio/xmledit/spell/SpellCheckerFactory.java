package com.obdelio.xmledit.spell;

import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static holder for spell-checking options and a lazily built SpellChecker. An option that
 * actually changes discards the cached checker and its language lists, and the next
 * getSpellChecker() call rebuilds them.
 */
public class SpellCheckerFactory
{
    public SpellCheckerFactory()
    {
    }

    public static final class DefinedDictionary
    {
        public String name;
        public URL location;

        public DefinedDictionary(String name, URL location)
        {
            this.name = name;
            this.location = location;
        }
    }

    //--------------------------------------------------------------------------

    private static HashMap definedDictionaries = new HashMap();

    public static void defineDictionary(String name, URL location)
    {
        // Redefining an existing name replaces its entry. The dictionary manager is dropped too,
        // so the next build registers every defined dictionary again.
        definedDictionaries.put(name, new DefinedDictionary(name, location));
        dictionaryManager = null;

        discardSpellChecker();
    }

    private static void discardSpellChecker()
    {
        // dictionaryManager is kept here; only defineDictionary() forces it to be rebuilt.
        spellChecker = null;        
        availableLanguages = null; 
        availableLanguagesLocalized = null; 
    }

    public DefinedDictionary[] getDefinedDictionaries()
    {
        DefinedDictionary[] array = 
            new DefinedDictionary[definedDictionaries.size()];
        // The order follows HashMap iteration and is unspecified.
        definedDictionaries.values().toArray(array);
        return array;
    }

    //--------------------------------------------------------------------------

    public static void setPersonalDictionaryPath(String path)
    {
        // Setting the same path again keeps the cached checker.
        if (!MiscUtil.eq(path, personalDictionaryPath)) {
            personalDictionaryPath = path;
            discardSpellChecker();
        }
    }

    public static String getPersonalDictionaryPath()
    {
        return personalDictionaryPath;
    }

    public static void setIgnoreCase(boolean ignoreCase)
    {
        if (ignoreCase != SpellCheckerFactory.ignoreCase) {
            SpellCheckerFactory.ignoreCase = ignoreCase;
            discardSpellChecker();
        }
    }

    public static boolean getIgnoreCase()
    {
        return ignoreCase;
    }

    public static void setIgnoreMixedCase(boolean ignoreMixedCase)
    {
        if (ignoreMixedCase != SpellCheckerFactory.ignoreMixedCase) {
            SpellCheckerFactory.ignoreMixedCase = ignoreMixedCase;
            discardSpellChecker();
        }
    }

    public static boolean getIgnoreMixedCase()
    {
        return ignoreMixedCase;
    }

    public static void setIgnoreDigits(boolean ignoreDigits)
    {
        if (ignoreDigits != SpellCheckerFactory.ignoreDigits) {
            SpellCheckerFactory.ignoreDigits = ignoreDigits;
            discardSpellChecker();
        }
    }

    public static boolean getIgnoreDigits()
    {
        return ignoreDigits;
    }

    public static void setIgnoreURL(boolean ignoreURL)
    {
        if (ignoreURL != SpellCheckerFactory.ignoreURL) {
            SpellCheckerFactory.ignoreURL = ignoreURL;
            discardSpellChecker();
        }
        
    }

    public static boolean getIgnoreURL()
    {
        return ignoreURL;
    }

    public static void setIgnoreDuplicates(boolean ignoreDuplicates)
    {
        if (ignoreDuplicates != SpellCheckerFactory.ignoreDuplicates) {
            SpellCheckerFactory.ignoreDuplicates = ignoreDuplicates;
            discardSpellChecker();
        }
    }

    public static boolean getIgnoreDuplicates()
    {
        return ignoreDuplicates;
    }

    public static void setCheckPunctuation(boolean punctuationError)
    {
        if (punctuationError != checkPunctuation) {
            checkPunctuation = punctuationError;
            discardSpellChecker();
        }
    }

    public static boolean getCheckPunctuation()
    {
        return checkPunctuation;
    }

    public static void setAllowCompound(boolean allowCompound)
    {
        if (allowCompound != SpellCheckerFactory.allowCompound) {
            SpellCheckerFactory.allowCompound = allowCompound;
            discardSpellChecker();
        }
    }

    public static boolean getAllowCompound()
    {
        return allowCompound;
    }

    public static void setAllowPrefixes(boolean allowPrefixes)
    {
        if (allowPrefixes != SpellCheckerFactory.allowPrefixes) {
            SpellCheckerFactory.allowPrefixes = allowPrefixes;
            discardSpellChecker();
        }
    }

    public static boolean getAllowPrefixes()
    {
        return allowPrefixes;
    }

    public static void setAllowFileExtensions(boolean allowFileExtensions)
    {
        if (allowFileExtensions != SpellCheckerFactory.allowFileExtensions) {
            SpellCheckerFactory.allowFileExtensions = allowFileExtensions;
            discardSpellChecker();
        }
    }

    public static boolean getAllowFileExtensions()
    {
        return allowFileExtensions;
    }

    public static void setMaxSuggestionForce(boolean maxSuggestionForce)
    {
        if (maxSuggestionForce != SpellCheckerFactory.maxSuggestionForce) {
            SpellCheckerFactory.maxSuggestionForce = maxSuggestionForce;
            discardSpellChecker();
        }
    }

    public static boolean getMaxSuggestionForce()
    {
        return maxSuggestionForce;
    }

    //--------------------------------------------------------------------------

    public static void setSelectedLanguage(String selectedLanguage)
    {
        // Changing the language rebuilds the whole checker rather than switching the existing one.
        if (!MiscUtil.eq(selectedLanguage, SpellCheckerFactory.selectedLanguage)) {
            SpellCheckerFactory.selectedLanguage = selectedLanguage;
            discardSpellChecker();
        }
    }

    public static String getSelectedLanguage()
    {
        return selectedLanguage;
    }

    //--------------------------------------------------------------------------

    public static SpellChecker getSpellChecker()
    {
        // On IOException or SpellException the checker stays null and null is returned. The
        // language lists also remain null, and the next call tries again.
        if (spellChecker == null) {
            String[][] languages = new String[2][];

            try {
                spellChecker = createSpellChecker(languages);

                availableLanguages = languages[0];
                availableLanguagesLocalized = languages[1];
            } catch (IOException ignored) {
            } catch (SpellException ignored) {
            }
        }

        return spellChecker;
    }

    private static SpellChecker createSpellChecker(String[][] result)
        throws IOException, SpellException
    {
        if (dictionaryManager == null) {
            dictionaryManager = new DictionaryManager();

            // Guarded because the do-while calls next() before hasNext(); on an empty map that
            // would throw NoSuchElementException.
            if (definedDictionaries.size() > 0) {
                Iterator iter = definedDictionaries.values().iterator();
                do {
                    DefinedDictionary dict = (DefinedDictionary)iter.next();
                    dictionaryManager.defineDictionary(dict.name, dict.location);                        
                } while (iter.hasNext());
            }
        }

        SpellChecker checker = new SpellChecker(dictionaryManager);

        if (personalDictionaryPath != null) {
            checker.setPersonalDictionaryPath(personalDictionaryPath);
        }

        checker.setIgnoreCase(ignoreCase);
        checker.setIgnoreMixedCase(ignoreMixedCase);
        checker.setIgnoreDigits(ignoreDigits);
        checker.setIgnoreURL(ignoreURL);
        checker.setIgnoreDuplicates(ignoreDuplicates);

        checker.setCheckPunctuation(checkPunctuation);
        checker.setAllowCompound(allowCompound);
        checker.setAllowPrefixes(allowPrefixes);
        checker.setAllowFileExtensions(allowFileExtensions);

        // Suggestion force is 5 when maxSuggestionForce is set, otherwise 3.
        checker.setSuggestionForce((maxSuggestionForce)?5:3);

        DictionaryManagerItem[] items = checker.listLanguages();
        // Failing here makes getSpellChecker() return null, and it guarantees that languages[0]
        // below exists.
        if (items.length == 0) {
            throw new SpellException("no dictionaries");
        }

        String[] languages = new String[items.length];
        String[] localizedLanguages = new String[items.length];

        for (int i = 0; i < items.length; ++i) {
            DictionaryManagerItem item = items[i];

            // Turns ".../default" into "...".

            String language = item.name;
            // For example "en/default" becomes "en". item.name is rewritten in place as well.
            if (language.endsWith("/default")) {
                String suffix = "/default";
                language = language.substring(0, language.length()-suffix.length());
                item.name = language;
            }

            languages[i] = language;
            localizedLanguages[i] = item.local;
        }

        // Select one by default.

        String selected = null;
        // Fallback order: the previously selected language if it is still listed, then "en", then
        // the first listed language.
        if (selectedLanguage!=null && 
            StringUtil.contains(languages, selectedLanguage))
        {
            selected = selectedLanguage;
        }

        if (selected == null) {
            if (StringUtil.contains(languages, "en")) {
                selected = "en";
            } else {
                selected = languages[0];
            }
        }

        checker.setSelectedLanguage(selected);

        // result may be null when the caller does not need the language lists.
        if (result != null) {
            result[0] = languages;
            result[1] = localizedLanguages;
        }

        return checker;
    }

    //--------------------------------------------------------------------------

    public static String[] getAvailableLanguages(boolean localized)
    {
        // Null until getSpellChecker() has succeeded, and null again after any change discards the
        // checker.
        return (localized) ? 
            availableLanguagesLocalized : availableLanguages;
    }

    //--------------------------------------------------------------------------

    private static String personalDictionaryPath = null; 
    /**
     * Defaults applied to every newly built checker until a setter changes them.
     */
    private static boolean ignoreCase = false; 
    private static boolean ignoreMixedCase = false; 
    private static boolean ignoreDigits = true; 
    private static boolean ignoreURL = true; 
    private static boolean ignoreDuplicates = false;
    private static boolean checkPunctuation = false;
    private static boolean allowCompound = true; 
    private static boolean allowPrefixes = true; 
    private static boolean allowFileExtensions = true; 
    private static boolean maxSuggestionForce = false; 

    // See discardSpellChecker().

    private static DictionaryManager dictionaryManager = null;
    /**
     * The requested language. Unlike the fields below, it survives discardSpellChecker(), and it
     * is honoured only if the rebuilt checker lists it.
     */
    private static String selectedLanguage = null;
    private static SpellChecker spellChecker = null;
    private static String[] availableLanguages = null;
    private static String[] availableLanguagesLocalized = null;
}
