package com.obdelio.xmledit.model;

import java.util.Enumeration;

/**
 * <p>An <code>ElementModel</code> models an element node of an XML document.</p>
 */

public interface ElementModel extends SubelementModel
{
    /**
     * <p>Returns the name of this element.</p>
     * 
     * @return the name of this element.
     */
    public String getElementTypeName();

    /**
     * <p>Inserts a new subelement into this element.</p>
     * 
     * @param referenceChild the reference subelement, this new child node will be
     * inserted before.
     * @param newChild the new subelement to insert.
     */
    public void insertSubelement(SubelementModel referenceChild, 
				 SubelementModel newChild);

    /**
     * <p>Adds a new subelement at the end of this element.</p>
     * 
     * @param newChild the new subelement to add at the end of this element.
     */
    public void appendSubelement(SubelementModel newChild);

    /**
     * <p>Removes a child from the list of its subelements.</p>
     * 
     * @param oldChild the subelement to remove from this element.
     */
    public void removeSubelement(SubelementModel oldChild); 

    /**
     * <p>Replaces a subelement of this element by another.</p>
     * 
     * @param oldChild the old subelement node.
     * @param newChild the new subelement node.
     */
    public void replaceSubelement(SubelementModel oldChild,
                                  SubelementModel newChild);


    /**
     * <p>Returns the first subelement of this element.</p>
     * 
     * @return the first subelement of this element.
     */
    public SubelementModel getFirstSubelement();

    /**
     * <p>Returns the last subelement of this element.</p>
     * 
     * @return the last subelement of this element.
     */
    public SubelementModel getLastSubelement();

    /**
     * <p>Returns the number of subelements of this element.</p>
     * 
     * @return the number of subelements of this element.
     */
    public int getSubelementCount();

    /**
     * <p>Adds or replaces an attribute of this element.</p>
     * 
     * @param name the name of the attribute to add or replace.
     * @param value the value of the attribute to add or replace.
     * @return the old value of the attribute (<code>null</code>
     * if the attribute didn't exist yet).
     */
    public String putElementAttribute(String name, String value);

    /**
     * <p>Removes an attribute of this element.</p>
     * 
     * @param name the name of the attribute to remove.
     * @return the old value of the attribute (<code>null</code> if the
     * attribute didn't exist in the first place).
     */
    public String removeElementAttribute(String name);

    /**
     * <p>Returns the value of an attribute of this element.</p>
     *
     * @param name name of the attribute to retrieve.
     * @return value of the attribute, or <code>null</code> if the element
     *         has no attribute named name.
     */
    public String getElementAttribute(String name);

    /**
     * <p>Returns number of attributes of this element.</p>
     *
     * @return number of attributes of this element.
     */
    public int getElementAttributeCount();

    /**
     * <p>Returns an enumeration of the attributes of this element.</p>
     *
     * @return an enumeration of the attributes of this element.
     */
    public Enumeration getElementAttributes();
}
