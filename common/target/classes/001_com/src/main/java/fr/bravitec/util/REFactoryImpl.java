package fr.bravitec.util;

import org.apache.regexp.CharacterIterator;
import org.apache.regexp.RECompiler;
import org.apache.regexp.REProgram;

// An implementation of REFactory based on Jakarta Regexp.

public class REFactoryImpl implements REFactory
{
    /**
     * Lets Jakarta Regexp scan any CharSequence through its CharacterIterator interface.
     */
    private static final class CharacterIteratorAdapter 
        implements CharacterIterator
    {
        private CharSequence chars;

        public CharacterIteratorAdapter(CharSequence chars)
        {
            this.chars = chars;
        }

        public char charAt(int pos)
        {
            return chars.charAt(pos);
        }

        public boolean isEnd(int pos)
        {
            // Any position at or past the length counts as the end.
            return (pos >= chars.length());
        }

        public String substring(int begin)
        {
            return CharSequenceUtil.substring(chars, begin);
        }

        public String substring(int begin, int end)
        {
            return CharSequenceUtil.substring(chars, begin, end);
        }
    }

    private static final class REImpl implements RE
    {
        private org.apache.regexp.RE impl;

        public REImpl(REProgram program, int options)
        {
            int flags = 0;

            // Each REFactory option bit maps to one Jakarta flag. Other bits are ignored.
            if ((options & REFactory.CASE_INSENSITIVE) != 0)
                flags |= org.apache.regexp.RE.MATCH_CASEINDEPENDENT;
            if ((options & REFactory.MULTI_LINE) != 0)
                flags |= org.apache.regexp.RE.MATCH_MULTILINE;
            if ((options & REFactory.SINGLE_LINE) != 0)
                flags |= org.apache.regexp.RE.MATCH_SINGLELINE;

            impl = new org.apache.regexp.RE(program, flags);
        }

        public boolean search(String input)
        {
            return impl.match(input);
        }

        public REMatch[] getMatch(String input, int from)
        {
            if (!impl.match(input, from))
                return null;

            return getMatch();
        }

        public REMatch[] getMatch(CharSequence input, int from)
        {
            if (!impl.match(new CharacterIteratorAdapter(input), from))
                return null;

            return getMatch();
        }

        /**
         * Reads the state left by the last successful match. Entry 0 is the whole match, then one
         * entry per group.
         */
        private REMatch[] getMatch()
        {
            REMatch[] result = new REMatch[impl.getParenCount()];

            for (int i = 0; i < result.length; ++i)
            {
                result[i] = new REMatch(impl.getParenStart(i), 
                    impl.getParenEnd(i), impl.getParen(i));
            }

            return result;
        }
    }

    private RECompiler compiler = new RECompiler();

    public RE createRE(String pattern, int options)
        throws RESyntaxException
    {
        REProgram program = null;

        try
        {
            program = compiler.compile(pattern);
        }
        catch (org.apache.regexp.RESyntaxException x)
        {
            // The Jakarta exception is wrapped so callers only see this package's exception type.
            throw new RESyntaxException(x);
        }

        return new REImpl(program, options);
    }
}
