package com.obdelio.xmleditapp.config;

/**
 * The properties of a configuration; a value is a String or a {@link Location}.
 */
public class PropertyInfo
{
    public static class Entry
    {
        private final String name;
        private final Object value;

        public Entry(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public Object getValue()
        {
            return value;
        }
    }

    private final Entry[] entries;

    public PropertyInfo(Entry[] entries)
    {
        this.entries = entries;
    }

    public Entry[] getEntries()
    {
        return entries;
    }
}
