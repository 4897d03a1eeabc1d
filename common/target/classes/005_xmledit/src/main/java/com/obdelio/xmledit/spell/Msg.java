package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
    static Class msgClass;

    /**
     * msgClass is still null at this point, so the first branch always runs and caches the class
     * handed to the Localizer.
     */
    private static Localizer localizer = new Localizer(
        msgClass==null ? (msgClass=classForName("com.obdelio.xmledit.spell.Msg")) : msgClass);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object arg)
    {
        return localizer.msg(key, arg);
    }

    public static String msg(String key, Object arg1, Object arg2)
    {
        return localizer.msg(key, arg1, arg2);
    }

    public static String msg(String key, Object arg1, Object arg2, Object arg3)
    {
        return localizer.msg(key, arg1, arg2, arg3);
    }

    public static String msg(String key, Object arg1, Object arg2, Object arg3,
                             Object arg4)
    {
        return localizer.msg(key, arg1, arg2, arg3, arg4);
    }

    public static String msg(String key, Object arg1, Object arg2, Object arg3,
                             Object arg4, Object arg5)
    {
        return localizer.msg(key, arg1, arg2, arg3, arg4, arg5);
    }

    // ------------------------------------------------------------------------

    static Class classForName(String className)
    {
        // Rethrown as an Error because a checked exception cannot escape the static initializer
        // that calls this.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
