package com.obdelio.xmledit.spell;

import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class SpellCheckerFactory
{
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
    
    private static HashMap definedDictionaries = new HashMap();
    private static DictionaryManager dictionaryManager = null;
    private static String[] availableLanguages = null;
    private static String[] availableLanguagesLocalized = null;
    private static String personalDictionaryPath = null;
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
    private static String lastSelectedLanguage = null;    
    private static boolean startFromCaret = true;
  
    private static IdentityHashMap nonSavedPersonalDictionaries = new IdentityHashMap();

    public SpellCheckerFactory(){}
  
    public static void defineDictionary(String name, URL location)
    {
        // A dictionary defined under an existing name replaces the earlier definition.
        definedDictionaries.put(name, new DefinedDictionary(name, location)); 
        // force recreation of DictionaryManager
        dictionaryManager = null;
        availableLanguages = null;
        availableLanguagesLocalized = null;
    }

    /**
     * Reads the static map, so every instance sees the same dictionaries, in no particular order.
     */
    public DefinedDictionary[] getDefinedDictionaries()
    {
        DefinedDictionary[] tab = new DefinedDictionary[definedDictionaries.size()];
        definedDictionaries.values().toArray(tab);
        return tab;
    }
    
    public static void setPersonalDictionaryPath(String personalDictionaryPath)
    {
        SpellCheckerFactory.personalDictionaryPath = personalDictionaryPath;
    }

    public static String getPersonalDictionaryPath() {
        return personalDictionaryPath;
    }
  
    public static void setIgnoreCase(boolean ignoreCase) 
    {
        SpellCheckerFactory.ignoreCase = ignoreCase;
    }

    public static boolean getIgnoreCase()
    {
        return ignoreCase;
    }
  
    public static void setIgnoreMixedCase(boolean ignoreMixedCase)
    {
        SpellCheckerFactory.ignoreMixedCase = ignoreMixedCase;
    }
  
    public static boolean getIgnoreMixedCase()
    {
        return ignoreMixedCase;
    }

    public static void setIgnoreDigits(boolean ignoreDigits)
    {
        SpellCheckerFactory.ignoreDigits = ignoreDigits;
    }
  
    public static boolean getIgnoreDigits()
    {
        return ignoreDigits;
    }

    public static void setIgnoreURL(boolean ignoreURL)
    {
        SpellCheckerFactory.ignoreURL = ignoreURL;
    }
  
    public static boolean getIgnoreURL()
    {
        return ignoreURL;
    }

    public static void setIgnoreDuplicates(boolean ignoreDuplicates)
    {
        SpellCheckerFactory.ignoreDuplicates = ignoreDuplicates;
    }

    public static boolean getIgnoreDuplicates()
    {
        return ignoreDuplicates;
    }

    public static void setCheckPunctuation(boolean checkPunctuation)
    {
        SpellCheckerFactory.checkPunctuation = checkPunctuation;
    }
  
    public static boolean getCheckPunctuation()
    {
        return checkPunctuation;
    }

    public static void setAllowCompound(boolean allowCompound)
    {
        SpellCheckerFactory.allowCompound = allowCompound;
    }

    public static boolean getAllowCompound()
    {
        return allowCompound;
    }

    public static void setAllowPrefixes(boolean allowPrefixes)
    {
        SpellCheckerFactory.allowPrefixes = allowPrefixes;
    }

    public static boolean getAllowPrefixes()
    {
        return allowPrefixes;
    }

    public static void setAllowFileExtensions(boolean allowFileExtensions)
    {
        SpellCheckerFactory.allowFileExtensions = allowFileExtensions;
    }

    public static boolean getAllowFileExtensions()
    {
        return allowFileExtensions;
    }

    public static void setMaxSuggestionForce(boolean maxSuggestionForce)
    {
        SpellCheckerFactory.maxSuggestionForce = maxSuggestionForce;
    }

    public static boolean getMaxSuggestionForce()
    {
        return maxSuggestionForce;
    }

    public static void setLastSelectedLanguage(String lastSelectedLanguage) 
    {
        SpellCheckerFactory.lastSelectedLanguage = lastSelectedLanguage;
    }

    public static String getLastSelectedLanguage()
    {
        return lastSelectedLanguage;
    }

    public static void setStartFromCaret(boolean startFromCaret)
    {
        SpellCheckerFactory.startFromCaret = startFromCaret;
    }

    public static boolean getStartFromCaret()
    {
        return startFromCaret;
    }


    /**
     * return an instance of SpellChecker. 
     * 
     * Configuration is done with : 
     * <p><ul>
     * <li>defineDictionary()</li>
     * <li>setXXX()</li>
     * </ul>
     *
     * @return new instance of SpellChecker or null if creation fail
     */
    public static SpellChecker createSpellChecker()
    {
        SpellChecker spellChecker = null;
        // Failures are swallowed here. Callers get null and must check for it.
        try {
            spellChecker = doCreateSpellChecker();
        }
        catch (IOException e) {
        }
        catch (SpellException e) {
        }	
        return spellChecker;
    }

    public static SpellChecker doCreateSpellChecker()
        throws IOException, SpellException
    {
        // A single DictionaryManager is shared by every checker. It is built lazily from the
        // defined dictionaries, in unspecified HashMap order, and rebuilt after defineDictionary
        // resets it.
        if (dictionaryManager == null) {
            dictionaryManager = new DictionaryManager();

            if (definedDictionaries.size() > 0) {
                Iterator iterator = definedDictionaries.values().iterator();
                while (iterator.hasNext()) {
                    DefinedDictionary d = (DefinedDictionary)iterator.next();
                    dictionaryManager.defineDictionary(d.name, d.location);
                } 
            }
        }
  
        SpellChecker spellChecker = new SpellChecker(dictionaryManager);
        DictionaryManagerItem[] tab = spellChecker.listLanguages();
        // Rejecting an empty list ensures availableLanguages has at least one entry, which the
        // fallback to index 0 below relies on.
        if (tab.length == 0) {
            throw new SpellException("no dictionaries");
        }

        // The language lists are built only once, from the first checker created after a reset.
        // Only defineDictionary clears them, so later checkers reuse the cached lists.
        if (availableLanguages == null
            || availableLanguagesLocalized == null) {
            availableLanguages = new String[tab.length]; 
            availableLanguagesLocalized = new String[tab.length];
  
            for (int i = 0; i < tab.length; i++) {
                DictionaryManagerItem d = tab[i];
                String tmp = d.name;

                if (tmp.endsWith("/default")) {
                    // Strips the 8-character "/default" suffix, so "en/default" becomes "en". The
                    // item's own name is also rewritten, so the spell checker lists the same short
                    // name.
                    tmp = d.name.substring(0, d.name.length() - 8);
                    d.name = tmp;
                }
  
                availableLanguages[i] = tmp ;
                availableLanguagesLocalized[i] = d.local;
            }
        }

        if (personalDictionaryPath != null) {
            spellChecker.setPersonalDictionaryPath(personalDictionaryPath);
        }

        spellChecker.setAutoReplace(true);
        configureSpellChecker(spellChecker);

        // "en" is the default language when present. Otherwise the first listed language is used.
        if (StringUtil.contains(availableLanguages, "en")) {
            spellChecker.setSelectedLanguage("en");
        } else {
            spellChecker.setSelectedLanguage(availableLanguages[0]);
        }

        return spellChecker;
    }

    public static void configureSpellChecker(SpellChecker spellChecker)
    {
        spellChecker.setIgnoreCase(ignoreCase);
        spellChecker.setIgnoreMixedCase(ignoreMixedCase);
        spellChecker.setIgnoreDigits(ignoreDigits);
        spellChecker.setIgnoreURL(ignoreURL);
        spellChecker.setIgnoreDuplicates(ignoreDuplicates);
        spellChecker.setCheckPunctuation(checkPunctuation);

        spellChecker.setAllowCompound(allowCompound);
        spellChecker.setAllowPrefixes(allowPrefixes);
        spellChecker.setAllowFileExtensions(allowFileExtensions);        
        // The maxSuggestionForce flag maps to a suggestion force of 5 when set and 3 otherwise.
        spellChecker.setSuggestionForce((maxSuggestionForce ? 5 : 3));       

        // Registering and then saving at once flushes every pending checker, this one included.
        // The pending set is therefore empty after each configuration.
        mustSavePersonalDictionaries(spellChecker);
        savePersonalDictionaries();
    }

    /**
     * add a spellChecker to the set of spellChecker to save 
     * the personal dictionnaries.
     * @param spellChecker a spellChecker
     */
    public static void mustSavePersonalDictionaries(SpellChecker spellChecker)
    {
        if (personalDictionaryPath == null) {
            return;
        }
        // The map is keyed by identity, so registering the same checker twice keeps a single
        // entry.
        nonSavedPersonalDictionaries.put(spellChecker, spellChecker);
    }


    /**
     * For each spellChecker , save the existing personal dictionnaries.
     */
    public static void savePersonalDictionaries()
    {
        if (personalDictionaryPath == null) {
            return;
        }

        int tabLen = nonSavedPersonalDictionaries.size(); 
        if (tabLen==0) {
            return; 
        }
  
        SpellChecker[] tab = new SpellChecker[tabLen];
        nonSavedPersonalDictionaries.values().toArray(tab);
        // The set is cleared before saving. A checker whose save throws IOException is not kept
        // for a later retry.
        nonSavedPersonalDictionaries.clear();
    
        int nbPass = 1;
        // With more than one checker, every checker saves a second time after all the others have
        // saved once.
        if (tabLen > 1) {
            // need 2 pass 
            nbPass = 2;
        }

        for (int i=0; i<nbPass; i++) {
            for (int j=0; j < tabLen; j++) {
                // Each save failure is ignored, so the remaining checkers are still saved.
                try {
                    tab[j].savePersonalDictionaries();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the cached arrays themselves, not copies. Both are null until a checker has been
     * created.
     */
    public static String[] getAvailableLanguages(boolean localized) {
        if (localized) {
            return availableLanguagesLocalized;
        } 
        return availableLanguages;
    }


    /** 
     * set the current language of spellChecker. If language is not
     * available for this spellChecker, try with generic language.
     * 
     * @param spellChecker the spellChecker to configure
     * @param langID langID to set
     * @return true if a language was selected
     */
    public static boolean selectLanguage(
        SpellChecker spellChecker, String langID)  
        throws IOException, SpellException
    {
        // Matching is tried in three steps, each case-insensitive: the full langID, then its first
        // five characters, then its first two. For example, "en_GB.UTF-8" tries "en_GB.UTF-8",
        // then "en-GB", then "en".
        if (spellChecker == null || langID == null) {
            return false;
        }

        // Before any checker has been created there is no language list, and this returns false.
        String[] tab = getAvailableLanguages(false);
        if (tab == null || tab.length == 0) {
            return false;
        }

        int nb = tab.length;
        
        int i;
        for (i = 0; i < nb; i++) {
            if (langID.equalsIgnoreCase(tab[i])) {
                spellChecker.setSelectedLanguage(tab[i]);
                return true;
            }
        }

        // if exact dialect not present then choose only language
        // eventually
    
        String tmpLang;
        int len = langID.length();
        char carSep;
    
        // Fallbacks need a two-letter language followed by '-' or '_' at index 2. Any other form
        // only succeeds on an exact match.
        if (len < 3) {
            return false;
        }
    
        carSep = langID.charAt(2);
    
        if (carSep != '-' && carSep != '_') {
            return false;
        }
    
        // is there a region part to the langID?
        //
        // example: "en-GB"
        RegionPart:
        if (len >= 5) {
            // Only a two-letter region is considered. "en-GB-x" is cut to "en-GB".
            tmpLang = langID.substring(0/*beginIndex*/, 5/*endIndex*/);
            if (carSep != '-') {
                // The '_' separator is normalized to '-' to match names such as "en-GB".
                tmpLang = tmpLang.replace('_', '-');
            }
    
            for (i = 0; i < nb; i++) {
                if (tmpLang.equalsIgnoreCase(tab[i])) {
                    spellChecker.setSelectedLanguage(tab[i]);
                    return true;
                }
            }
        }

        LanguagePart:
        {
            tmpLang = langID.substring(0/*beginIndex*/, 2/*endIndex*/);
            for (i = 0; i < nb; i++) {
                if (tmpLang.equalsIgnoreCase(tab[i])) {
                    spellChecker.setSelectedLanguage(tab[i]);
                    return true;
                }
            }
        }
    
        return false;
    }
}
