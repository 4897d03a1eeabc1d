package fr.bravitec.util;

import java.util.Arrays;

/**
 * Sorts arrays in place.
 */
public class QuickSort
{
    /**
     * Orders two objects: negative, zero or positive as the first comes before, with or after the
     * second.
     */
    public interface Compare
    {
        int compare(Object o1, Object o2);
    }

    public static void sort(Object[] list, Compare compare)
    {
        sort(list, 0, list.length - 1, compare);
    }

    /**
     * Sorts list[first] to list[last], both inclusive.
     */
    public static void sort(Object[] list, int first, int last, Compare compare)
    {
        Arrays.sort(list, first, last + 1, compare::compare);
    }

    public static void sort(String[] list)
    {
        Arrays.sort(list);
    }
}
