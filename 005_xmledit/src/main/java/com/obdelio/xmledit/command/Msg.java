/*
 * Static lookups of this package's localized messages with up to two format arguments, all through
 * one Localizer created for the Msg class.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.util.Localizer;

/**
 * The messages of this package (bundle MsgRes).
 */
final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object arg1)
    {
        return localizer.msg(key, arg1);
    }

    public static String msg(String key, Object arg1, Object arg2)
    {
        return localizer.msg(key, arg1, arg2);
    }
}
