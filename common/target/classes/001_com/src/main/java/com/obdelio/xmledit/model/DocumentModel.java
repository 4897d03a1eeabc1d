package com.obdelio.xmledit.model;

import java.util.Enumeration;

/**
 * <p>A <code>DocumentModel</code> defines the structure and content of an XML
 * document.</p>
 * <p>The document is edited using the editing methods of the
 * <code>DocumentModel</code>, <code>ElementModel</code> and
 * <code>TextModel</code> interfaces.</p>
 * <p>Changes to the document are reported to the registered
 * <code>DocumentListener</code>s.</p>
 */

public interface DocumentModel
{
    /**
     * <p>Document property for storing the URL of the document.</p>
     */
    public static final String URL_PROPERTY = "URL";

    /**
     * <p>Create a new element (but not added to document model yet).</p>
     *
     * @param elementTypeName the name of the new element.
     * @return a new element.
     */
    public ElementModel createElementModel(String elementTypeName);

    /**
     * <p>Create a new text (but not added to document model yet).</p>
     *
     * @param text the content of the new text.
     * @return a new text.
     */
    public TextModel createTextModel(String text);

    /**
     * <p>Initialize this document model.</p>
     *
     * @param root the root element of the document.
     * @param documentType its <code>DocumentTypeModel</code> (optional
     *     parameter).
     */
    public void initializeDocument(ElementModel root,
                                   DocumentTypeModel documentType);

    /**
     * <p>Returns the root element of the document.</p>
     *
     * @return the root element of document.
     */
    public ElementModel getRootElement();

    /**
     * <p>Returns the document type descriptor of the document.</p>
     *
     * @return the document type descriptor, or
     * <code>null</code> if there is no document type descriptor.
     */
    public DocumentTypeModel getDocumentType();

    /**
     * <p>Adds or replaces a property of the document model.</p>
     *
     * @param key the key of the document property to add or replace.
     * @param value the value of the document property to add or replace.
     * @return the old value of the document property. <code>null</code> if
     * the property wasn't defined yet.
     */
    public Object putDocumentProperty(String key, Object value);

    /**
     * <p>Removes a property of the document model.</p>
     *
     * @param key the key of the document property to remove.
     * @return the old value of the document property. <code>null</code>
     * if the property wasn't defined in the first place.
     */
    public Object removeDocumentProperty(String key);

    /**
     * <p>Returns the value of a property of the {@link DocumentModel
     * document model}.</p>
     *  
     * @param key the key of the document property to retrieve.
     * @return the value of the property, or <code>null</code> if
     * no such property exists in the document model.
     */
    public Object getDocumentProperty(String key);

    /**
     * <p>Returns the number of properties stored in this document model.</p>
     * 
     * @return the number of document properties stored in this document model.
     */
    public int getDocumentPropertyCount();

    /**
     * <p>Returns an enumeration of the document properties stored in
     * this document model.</p>
     * 
     * @return an enumeration of the document properties stored in this
     * document model.
     */
    public Enumeration getDocumentProperties();

    /**
     * <p>Signals the beginning of a batch editing session or action.</p>
     * <p>A batch editing session (or action) groups together several individual
     * document editing actions, hopefully in a single undoable action. From
     * the viewpoint of the end user, this batch editing action can be undone
     * and redone in a single step.</p>
     * <p>At least this is the idea. It is up to the application to determine
     * that multiple individual document editing requests fully determine
     * a high-level user action.</p>
     * <p>Every invocation of
     * {@link com.obdelio.xmledit.model.DocumentModel#beginBatchEditing beginBatchEditing()}
     * must be terminated by call to
     * {@link com.obdelio.xmledit.model.DocumentModel#endBatchEditing endBatchEditing()}</p>
     *
     * @see #endBatchEditing()
     */
    public void beginBatchEditing();

    /**
     * <p>Signals the end of a batch editing session or action.</p>
     *
     * @see #beginBatchEditing()
     */
    public void endBatchEditing();


    /**
     * <p>Adds a <code>DocumentListener</code> to this document model.</p>
     *
     * @param listener the <code>DocumentListener</code> to add to this
     *        document model.
     * @param weak if <code>true</code>, the <code>DocumentListener</code> is
     *        added in a <i>weak</i> manner i.e. no strong reference is kept
     *        on it.
     */
    public void addDocumentListener(DocumentListener listener, boolean weak);

    /**
     * <p>Removes a <code>DocumentListener</code> from this document model.</p>
     *
     * @param listener the <code>DocumentListener</code> to remove from this
     *        document model.
     */
    public void removeDocumentListener(DocumentListener listener);

    /**
     * <p>Retrieves the <code>listenerIndex</code>th
     * <code>DocumentListener</code> registered with
     * this document model.</p>    
     * 
     * @param listenerIndex index of the document listener to retrieve.
     * @param weak if <code>true</code>, return the <code>listenerIndex</code>th
     *        <code>DocumentListener</code> added in a <i>weak</i> manner i.e. no
     *        strong reference is kept on it.
     * @return the <code>listenerIndex</code>th document listener, or
     *        <code>null</code> if not a such a document listener.  
     */ 
    public DocumentListener getDocumentListener(int listenerIndex, 
						boolean weak);

    /**
     * <p>Returns index of a <code>DocumentListener</code> registered
     * with this document model.</p>
     *
     * @param listener document listener to search for.
     * @return the index of <code>listener</code>, or -1 if no such
     *        document listener.
     */
    public int documentListenerIndex(DocumentListener listener);


    /**
     * <p>notify all the document listeners of the given event.</p>
     * 
     * @param event the event to notify.
     */ 
    public void notifyDocumentListeners(DocumentEvent event);
}
