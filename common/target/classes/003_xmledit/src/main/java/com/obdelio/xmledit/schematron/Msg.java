package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
    /**
     * The Class given to the Localizer. It is filled during static initialization, so classForName
     * runs at most once here.
     */
    static Class cachedClass;
    private static Localizer localizer =
	new Localizer(cachedClass != null? cachedClass : (cachedClass = classForName("com.obdelio.xmledit.schematron.Msg")));

    public static String msg(String key)
    { return localizer.msg(key); }

    public static String msg(String key, Object arg)
    { return localizer.msg(key, arg); }

    public static String msg(String key, Object arg1, Object arg2)
    { return localizer.msg(key, arg1, arg2); }

    public static String msg(String key, Object arg1, Object arg2, Object arg3)
    { return localizer.msg(key, arg1, arg2, arg3); }

    public static String msg(String key, Object arg1, Object arg2, Object arg3, Object arg4)
    { return localizer.msg(key, arg1, arg2, arg3, arg4); }

    public static String msg(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
    { return localizer.msg(key, arg1, arg2, arg3, arg4, arg5); }

    static Class classForName(String name)
    {
        try {
	    return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A static initializer cannot throw a checked exception, so the failure is rethrown as
            // an Error.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
