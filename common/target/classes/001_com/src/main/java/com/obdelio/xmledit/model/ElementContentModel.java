package com.obdelio.xmledit.model;

/**
 * <p>An <code>ElementContentModel</code> defines the order in
 * which subelements may occur in valid XML.</p>
 * <p>An <code>ElementContentModel</code> can be one of:</p>
 * <ul>
 * <li>An element type reference.</li>
 * <li>The sequence of element content models.</li>
 * <li>The choice of element content models.</li>
 * </ul>
 * <p>Additionally, an element content model has a minimum and a maximum
 * number of occurrences.</p>
 */

public interface ElementContentModel
{
    /**
     * Defines the possible value of the <code>listType</code> parameter
     * of {@link #getListType()}.
     */
    public static final int NONE = 0;

    /**
     * Defines the possible value of the <code>listType</code> parameter
     * of {@link #getListType()}.
     */
    public static final int CHOICE = 1;

    /**
     * Defines the possible value of the <code>listType</code> parameter
     * of {@link #getListType()}.
     */
    public static final int SEQUENCE = 2;

    /**
     * <p>Returns the type of the list of content model.</p>
     * 
     * @return one of the constants {@link #NONE}, {@link #CHOICE}, or
     * {@link #SEQUENCE}.
     */
    public int getListType();

    /**
     * <p>Returns the list of content model.</p>
     * 
     * @return the list of content model, or <code>null</code> if none.
     */
    public ElementContentModel[] getList();

    /**
     * <p>Returns the element type corresponding to this element content model.</p>
     * 
     * @return the element type.
     */
    public ElementTypeModel getElementType();

    /**
     * <p>Returns the minimum number of occurrences of this element content
     * model.</p>
     * 
     * @return the minimum number of occurrences.
     */
    public int getMinOccurences();

    /**
     * <p>Returns the maximum number of occurrences of this element content
     * model.</p>
     * 
     * @return the maximum number of occurrences.
     */
    public int getMaxOccurences();
}
