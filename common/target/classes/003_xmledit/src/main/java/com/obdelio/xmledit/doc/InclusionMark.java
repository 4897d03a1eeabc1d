package com.obdelio.xmledit.doc;

/**
 * Information about inclusions.
 */
public abstract class InclusionMark implements SerializableProperty
{
    /**
     * The date of the last update.
     */
    protected long date;

    /**
     * Every new mark is stamped with the current time. setDate can replace it later.
     */
    protected InclusionMark()
    {
        setDate(System.currentTimeMillis());
    }

    public abstract String getType();

    public abstract String getLabel();

    public abstract Node[] getSavedNodes(Element element1, Element element2);

    public abstract Element[] updateIncludedElements(Element[] elements)
        throws Exception;

    /**
     * Sets the time when this InclusionMark was updated.
     *
     * @param date the number of milliseconds since January 1, 1970, 00:00:00 GMT
     * @see #getDate()
     */
    public void setDate(long date)
    {
        this.date = date;
    }

    /**
     * Gets the time when this InclusionMark was updated.
     *
     * @return the number of milliseconds since January 1, 1970, 00:00:00 GMT
     * @see #setDate(long)
     */
    public long getDate()
    {
        return date;
    }

    /**
     * Gets the string representation of this InclusionMark.
     *
     * @return { getLabel() }
     */
    public String toString()
    {
        return getLabel();
    }

    // ~ Implementation of the SerializableProperty interface.

    public Object serializingProperty(Element element)
    {
        // A mark has no base URL to save, unlike LocationInfo.
        return null;
    }

    public boolean propertyDeserialized(Object value, Element element)
    {
        // Always reports success, since there is nothing to rebase after deserialization.
        return true;
    }
}
