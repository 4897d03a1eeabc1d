package com.obdelio.xmledit.styledview;

/**
 * Values that may be returned by method getDisplay() of a StyledElementView.
 */
public interface DisplayedView
{
    /**
     * Value of <em>getDisplay()</em> for an inline view.
     */
    static final public int INLINE = 46;

    /**
     * Value of <em>getDisplay()</em> for a block view.
     */
    static final public int BLOCK = 47;

    /**
     * Value of <em>getDisplay()</em> for a marker.
     */
    static final public int MARKER = 48;

    /**
     * Value of <em>getDisplay()</em> for a table.
     */
    static final public int TABLE = 49;
 
    /**
     * Every value in this interface must stay distinct, because display values are compared with
     * ==, as ContainerView does with MARKER.
     */
    static final public int INLINE_TABLE = 50;

    //------------------------------------------------------------------------

    static final public int TABLE_COLUMN_GROUP = 51;

    static final public int TABLE_COLUMN = 52;

    static final public int TABLE_ROW_GROUP = 53;

    static final public int TABLE_HEADER_GROUP = 54;

    static final public int TABLE_FOOTER_GROUP = 55;

    static final public int TABLE_ROW = 56;

    static final public int TABLE_CELL = 57;

    //------------------------------------------------------------------------

    static final public int TABLE_CAPTION = 58;

    static final public int INLINE_BLOCK = 59;

    static final public int TREE = 60;

    static final public int SUBTABLE = 61;

    static final public int LIST_ITEM = 62;
    
    /**
     * Returns the type of View in which this StyledElementView should be
     * rendered.
     *
     * @return the type of View in which this StyledElementView should be
     * rendered.
     */
    public int getDisplay();

    /**
     * Returns <tt>true</tt> if this StyledElementView is inline-level.
     *
     * @return <tt>true</tt> if this StyledElementView is inline-level.
     */
    public boolean isInlineDisplay();
}
