// Stand-in for SpellChecker of the maker's spell-check engine (com.obdelio.spellcheck.engine): it
// checks the words of its input against the word list of the selected language and suggests the
// words of that list that are a few edits away.
package com.obdelio.spellcheck.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * checkNext() finds the next error of the input and returns its kind: 0 no more error, 1 a word
 * with a learned automatic replacement, 2 an unknown word, 3 a known word with wrong
 * capitalization, 4 a word repeated, 5 a punctuation mark preceded by a space.
 */
public class SpellChecker
{
    private static final String[] PREFIXES = {
        "anti", "co", "counter", "de", "dis", "inter", "mis", "non", "over", "post", "pre", "re",
        "sub", "super", "un", "under"
    };

    private final DictionaryManager manager;
    private DictionaryManagerItem language;
    private CharSequence input = "";
    private int next;
    private String word;
    private int position;
    private String previousWord;
    private int previousEnd;

    private boolean ignoreCase, ignoreMixedCase, ignoreDigits, ignoreURL, ignoreDuplicates;
    private boolean checkPunctuation, allowCompound, allowPrefixes, allowFileExtensions;
    private boolean autoReplace;
    private int suggestionForce = 3;

    private final Set<String> temporary = new HashSet<>();
    private final Set<String> personal = new TreeSet<>();
    private final Map<String, String> autoReplacements = new HashMap<>();
    private final Map<String, List<String>> learnedSuggestions = new HashMap<>();
    private String personalPath;
    private boolean personalChanged;

    public SpellChecker(DictionaryManager manager)
    {
        this.manager = manager;
    }

    public DictionaryManagerItem[] listLanguages()
    {
        return manager.items.toArray(new DictionaryManagerItem[0]);
    }

    public void setSelectedLanguage(String name) throws IOException, SpellException
    {
        for (DictionaryManagerItem item : manager.items) {
            if (item.name.equalsIgnoreCase(name)) {
                item.load();
                language = item;
                return;
            }
        }
        throw new SpellException("no dictionary for language " + name);
    }

    public void setInput(CharSequence text)
    {
        input = text;
        next = 0;
        previousWord = null;
    }

    public int checkNext()
    {
        int length = input.length();
        while (next < length) {
            char c = input.charAt(next);
            if (!Character.isLetterOrDigit(c)) {
                if (checkPunctuation && ",;:.!?".indexOf(c) >= 0 && next > 0 &&
                    Character.isWhitespace(input.charAt(next - 1))) {
                    int start = next - 1;
                    while (start > 0 && Character.isWhitespace(input.charAt(start - 1))) {
                        --start;
                    }
                    if (start > 0 && Character.isLetterOrDigit(input.charAt(start - 1))) {
                        return report(start, next + 1, 5);
                    }
                }
                ++next;
                continue;
            }
            int start = next;
            int end = start + 1;
            while (end < length && (Character.isLetterOrDigit(input.charAt(end)) ||
                                    ("'\u2019-".indexOf(input.charAt(end)) >= 0 &&
                                     end + 1 < length &&
                                     Character.isLetter(input.charAt(end + 1))))) {
                ++end;
            }
            next = end;
            if (ignoreURL && isURL(start)) {
                while (next < length && !Character.isWhitespace(input.charAt(next))) {
                    ++next;
                }
                previousWord = null;
                continue;
            }
            if (allowFileExtensions && end + 1 < length && input.charAt(end) == '.') {
                int e = end + 1;
                while (e < length && Character.isLetterOrDigit(input.charAt(e))) {
                    ++e;
                }
                if (e - end - 1 <= 4 && Character.isLetter(input.charAt(end + 1)) &&
                    Character.isLowerCase(input.charAt(end + 1))) {
                    next = e;
                    previousWord = null;
                    continue;
                }
            }
            String w = input.subSequence(start, end).toString();
            int kind = check(w, start);
            previousWord = w;
            previousEnd = end;
            if (kind != 0) {
                return report(start, end, kind);
            }
        }
        return 0;
    }

