package com.obdelio.xmledit.doc;

/**
 * Listens to the changes of a {@link Document}. The int argument is the index of
 * the listener's data slot in each node (see {@link Node#getDocumentListenerData}),
 * or -1 for a listener added without data.
 */
public interface DocumentListener
{
    void batchEditingStarted(BatchEditingEvent event, int index);

    void batchEditingCompleted(BatchEditingEvent event, int index);

    void elementStructureChanged(ElementStructureEvent event, int index);

    void elementAttributeChanged(ElementAttributeEvent event, int index);

    void processingInstructionChanged(ProcessingInstructionEvent event, int index);

    void textChanged(TextEvent event, int index);

    /**
     * Any other event, e.g. {@link XXETargetEvent}.
     */
    void customEventHappened(DocumentEvent event, int index);
}
