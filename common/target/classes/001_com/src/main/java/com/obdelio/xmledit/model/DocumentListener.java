package com.obdelio.xmledit.model;

/**
 * <p><code>DocumentListener</code> represents a listener interested in being
 * notified when the content (the XML tree) of an
 * {@link com.obdelio.xmledit.model.DocumentModel XmlEdit document} changes.</p>
 * <p>A <code>DocumentListener</code> object is
 * {@link com.obdelio.xmledit.model.DocumentModel#addDocumentListener added}
 * to a <code>DocumentModel</code> object using its
 * <code>addDocumentListener</code> method. From the document's viewpoint,
 * a <code>DocumentListener</code> object is simply a registered object
 * implementing an extended <i>observer pattern</i> interface.</p>
 * <p>
 * The document notifies a <code>DocumentListener</code> object by calling
 * one of the <code>xxxYyy</code> methods listed below according to the
 * type of the change.
 * </p>
 * <ul>
 * <li>{@link #textChanged(TextEvent, int) textChanged}</li>
 * <li>{@link #elementAttributeChanged(ElementAttributeEvent, int) elementAttributeChanged}</li>
 * <li>{@link #elementStructureChanged(ElementStructureEvent, int) elementStructureChanged}</li>
 * <li>{@link #batchEditingStarted(BatchEditingEvent, int) batchEditingStarted}</li>
 * <li>{@link #batchEditingCompleted(BatchEditingEvent, int) batchEditingCompleted}</li>
 * </ul>
 * <p>
 * Specifically, the <code>id</code> parameter of an
 * <code>xxxYyy</code> method gives more details about the type of the change
 * and it takes any of the values defined in the event classes derived from
 * {@link com.obdelio.xmledit.model.DocumentEvent}.
 * It is safe (though not good programming practice) to ignore the value of
 * this parameter and to extract details about the change from the
 * <code>event</code> object.
 * </p>
 *
 * @see #textChanged(TextEvent, int) textChanged
 * @see #elementAttributeChanged(ElementAttributeEvent, int) elementAttributeChanged
 * @see #elementStructureChanged(ElementStructureEvent, int) elementStructureChanged
 * @see #batchEditingStarted(BatchEditingEvent, int) batchEditingStarted
 * @see #batchEditingCompleted(BatchEditingEvent, int) batchEditingCompleted
 * @see com.obdelio.xmledit.model.DocumentModel#addDocumentListener(DocumentListener, boolean) addDocumentListener
 */

public interface DocumentListener
{
    /**
     * <p>Documents notifies a <code>DocumentListener</code> by
     * calling its <code>textChanged</code> method to notify it that the content
     * of a <code>TextModel</code> object belonging to the observed XML document
     * changed.</p>
     *
     * @param event notification event.
     * @param id the type of this event.
     * Constant of the {@link com.obdelio.xmledit.model.TextEvent}
     * class whose FIRST &lt;= id &lt;= LAST.
     */
    public void textChanged(TextEvent event, int id);

    /**
     * <p>Documents notifies a <code>DocumentListener</code> by
     * calling its <code>elementAttributeChanged</code> method to notify it that an
     * attribute of an <code>ElementModel</code> object belonging to the observed
     * XML document changed.</p>
     *
     * @param event notification event.
     * @param id the type of this event.
     * Constant of the {@link com.obdelio.xmledit.model.ElementAttributeEvent}
     * class whose FIRST &lt;= id &lt;= LAST.
     */
    public void elementAttributeChanged(ElementAttributeEvent event, int id);

    /**
     * <p>Documents notifies a <code>DocumentListener</code> by
     * calling its <code>elementStructureChanged</code> method to notify it that the
     * XML tree (i.e. the content) of an <code>ElementModel</code> object belonging
     * to the observed XML document changed.</p>
     *
     * @param event notification event.
     * @param id the type of this event.
     * Constant of the {@link com.obdelio.xmledit.model.ElementStructureEvent}
     * class whose FIRST &lt;= id &lt;= LAST.
     */
    public void elementStructureChanged(ElementStructureEvent event, int id);


    /**
     * <p>Document notifies a <code>DocumentListener</code> by
     * calling its <code>batchEditingStarted</code> method to notify it that
     * the {@link
     * com.obdelio.xmledit.model.DocumentModel#beginBatchEditing
     * beginBatchEditing} method has just been called.</p> 
     *
     * @param event notification event.
     * @param id the type of this event.
     * Constant of the {@link com.obdelio.xmledit.model.BatchEditingEvent}
     * class whose FIRST &lt;= id &lt;= LAST.
     */
    public void batchEditingStarted(BatchEditingEvent event, int id);


    /**
     * Document notifies a <code>DocumentListener</code> by
     * calling its <code>batchEditingCompleted</code> method to notify it that
     * the {@link com.obdelio.xmledit.model.DocumentModel#endBatchEditing
     * endBatchEditing} method has just been called.
     *
     * @param event notification event.
     * @param id the type of this event.
     * Constant of the {@link com.obdelio.xmledit.model.BatchEditingEvent}
     * class whose FIRST &lt;= id &lt;= LAST.
     */
    public void batchEditingCompleted(BatchEditingEvent event, int id);

    /**
     * <p>Documents notifies a <code>DocumentListener</code> by
     * calling its <code>documentEventHappened</code> method to notify it that
     * some DocumentEvent has happened within the observed XML document.</p>
     *
     * @param event notification event.
     * @param id the type of this event.
     */
    public void documentEventHappened(DocumentEvent event, int id);

}
