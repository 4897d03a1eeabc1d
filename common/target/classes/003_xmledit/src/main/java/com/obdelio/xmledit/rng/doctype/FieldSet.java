package com.obdelio.xmledit.rng.doctype;

import java.util.HashMap;

/*package*/
final class FieldSet
{
    /**
     * Entries hash by name class and compare by samePatternAs. Fields that are samePatternAs must
     * therefore have name classes with equal hash codes.
     */
    private static final class Entry
    {
        public FieldBase field;

        public Entry(FieldBase field) {
            this.field = field;
        }

        public int hashCode()
        {
            return field.nameClass.hashCode();
        }

        public boolean equals(Object obj)
        {
            Entry entry = (Entry) obj;
            return field.samePatternAs(entry.field);
        }
    }

    private HashMap entries;
    /**
     * One probe is reused for every lookup, so add must not be run concurrently.
     */
    private Entry probe; // set field before each use

    public FieldSet()
    {
        entries = new HashMap();
        probe = new Entry(null);
    }

    /**
     * Returns the first added field that is samePatternAs the argument. If there is none, it
     * stores and returns the argument.
     */
    public FieldBase add(FieldBase field)
    {
        probe.field = field;
        Entry entry = (Entry) entries.get(probe);

        if (entry == null) {
            entry = new Entry(field);
            entries.put(entry, entry);
        }

        return entry.field;
    }
}
