package com.obdelio.xmledit.edit;

/**
 * The changes made to the marks of a {@link MarkManager}, in the order they were made. A batch
 * of marking (see {@link MarkManager#beginBatchMarking}) gives a single event.
 */
public class MarkChangeEvent
{
    /**
     * A change of a mark. <code>type</code> is 0 (added), 1 (moved) or 2 (removed).
     */
    public static final class Change
    {
        public Mark mark;
        public int type;

        public Change(Mark mark, int type)
        {
            this.mark = mark;
            this.type = type;
        }
    }

    private Change[] changes;

    public MarkChangeEvent(Change[] changes)
    {
        this.changes = changes;
    }

    public Change[] getChanges()
    {
        return changes;
    }
}
