package com.obdelio.xmledit.rng.doctype;

/**
 * How often a pattern occurs: exactly once (0), optional (1, choice with empty), zero or more
 * (2, choice of oneOrMore with empty) or one or more (3, oneOrMore).
 */
final class Occurrence
{
    public int occurrence;
    /**
     * The repeated or optional pattern; the pattern itself for occurrence 0.
     */
    public Pattern pattern;

    private Occurrence(int occurrence, Pattern pattern)
    {
        this.occurrence = occurrence;
        this.pattern = pattern;
    }

    public static Occurrence which(Pattern pattern)
    {
        if (pattern instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) pattern;
            Pattern p = null;

            if (choice.pattern1 == EmptyPattern.INSTANCE) {
                p = choice.pattern2;
            } else if (choice.pattern2 == EmptyPattern.INSTANCE) {
                p = choice.pattern1;
            }

            if (p != null) {
                return (p instanceof OneOrMorePattern) ?
                    new Occurrence(2, ((OneOrMorePattern) p).pattern) :
                    new Occurrence(1, p);
            }
        } else if (pattern instanceof OneOrMorePattern) {
            return new Occurrence(3, ((OneOrMorePattern) pattern).pattern);
        }

        return new Occurrence(0, pattern);
    }
}
