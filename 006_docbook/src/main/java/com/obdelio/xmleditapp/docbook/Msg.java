/*
 * Looks up this package's localized messages, with up to two arguments, through one Localizer
 * bound to the Msg class.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    { return localizer.msg(key); }

    public static String msg(String key, Object arg)
    { return localizer.msg(key, arg); }

    public static String msg(String key, Object arg1, Object arg2)
    { return localizer.msg(key, arg1, arg2); }
}
