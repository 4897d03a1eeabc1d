package com.obdelio.xmledit.util;

import java.lang.reflect.Array;

/**
 * Miscellaneous helpers.
 */
public final class MiscUtil {
    private MiscUtil() {}

    /**
     * Returns a short message for users: the message of the exception, or its
     * class name if it has none.
     */
    public static String reason(Throwable e) {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            String name = e.getClass().getName();
            message = name.substring(name.lastIndexOf('.') + 1);
        }
        return message;
    }

    /**
     * Returns the class and the message of the exception and of each of its
     * causes.
     */
    public static String detailedReason(Throwable e) {
        StringBuffer buffer = new StringBuffer();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e)
                buffer.append("\ncaused by: ");
            buffer.append(t.getClass().getName());
            if (t.getMessage() != null)
                buffer.append(": ").append(t.getMessage());
            if (t.getCause() == t)
                break;
        }
        return buffer.toString();
    }

    /**
     * Compares two objects which may be null.
     */
    public static boolean eq(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * Returns the first <code>size</code> items of <code>array</code> in an array
     * of the same component type (the array itself if its length is
     * <code>size</code>).
     */
    public static Object[] trimToSize(Object[] array, int size) {
        if (array.length == size)
            return array;
        Object[] result = (Object[])
            Array.newInstance(array.getClass().getComponentType(), size);
        System.arraycopy(array, 0, result, 0, size);
        return result;
    }

    public static Object[] insert(Object[] array, int index, Object item) {
        Object[] result = (Object[])
            Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, index);
        result[index] = item;
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }

    public static Object[] remove(Object[] array, int index) {
        Object[] result = (Object[])
            Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }
}
