package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Mutable holder for one table row. Its public fields are read and overwritten directly by the
 * cell editor and the renderer.
 */
final class AttributeInfo
    implements Cloneable, Comparable, AutoCompletion.PossibleChoice
{
    /**
     * Shown in the name column, used for sorting and returned by toString.
     */
    public String label;
    public Field field;
    public Name name;
    public AttributeType type;
    public boolean required;
    public String value;

    public AttributeInfo(
        String label, Field field, Name name, AttributeType type,
        boolean required, String value)
    {
        this.label = label;
        this.field = field;
        this.name = name;
        this.type = type;
        this.required = required;
        this.value = value;
    }

    public AttributeInfo()
    {}

    /**
     * Shallow copy: field, name and type are shared with the original.
     */
    public AttributeInfo copy()
    {
        try
        {
            return (AttributeInfo) clone();
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
    }

    //---------------------------------------------------------
    // Comparable interface
    //---------------------------------------------------------

    public int compareTo(Object o)
    {
        AttributeInfo ai = (AttributeInfo) o;

        // Entries with a null name sort after all named entries. Within each group, entries are
        // ordered by label. The MAX_VALUE and MIN_VALUE results are used only for their sign.
        if(name==null)
        {
            if(ai.name==null)
            {
                return label.compareTo(ai.label);
            }

            return Integer.MAX_VALUE;
        }
        else
        {
            if(ai.name==null)
            {
                return Integer.MIN_VALUE;
            }

            return label.compareTo(ai.label);
        }
    }

    public String toString()
    {
        return label;
    }

    //---------------------------------------------------------
    // PossibleChoice interface
    //---------------------------------------------------------

    public boolean isPossibleChoice()
    {
        // Entries without a name are not offered by auto-completion.
        return (name != null);
    }
}
