/*
 * Gives the localized message of a key through one shared Localizer.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key)
	{
		return localizer.msg(key);
	}
}
