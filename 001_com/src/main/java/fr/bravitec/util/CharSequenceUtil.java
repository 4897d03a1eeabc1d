/*
 * Provides String-style substring and search on CharSequence values, reading them one char at a
 * time through charAt. indexOf and lastIndexOf scan candidate start positions and share matches()
 * for the comparison at each position, with optional case folding.
 */
package fr.bravitec.util;

/**
 * String operations on a {@link CharSequence}.
 */
public class CharSequenceUtil
{
    public static String substring(CharSequence chars, int begin)
    {
        return substring(chars, begin, chars.length());
    }

    public static String substring(CharSequence chars, int begin, int end)
    {
        // begin must not exceed end: a negative capacity makes the StringBuffer constructor throw.
        StringBuffer buffer = new StringBuffer(end - begin);
        for (int i = begin; i < end; ++i)
            buffer.append(chars.charAt(i));
        return buffer.toString();
    }

    /**
     * Like String.indexOf(String,int): returns the first index at or after from where searched
     * occurs, or -1.
     */
    public static int indexOf(CharSequence chars, String searched, int from,
                              boolean ignoreCase)
    {
        // Last start at which searched still fits. It is negative when searched is longer, so the
        // loop is skipped and -1 returned. Example: chars abcabc, searched bc, from 2 gives last
        // 4, and the match is found at 4.
        int last = chars.length() - searched.length();
        for (int i = Math.max(from, 0); i <= last; ++i)
        {
            if (matches(chars, i, searched, ignoreCase))
                return i;
        }
        return -1;
    }

    /**
     * Like String.lastIndexOf(String,int): returns the last index at or before from where searched
     * occurs, or -1.
     */
    public static int lastIndexOf(CharSequence chars, String searched, int from,
                                  boolean ignoreCase)
    {
        // Capping from at length minus searched length keeps every comparison inside chars; a
        // negative from skips the loop and gives -1.
        for (int i = Math.min(from, chars.length() - searched.length()); i >= 0; --i)
        {
            if (matches(chars, i, searched, ignoreCase))
                return i;
        }
        return -1;
    }

    private static boolean matches(CharSequence chars, int at, String searched,
                                   boolean ignoreCase)
    {
        for (int j = 0; j < searched.length(); ++j)
        {
            char c1 = chars.charAt(at + j);
            char c2 = searched.charAt(j);
            // With ignoreCase, both the upper-case and the lower-case forms are compared, since
            // some characters fold one way only.
            if (c1 != c2 && (!ignoreCase ||
                Character.toUpperCase(c1) != Character.toUpperCase(c2) &&
                Character.toLowerCase(c1) != Character.toLowerCase(c2)))
                return false;
        }
        return true;
    }
}
