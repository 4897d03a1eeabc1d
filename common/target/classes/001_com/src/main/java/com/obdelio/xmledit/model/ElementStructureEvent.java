package com.obdelio.xmledit.model;

/**
 * <p>Notification about the fact that the XML tree (i.e. the content) of an
 * element of the document model changed.</p>
 * <p>This notification occurs when a subelement is added to, replaced in or 
 * removed from the content of an element.</p>
 * <p>Note: An <code>ElementStructureEvent</code> has the following
 * parameterless constructor</p>
 * <pre>
 * public ElementStructureEvent();
 * </pre>
 * <p>Such a constructor is used to force lazy creation of event
 * objects.</p>
 *
 * @see com.obdelio.xmledit.model.DocumentEvent
 * @see com.obdelio.xmledit.model.DocumentListener
 */

public class ElementStructureEvent extends DocumentEvent
{
    /** First possible event id for this event class. */
    public static final int FIRST = 10;

    /** Last possible event id for this event class. */
    public static final int LAST = 19;

    /** A child was added. */
    public static final int CHILD_ADDED = 10;

    /** A child was replaced. */
    public static final int CHILD_REPLACED = 11;

    /** A child was removed. */
    public static final int CHILD_REMOVED = 12;

    /**
     * Which children are meaningful depends on the id. The getters tie referenceChild to
     * insertSubelement, oldChild to remove and replace, and newChild to insert, append and
     * replace. A listener should read only the fields that fit the id.
     */
    private SubelementModel referenceChild;
    private SubelementModel oldChild;
    private SubelementModel newChild;

    /**
     * <p>Creates an uninitialized <code>ElementStructureEvent</code>.</p>
     *
     * @see #initialize(java.lang.Object,int,com.obdelio.xmledit.model.SubelementModel,com.obdelio.xmledit.model.SubelementModel,com.obdelio.xmledit.model.SubelementModel)
     */
    public ElementStructureEvent()
    {}

    /**
     * <p>Creates an instance of <code>ElementStructureEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param referenceChild the reference child for this event.
     *        See {@link #getReferenceChild getReferenceChild}.
     * @param oldChild the old child for this event.
     *        See {@link #getOldChild getOldChild}.
     * @param newChild the new child for this event.
     *        See {@link #getNewChild getNewChild}.
     */
    public ElementStructureEvent(Object source, int id,
                                 SubelementModel referenceChild,
                                 SubelementModel oldChild, 
				 SubelementModel newChild)
    {
        // The constructor goes through initialize so that lazily created events and eagerly built
        // ones end up with the same fields set.
        initialize(source, id, referenceChild, oldChild, newChild);
    }

    /**
     * <p>Initializes an uninitialized <code>ElementStructureEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param referenceChild the reference child for this event.
     *        See {@link #getReferenceChild getReferenceChild}.
     * @param oldChild the old child for this event.
     *        See {@link #getOldChild getOldChild}.
     * @param newChild the new child for this event.
     *        See {@link #getNewChild getNewChild}.
     */
    public void initialize(Object source, int id,
                           SubelementModel referenceChild,
                           SubelementModel oldChild, 
			   SubelementModel newChild)
    {
        // The base source and id are set first. All three children are overwritten, so an instance
        // that is initialized again keeps no child from its previous use.
        super.initialize(source, id);

        this.referenceChild = referenceChild;
        this.oldChild = oldChild;
        this.newChild = newChild;
    }

    /**
     * <p>Returns the source element.</p>
     * <p>Note: This method returns a more specific type of object than
     * the <code>source</code> of a <code>DocumentEvent</code>.</p> 
     *
     * @return the source element.
     */
    public ElementModel getElementSource()
    {
        // The cast assumes the source is an ElementModel. An event whose source is any other
        // object throws ClassCastException here.
        return (ElementModel)source;
    }

    /**
     * <p>Returns the reference child of this event.</p>
     * <p>Note: The reference child is the value of the
     * <code>referenceChild</code> parameter of an
     * <code>insertSubelement</code> method.</p>
     *
     * @return the reference child of this event.
     */
    public SubelementModel getReferenceChild()
    {
        // insertSubelement places the new child before this reference child, so once the insert is
        // done it is the node that follows getNewChild.
        return referenceChild;
    }

    /**
     * <p>Returns the old child of this event.</p>
     * <p>Note: The old child is the value of the
     * parameter of a <code>removeSubelement</code> or
     * <code>replaceSubelement</code> method.</p>
     *
     * @return the old child of this event.
     */
    public SubelementModel getOldChild()
    {
        return oldChild;
    }

    /**
     * <p>Returns the new child of this event.</p>
     * <p>Note: The new child is the value of the
     * parameter of a <code>insertSubelement</code>, <code>appendSubelement</code>
     * or <code>replaceSubelement</code> method.</p>
     *
     * @return the new child of this event.
     */
    public SubelementModel getNewChild()
    {  
        return newChild;
    }

    /**
     * <p>Returns a string representation of this document event.</p>
     *
     * @return a string representation of this document event.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());

        buffer.append("[source=");
        buffer.append(source);

        buffer.append(",id=");
        switch (id) {
        case CHILD_ADDED:
            buffer.append("CHILD_ADDED");
            break;
        case CHILD_REPLACED:
            buffer.append("CHILD_REPLACED");
            break;
        case CHILD_REMOVED:
            buffer.append("CHILD_REMOVED");
            break;
        // Ids in the 10 to 19 range without a named constant print as bare numbers.
        default:
            buffer.append(id);
            break;
        }

        // Children that are not set print as null through StringBuffer.append.
        buffer.append(",referenceChild=");
        buffer.append(referenceChild);

        buffer.append(",oldChild=");
        buffer.append(oldChild);

        buffer.append(",newChild=");
        buffer.append(newChild);

        buffer.append(']');

        return buffer.toString();
    }
}
