/*
 * Formats localized messages for the loader by passing up to three arguments to the Localizer; any
 * arguments after the third are dropped.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key, Object... args)
    {
        switch (args.length) {
        case 0: return localizer.msg(key);
        case 1: return localizer.msg(key, args[0]);
        case 2: return localizer.msg(key, args[0], args[1]);
        default: return localizer.msg(key, args[0], args[1], args[2]);
        }
    }
}
