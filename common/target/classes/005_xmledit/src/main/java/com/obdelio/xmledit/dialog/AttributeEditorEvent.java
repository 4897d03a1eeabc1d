package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.EventObject;

/**
 * Specify the attribute that has been changed in the AttributeEditor.
 * AttributeEditorEvent is passed to every
 * <code>AttributeEditorListener</code> object when an attribute value has
 * been changed.
 *
 * @see AttributeEditorListener
 */

public class AttributeEditorEvent extends EventObject
{
    /**
     * The editing of an attribute has been canceled.
     */
    public static final int CANCELED = 0;

    /**
     * The attribute's value has changed.
     */
    public static final int CHANGED = 1;

    /**
     * The attribute has been removed.
     */
    public static final int REMOVED = 2;

    /**
     * Due to its value(s), the attribute must be forcefully removed,
     * without prompting the user for its removal.
     */
    public static final int FORCED_REMOVAL = 3;

    /**
     * Constructor.
     */
    public AttributeEditorEvent(
        AttributeEditor source,
        int id,
        Element editedElement,
        Name attributeName,
        String attributeOldValue,
        String attributeNewValue,
        boolean usingForm)
    {
        // The source is always an AttributeEditor, so getAttributeEditor can cast it.
        super(source);

        // Expected to be one of CANCELED, CHANGED, REMOVED or FORCED_REMOVAL. The value is stored
        // as given, without any check.
        this.id = id;
        this.element = editedElement;
        this.name = attributeName;
        this.oldValue = attributeOldValue;
        this.newValue = attributeNewValue;
        this.usingForm = usingForm;
    }

    /**
     * Get the AttributeEditor which fired this event.
     */
    public AttributeEditor getAttributeEditor()
    {
        return (AttributeEditor) source;
    }

    /**
     * Get the identifier of this event.
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the element related to the event.
     */
    public Element getEditedElement()
    {
        return element;
    }

    /**
     * Get the name of the attribute which has been changed.
     */
    public Name getAttributeName()
    {
        return name;
    }

    /**
     * Get the value of the attribute before editing.
     */
    public String getAttributeOldValue()
    {
        return oldValue;
    }

    /**
     * Get the value of the attribute after editing.
     */
    public String getAttributeNewValue()
    {
        return newValue;
    }

    /**
     * Return whether or not a form was used to edit the attribute.
     */
    public boolean getUsingForm()
    {
        return usingForm;
    }

    private int id;
    private Element element;
    private Name name;
    private String oldValue, newValue;
    private boolean usingForm;
}
