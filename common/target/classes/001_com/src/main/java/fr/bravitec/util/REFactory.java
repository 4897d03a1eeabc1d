package fr.bravitec.util;

public interface REFactory
{
    /**
     * The options are bit flags that may be ORed together; for example CASE_INSENSITIVE |
     * MULTI_LINE is 0x0003.
     */
    public static final int CASE_INSENSITIVE = 0x0001;
    public static final int MULTI_LINE = 0x0002;
    public static final int SINGLE_LINE = 0x0004;

    RE createRE(String pattern, int options) throws RESyntaxException;
}
