package com.obdelio.xmledit.styledgadget;

/**
 * A box which shows a Swing component as an image instead of embedding it, such as a form
 * field. Subclasses render the component and give the baselines of its text.
 */
public abstract class ComponentImageBox extends Box implements TextLines
{
	protected ComponentImageBox(Style style)
	{
		super(style);
	}
}
