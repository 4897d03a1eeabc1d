// Stand-in for RomanNumerals of the APT converter (fr.bravitec.apt.convert).
package fr.bravitec.apt.convert;

public class RomanNumerals
{
    private static final int[] VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static final String[] DIGITS =
        { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };

    /** 4 is "iv", 1999 "mcmxcix"; upper case unless lowerCase. */
    public static String toString(int n, boolean lowerCase)
    {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < VALUES.length; ++i) {
            for (; n >= VALUES[i]; n -= VALUES[i]) {
                b.append(DIGITS[i]);
            }
        }
        return lowerCase ? b.toString() : b.toString().toUpperCase();
    }
}
