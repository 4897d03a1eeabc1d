package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * Names used by XInclude. The literal xi: prefix serves documents that are not namespace-aware.
 */
interface XIncludeConstants
{
    static final Name XI_INCLUDE_NAME     = Name.get("xi:include");
    static final Name XI_FALLBACK_NAME    = Name.get("xi:fallback");
    static final Name XMLNS_XI_NAME       = Name.get("xmlns:xi");
    static final Name HREF_NAME           = Name.get("href");
    static final Name XPOINTER_NAME       = Name.get("xpointer");
    static final Name PARSE_NAME          = Name.get("parse");
    static final Name ENCODING_NAME       = Name.get("encoding");
}
