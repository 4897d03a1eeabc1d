package com.obdelio.xmledit.doc;

/**
 * Base class for standard one-to-one inclusion marks.
 *
 * @see SimpleInclusionMark
 */
public abstract class StandardInclusionMark extends SimpleInclusionMark
{
}