    private int report(int start, int end, int kind)
    {
        position = start;
        word = input.subSequence(start, end).toString();
        next = end;
        return kind;
    }

    private boolean isURL(int start)
    {
        int end = start;
        while (end < input.length() && !Character.isWhitespace(input.charAt(end))) {
            ++end;
        }
        String chunk = input.subSequence(start, end).toString();
        return chunk.contains("://") || chunk.startsWith("www.") || chunk.startsWith("mailto:") ||
            chunk.indexOf('@') > 0;
    }

    private int check(String w, int start)
    {
        if (!ignoreDuplicates && previousWord != null && previousWord.equalsIgnoreCase(w) &&
            input.subSequence(previousEnd, start).toString().trim().isEmpty()) {
            return 4;
        }
        if (autoReplace && autoReplacements.containsKey(w)) {
            return 1;
        }
        boolean digits = w.chars().anyMatch(Character::isDigit);
        if ((digits && ignoreDigits) ||
            (ignoreMixedCase && !w.equals(w.toUpperCase()) &&
             !w.substring(1).equals(w.substring(1).toLowerCase()))) {
            return 0;
        }
        int kind = lookup(w);
        if (kind == 2 && allowCompound && w.indexOf('-') > 0) {
            kind = 0;
            for (String part : w.split("-")) {
                kind = Math.max(kind, lookup(part));
            }
        }
        if (kind == 2 && (w.endsWith("'s") || w.endsWith("\u2019s"))) {
            kind = lookup(w.substring(0, w.length() - 2));
        }
        if (kind == 2 && allowPrefixes) {
            String lower = w.toLowerCase();
            for (String prefix : PREFIXES) {
                if (lower.startsWith(prefix) && lower.length() > prefix.length() + 2) {
                    String rest = w.substring(prefix.length());
                    if (rest.startsWith("-")) {
                        rest = rest.substring(1);
                    }
                    if (lookup(rest) == 0) {
                        return 0;
                    }
                }
            }
        }
        return kind;
    }

    /**
     * 0 if w is known, 3 if it is known only with other capitals, 2 otherwise. A known word may be
     * written with a capital first letter or in capitals only.
     */
    private int lookup(String w)
    {
        if (known(w)) {
            return 0;
        }
        String lower = w.toLowerCase();
        boolean allCaps = w.equals(w.toUpperCase());
        boolean capitalized = w.substring(1).equals(w.substring(1).toLowerCase());
        if ((allCaps || capitalized) && known(lower)) {
            return 0;
        }
        String form = dictionaryForm(w);
        if (form == null) {
            return 2;
        }
        return (ignoreCase || allCaps) ? 0 : 3;
    }

    private boolean known(String w)
    {
        return (language != null && language.words.contains(w)) || temporary.contains(w) ||
            personal.contains(w);
    }

    private String dictionaryForm(String w)
    {
        String lower = w.toLowerCase();
        if (language != null && language.lowerCase.containsKey(lower)) {
            return language.lowerCase.get(lower);
        }
        for (String s : temporary) {
            if (s.equalsIgnoreCase(w)) {
                return s;
            }
        }
        for (String s : personal) {
            if (s.equalsIgnoreCase(w)) {
                return s;
            }
        }
        return null;
    }

    public String getWord()
    {
        return word;
    }

    public int getPosition()
    {
        return position;
    }

    public String getReplacement(String badWord)
    {
        return autoReplacements.get(badWord);
    }

