package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementTypeModel;

/**
 * Either a single element type (listType 0) or a list of nested content models. Both are kept in
 * the list field.
 */
public class ElementContent
    implements ElementContentModel
{
    // List type 0 means a single element type rather than a list.
    private int listType;
    private Object list;
    private int minOccurences, maxOccurences;

    public ElementContent(ElementTypeModel elementType, 
			  int minOccurences, int maxOccurences)
    {
	listType = 0;
	list = elementType;
	this.minOccurences = minOccurences;
	this.maxOccurences = maxOccurences;
    }
    
    public ElementContent(int listType, 
			  ElementContentModel[] list, 
			  int minOccurences, int maxOccurences)
    {
	this.listType = listType;
	this.list = list;
	this.minOccurences = minOccurences;
	this.maxOccurences = maxOccurences;
    }

    public int getListType()
    {
	return listType;
    }
    
    /**
     * Returns null for a single element type, and getElementType returns null for a list. Callers
     * check getListType first.
     */
    public ElementContentModel[] getList()
    {
	return listType != 0 ? (ElementContentModel [])list : null;
    }
    
    public ElementTypeModel getElementType()
    {
	return listType == 0 ? (ElementTypeModel)list : null;
    }
    
    public int getMinOccurences()
    {
	return minOccurences;
    }
    
    public int getMaxOccurences()
    {
	return maxOccurences;
    }
}
