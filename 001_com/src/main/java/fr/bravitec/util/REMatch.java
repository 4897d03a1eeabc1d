package fr.bravitec.util;

/**
 * The part of the input matched by a regular expression or by one of its groups. A group that
 * took no part in the match has start index -1 and null text. The end index is start plus the
 * text length, so only start and text are kept.
 */
public class REMatch
{
    private int start;
    private String text;

    public REMatch(int start, int end, String text)
    {
        this.start = start;
        this.text = text;
    }

    public int getStartIndex()
    {
        return start;
    }

    public String getText()
    {
        return text;
    }
}