    /**
     * The suggestions for the last word reported: those learned for it, its dictionary form, then
     * the words of the list at most 2 edits away (3 with a suggestion force of 5 or more), nearest
     * first, written with the word's capitals.
     */
    public Suggestions getSuggestions()
    {
        List<String> result = new ArrayList<>();
        if (word == null) {
            return new Suggestions(new String[0]);
        }
        List<String> learned = learnedSuggestions.get(word);
        if (learned != null) {
            result.addAll(learned);
        }
        String form = dictionaryForm(word);
        if (form != null && !result.contains(form)) {
            result.add(form);
        }
        int max = (suggestionForce >= 5) ? 3 : 2;
        String lower = word.toLowerCase();
        List<List<String>> byDistance = new ArrayList<>();
        for (int d = 0; d <= max; ++d) {
            byDistance.add(new ArrayList<>());
        }
        if (language != null) {
            for (String candidate : language.words) {
                if (Math.abs(candidate.length() - lower.length()) <= max) {
                    int d = distance(lower, candidate.toLowerCase(), max);
                    if (d > 0 && d <= max) {
                        byDistance.get(d).add(candidate);
                    }
                }
            }
        }
        boolean allCaps = word.equals(word.toUpperCase());
        boolean capital = Character.isUpperCase(word.charAt(0));
        int limit = result.size() + 2 * suggestionForce;
        for (List<String> list : byDistance) {
            list.sort(null);
            for (String s : list) {
                if (allCaps) {
                    s = s.toUpperCase();
                } else if (capital) {
                    s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                }
                if (result.size() < limit && !result.contains(s)) {
                    result.add(s);
                }
            }
        }
        return new Suggestions(result.toArray(new String[0]));
    }

    /**
     * Edit distance (insertion, deletion, substitution, transposition of neighbours) of a and b,
     * or max + 1 when it is larger than max.
     */
    static int distance(String a, String b, int max)
    {
        int n = a.length(), m = b.length();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; ++i) {
            d[i][0] = i;
        }
        for (int j = 0; j <= m; ++j) {
            d[0][j] = j;
        }
        for (int i = 1; i <= n; ++i) {
            int rowMin = Integer.MAX_VALUE;
            for (int j = 1; j <= m; ++j) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) &&
                    a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                }
                d[i][j] = v;
                rowMin = Math.min(rowMin, v);
            }
            if (rowMin > max) {
                return max + 1;
            }
        }
        return d[n][m];
    }

    /**
     * dictionary "&lt;personal&gt;" keeps the word in the personal dictionary; any other name
     * keeps it until this checker is gone.
     */
    public void learnWord(String w, String dictionary)
    {
        if ("<personal>".equals(dictionary)) {
            personalChanged |= personal.add(w);
        } else {
            temporary.add(w);
        }
    }

    public void learnSuggestion(String w, String suggestion, String dictionary)
    {
        List<String> list = learnedSuggestions.computeIfAbsent(w, k -> new ArrayList<>());
        list.remove(suggestion);
        list.add(0, suggestion);
    }

    public void learnAutoReplacement(String w, String replacement, String dictionary)
    {
        autoReplacements.put(w, replacement);
    }

    /**
     * The personal dictionary is the text file at path, one word a line; its words are read
     * here.
     */
    public void setPersonalDictionaryPath(String path)
    {
        personalPath = path;
        File file = new File(path);
        if (file.isFile()) {
            try {
                for (String w : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (w.trim().length() > 0) {
                        personal.add(w.trim());
                    }
                }
            } catch (IOException e) {
                // An unreadable file is rewritten by the next save.
            }
        }
    }

    public void savePersonalDictionaries() throws IOException
    {
        if (personalPath != null && personalChanged) {
            Files.write(new File(personalPath).toPath(), personal, StandardCharsets.UTF_8);
            personalChanged = false;
        }
    }

    public void setAutoReplace(boolean b) { autoReplace = b; }

    public void setIgnoreCase(boolean b) { ignoreCase = b; }

    public void setIgnoreMixedCase(boolean b) { ignoreMixedCase = b; }

    public void setIgnoreDigits(boolean b) { ignoreDigits = b; }

    public void setIgnoreURL(boolean b) { ignoreURL = b; }

    public void setIgnoreDuplicates(boolean b) { ignoreDuplicates = b; }

    public void setCheckPunctuation(boolean b) { checkPunctuation = b; }

    public void setAllowCompound(boolean b) { allowCompound = b; }

    public void setAllowPrefixes(boolean b) { allowPrefixes = b; }

    public void setAllowFileExtensions(boolean b) { allowFileExtensions = b; }

    public void setSuggestionForce(int force) { suggestionForce = force; }
}
