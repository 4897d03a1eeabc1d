package com.obdelio.xmledit.form;

/**
 * An item of a list control: a value and the label it is shown with.
 */
public final class ListItem
{
    public final String label;
    public final String value;

    public ListItem(String value)
    {
        this(value, value);
    }

    public ListItem(String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    public String toString()
    {
        return label;
    }
}
