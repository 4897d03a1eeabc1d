package com.obdelio.xmledit.edit;

import java.util.HashMap;

/**
 * A named mark of a document, kept by its {@link MarkManager}: a {@link NodeMark} or a
 * {@link TextLocation}. A mark removed from its manager has no manager.
 */
public abstract class Mark
{
    MarkManager manager;
    private final String id;
    private HashMap properties;

    Mark(MarkManager manager, String id)
    {
        this.manager = manager;
        this.id = id;
    }

    /**
     * Returns the name of this mark, an interned string (e.g. "DOT").
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns 0 for a {@link NodeMark}, 1 for a {@link TextLocation}.
     */
    public abstract int getType();

    /**
     * Returns the manager of this mark or null if it has been removed.
     */
    public MarkManager getManager()
    {
        return manager;
    }

    public boolean isRemoved()
    {
        return (manager == null);
    }

    /**
     * Removes this mark from its manager.
     */
    public void remove()
    {
        if (manager != null)
            manager.remove(id);
    }

    public Object getProperty(String name)
    {
        return (properties == null) ? null : properties.get(name);
    }

    /**
     * Sets a client property, e.g. the "class" of a highlight; a null value removes it.
     */
    public void putProperty(String name, Object value)
    {
        if (value == null) {
            if (properties != null)
                properties.remove(name);
        } else {
            if (properties == null)
                properties = new HashMap();
            properties.put(name, value);
        }
    }
}
