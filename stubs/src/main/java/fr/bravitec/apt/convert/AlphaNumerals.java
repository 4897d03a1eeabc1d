// Stand-in for AlphaNumerals of the APT converter (fr.bravitec.apt.convert).
package fr.bravitec.apt.convert;

public class AlphaNumerals
{
    /** 1 is "a", 26 "z", 27 "aa", 28 "ab"; upper case unless lowerCase. */
    public static String toString(int n, boolean lowerCase)
    {
        StringBuilder b = new StringBuilder();

        for (; n > 0; n = (n - 1) / 26) {
            b.insert(0, (char) ((lowerCase ? 'a' : 'A') + (n - 1) % 26));
        }
        return b.toString();
    }
}
