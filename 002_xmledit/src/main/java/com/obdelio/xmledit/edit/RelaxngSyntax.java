package com.obdelio.xmledit.edit;

/**
 * The syntaxes of a RELAX NG schema.
 */
public interface RelaxngSyntax
{
    public static final int UNKNOWN_SYNTAX = 0;
    public static final int XML_SYNTAX = 1;
    public static final int COMPACT_SYNTAX = 2;
}
