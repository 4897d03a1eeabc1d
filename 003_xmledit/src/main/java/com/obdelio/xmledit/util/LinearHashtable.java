/*
 * Wraps a LinkedHashMap so lookups stay hashed while keys(), elements(), entries() and the copy
 * methods return entries in the order their keys were first put. Every method delegates to the
 * single map field, which clone replaces with a shallow copy of its own.
 */
package com.obdelio.xmledit.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small hash table that keeps its entries in insertion order.
 * Keys and values are not null.
 */
public class LinearHashtable implements Cloneable, Serializable {
    private LinkedHashMap map;

    public LinearHashtable() {
        this(8);
    }

    public LinearHashtable(int capacity) {
        // A capacity below 2, including zero or a negative number, becomes 2, so LinkedHashMap
        // never throws IllegalArgumentException for a negative size.
        map = new LinkedHashMap(Math.max(capacity, 2));
    }

    public int size() {
        return map.size();
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * Returns the previous value of <tt>key</tt>, or null. A replaced entry keeps
     * its place.
     */
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public Enumeration keys() {
        return Collections.enumeration(map.keySet());
    }

    public Enumeration elements() {
        return Collections.enumeration(map.values());
    }

    /**
     * Returns an enumeration of <tt>Object[]{key, value}</tt> pairs.
     */
    public Enumeration entries() {
        // The iterator is fail-fast, so a put or remove before the enumeration ends makes the next
        // nextElement throw ConcurrentModificationException.
        final Iterator iter = map.entrySet().iterator();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return iter.hasNext();
            }

            public Object nextElement() {
                Map.Entry e = (Map.Entry) iter.next();
                // Each call builds a new two-item array, so changing it does not change the table.
                return new Object[] { e.getKey(), e.getValue() };
            }
        };
    }

    public void copyKeysInto(Object[] array) {
        // The array needs at least size() slots: a shorter one makes toArray fill a new array that
        // is thrown away, leaving this one unchanged.
        map.keySet().toArray(array);
    }

    public void copyElementsInto(Object[] array) {
        map.values().toArray(array);
    }

    public Object clone() {
        try {
            LinearHashtable copy = (LinearHashtable) super.clone();
            // super.clone copies only the field reference, so without this line a put on the copy
            // would change the original too.
            copy.map = (LinkedHashMap) map.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
