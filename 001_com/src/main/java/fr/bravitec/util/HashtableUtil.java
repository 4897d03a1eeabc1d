package fr.bravitec.util;

import java.util.Hashtable;

/**
 * Helpers for Hashtables.
 */
public class HashtableUtil
{
    /**
     * Returns the values of the table, which must all be Strings.
     */
    public static String[] getAllElements(Hashtable table)
    {
        return (String[]) table.values().toArray(new String[table.size()]);
    }
}
