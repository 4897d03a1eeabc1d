package com.obdelio.xmledit.styledgadget;

/**
 * A {@link Styled} gadget whose Style can be changed.
 */
public interface Styleable extends Styled
{
	void setStyle(Style style);
}
