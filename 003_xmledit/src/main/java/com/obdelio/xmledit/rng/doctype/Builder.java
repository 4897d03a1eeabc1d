/*
 * Builds choice, group, interleave and one-or-more patterns while folding away notAllowed and
 * empty operands and repeated alternatives, then interns each new composite in a map keyed by the
 * patterns' own equals and hashCode, so equal results share one instance. Every interned pattern
 * stays in the map for the life of the Builder.
 */
package com.obdelio.xmledit.rng.doctype;

import java.util.HashMap;

/**
 * Makes the composite Patterns. Results are simplified (notAllowed and empty operands, repeated
 * alternatives) and interned, so that equal patterns are the same object and derivatives stay
 * small.
 */
final class Builder
{
    private HashMap patterns = new HashMap();

    public Pattern makeChoice(Pattern pattern1, Pattern pattern2)
    {
        // notAllowed is the identity of choice; if pattern1 is already among pattern2's
        // alternatives, e.g. makeChoice(a, choice(a, b)), pattern2 is returned unchanged.
        if (pattern1 == NotAllowedPattern.INSTANCE ||
            isAlternative(pattern1, pattern2)) {
            return pattern2;
        }
        if (pattern2 == NotAllowedPattern.INSTANCE ||
            isAlternative(pattern2, pattern1)) {
            return pattern1;
        }

        return intern(new ChoicePattern(pattern1, pattern2));
    }

    public Pattern makeGroup(Pattern pattern1, Pattern pattern2)
    {
        // notAllowed absorbs a group and empty is its identity, so group(notAllowed, x) and
        // group(x, empty) both return the first operand.
        if (pattern1 == NotAllowedPattern.INSTANCE ||
            pattern2 == EmptyPattern.INSTANCE) {
            return pattern1;
        }
        if (pattern2 == NotAllowedPattern.INSTANCE ||
            pattern1 == EmptyPattern.INSTANCE) {
            return pattern2;
        }

        return intern(new GroupPattern(pattern1, pattern2));
    }

    public Pattern makeInterleave(Pattern pattern1, Pattern pattern2)
    {
        if (pattern1 == NotAllowedPattern.INSTANCE ||
            pattern2 == EmptyPattern.INSTANCE) {
            return pattern1;
        }
        if (pattern2 == NotAllowedPattern.INSTANCE ||
            pattern1 == EmptyPattern.INSTANCE) {
            return pattern2;
        }

        return intern(new InterleavePattern(pattern1, pattern2));
    }

    public Pattern makeOneOrMore(Pattern pattern)
    {
        // oneOrMore of an existing OneOrMorePattern is returned as is, since repeating it again
        // matches the same content.
        if (pattern == NotAllowedPattern.INSTANCE ||
            pattern == EmptyPattern.INSTANCE ||
            pattern instanceof OneOrMorePattern) {
            return pattern;
        }

        return intern(new OneOrMorePattern(pattern));
    }

    /**
     * Tells whether pattern is choice itself or one of its alternatives.
     */
    private static boolean isAlternative(Pattern pattern, Pattern choice)
    {
        // Walks the right spine of nested choices in a loop and recurses into each left operand,
        // comparing by identity, which interning makes meaningful.
        while (choice != pattern) {
            if (!(choice instanceof ChoicePattern)) {
                return false;
            }
            if (isAlternative(pattern, ((ChoicePattern) choice).pattern1)) {
                return true;
            }
            choice = ((ChoicePattern) choice).pattern2;
        }

        return true;
    }

    private Pattern intern(Pattern pattern)
    {
        Pattern p = (Pattern) patterns.get(pattern);
        if (p == null) {
            patterns.put(pattern, pattern);
            p = pattern;
        }

        return p;
    }
}
