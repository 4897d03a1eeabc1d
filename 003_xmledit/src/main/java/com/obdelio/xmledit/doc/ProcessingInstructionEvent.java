/*
 * Event recording a change of a processing instruction's target. initialize hands source and id to
 * DocumentEvent and keeps the previous target.
 */
package com.obdelio.xmledit.doc;

/**
 * The target of a processing instruction changed (id 30).
 */
public class ProcessingInstructionEvent extends DocumentEvent
{
    private String oldTarget;

    public ProcessingInstructionEvent() {}

    public void initialize(ProcessingInstruction source, int id,
                           String oldTarget)
    {
        super.initialize(source, id);
        this.oldTarget = oldTarget;
    }

    /**
     * The cast holds because initialize accepts only a ProcessingInstruction source.
     */
    public ProcessingInstruction getProcessingInstructionSource()
    {
        return (ProcessingInstruction) source;
    }

    public String getOldTarget()
    {
        return oldTarget;
    }
}
