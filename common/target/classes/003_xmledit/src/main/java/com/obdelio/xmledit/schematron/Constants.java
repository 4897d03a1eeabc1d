package com.obdelio.xmledit.schematron;

interface Constants
{
    /**
     * Both start with '#', which cannot occur in an XML name, so they cannot clash with user phase
     * or pattern ids.
     */
    String DEFAULT_PHASE = "#DEFAULT";
    String ALL_PATTERNS = "#ALL";
}
