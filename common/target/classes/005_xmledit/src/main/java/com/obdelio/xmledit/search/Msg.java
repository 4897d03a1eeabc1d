package com.obdelio.xmledit.search;

import com.obdelio.xmledit.util.Localizer;

/**
 * Static front end to a Localizer bound to this class. Each overload forwards the key and up to
 * five arguments.
 */
final class Msg
{
	static Class msgClass;
	/**
	 * The class is resolved by name once and cached. Failure surfaces as NoClassDefFoundError
	 * during class initialization.
	 */
	private static Localizer localizer = new Localizer
		(msgClass != null ? msgClass : (msgClass = 
			classForName("com.obdelio.xmledit.search.Msg")));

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

	public static String msg(String key, Object arg1, Object arg2, Object arg3)
	{
		return localizer.msg(key, arg1, arg2, arg3);
	}

	public static String msg(
		String key, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return localizer.msg(key, arg1, arg2, arg3, arg4);
	}

	public static String msg(
		String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
	{
		return localizer.msg(key, arg1, arg2, arg3, arg4, arg5);
	}

    static Class classForName(String className)
    {
    	try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        	throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
