package com.obdelio.xmledit.model;

/**
 * <p>Nodes which can be the subelement of an element.</p>
 */

public interface SubelementModel 
{
    /**
     * Allowed value for the type of a subelement.
     */
    public static final int TEXT = 0;

    /**
     * Allowed value for the type of a subelement.
     */
    public static final int ELEMENT = 1;

    /**
     * <p>Return the type of this subelement.</p>
     * 
     * @return one of the constants {@link #TEXT} or {@link #ELEMENT}.
     */
    public int getSubelementType();

    /**
     * <p>Returns XML document containing this subelement node.</p>
     * 
     * @return the <code>DocumentModel</code> containing this element.
     */
    public DocumentModel getDocument();

    /**
     * <p>Returns the parent element of this subelement or <code>null</code>
     * if this subelement has no parent.</p>
     * 
     * @return the parent <code>ElementModel</code> of this subelement.
     */
    public ElementModel getParentElement();

    /**
     * <p>Returns the previous subelement of this subelement or <code>null</code>
     * if this subelement has no previous subelement.</p>
     * 
     * @return the previous <code>SubelementModel</code> of this subelement.
     */
    public SubelementModel getPreviousSubelement();

    /**
     * <p>Returns the next subelement of this subelement or <code>null</code>
     * if this subelement has no next subelement.</p>
     * 
     * @return the next <code>SubelementModel</code> of this subelement.
     */
    public SubelementModel getNextSubelement();

    /**
     * <p>Lets a <code>DocumentListener</code>s store some data within
     * this <code>SubelementModel</code>.</p>
     * 
     * @param index 0-based index for storing the data.
     * @param data data to store.
     */
    public void setDocumentListenerData(int index, Object data);

    /**
     * <p>Returns some data previously stored within this 
     * <code>SubelementModel</code>.</p>
     * 
     * @param index 0-based index for accessing the data.
     * @return data previously stored.
     */
    public Object getDocumentListenerData(int index);

    /**
     * <p>Returns the index of a <code>data</code> previously
     * {@link #setDocumentListenerData(int, Object) stored} in a
     * <code>SubelementModel</code>.</p>
     * 
     * @param data data to search for.
     * @return index of the data.
     */
    public int documentListenerIndex(Object data);
}
