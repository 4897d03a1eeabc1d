/*
 * Works out which editing commands are enabled at a caret position, over a text range, or on a
 * single subelement. Each query ORs flag bits into CommandInfo.commands and fills its argument
 * arrays with the element names (and #PCDATA) that insert, replace, paste or convert may use. With
 * no document type the queries take permissive branches; otherwise the names come from an
 * ElementStructureChecker and depend on the owning element's content type. The lenient flag
 * relaxes position-by-position checks only for element-content parents. The same checker also
 * drives the split, join and paste checks, and the factory methods build the elements those edits
 * create.
 */
package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

import com.obdelio.xmledit.util.StringUtil;

import java.util.Vector;

public class DefaultElemStructEditor extends ElementStructureEditor
{
    /**
     * Read only by the two element-content helpers; when true they offer every name the parent
     * allows without checking subelem's position in the content model.
     */
    private boolean lenient;
    /**
     * Cached from the document in setDocument; null sends every query into its permissive branch,
     * with no validation at all.
     */
    private DocumentTypeModel docType;
    /**
     * Given the same document as the editor; checkCanSplit and doCheckCanJoin also borrow its
     * element content buffer.
     */
    private ElementStructureChecker checker;
    
    public DefaultElemStructEditor()
    {
        // Must be created before setDocument below, which forwards the document to the checker and
        // would otherwise throw a NullPointerException.
        checker = new ElementStructureChecker();
        
        setLenient(false);
        // Starts with no document, so docType is null and commands are offered without validation
        // until a real document is set.
        setDocument(null);
    }

    public void setDocument(DocumentModel doc)
    {
        super.setDocument(doc);
        
        // The checker must see the same document as the editor so its name lists and content
        // checks match what is being edited.
        checker.setDocument(doc);

        if (doc == null)
        {
            docType = null;
        }
        else
        {
            // Read once here; later queries use this cached value until setDocument is called
            // again.
            docType = doc.getDocumentType();
        }
    }
    
    public void setLenient(boolean lenient)
    {
        this.lenient = lenient;
    }

    public boolean isLenient()
    {
        return lenient;
    }

    /**
     * Range variant: the bits in 7 are always set, and paste bit 8 depends on the parent of end as
     * passed in; convertCommandInfo then orders the ends, adds conversion info and supplies the
     * return value.
     */
    protected boolean doGetCommandInfo(TextModel begin,
				       int beginOffset,
				       TextModel end,
				       int endOffset,
				       CommandInfo info)
    {
	info.commands |= 7;

	if (docType == null)
	{
	    // no documentType, no validation.
	    if (info.clipboardTag != null)
	    {
		info.commands |= 8;
	    }
	}
	else 
	{
	    if (info.clipboardTag != null)
	    {
		ElementModel owner = end.getParentElement();
		String[] enabledTypes;
		int type;

		// The type variable is assigned inside the condition only after ownerType is known to be
		// non-null, by short-circuit evaluation. An undeclared owner or content type 1 or 4
		// accepts every declared name, type 2 accepts the owner's mixed child names, and any other
		// type leaves enabledTypes null so paste stays off.
		ElementTypeModel ownerType = ElementUtil.getElementType(owner);
		if (ownerType == null || 
		    (type = ownerType.getElementContentType()) == 1 ||
		    type == 4)
		{
		    enabledTypes = checker.getDeclaredElementTypeNames();
		}
		else if (type == 2)
		{
		    enabledTypes = checker.getMixedContentChildTypeNames(owner);
		}
		else
		{
		    enabledTypes = null;
		}
		
		if (enabledTypes != null)
		{
		    // #PCDATA passes wherever a name list exists, even an empty one.
		    if (info.clipboardTag == "#PCDATA" ||
			StringUtil.contains(enabledTypes, info.clipboardTag))
		    {
			info.commands |= 8;
		    }
		}
	    }
	}
	
	return convertCommandInfo(begin, beginOffset, end, endOffset, info);
    }

    // ------------------------------------------------------------------------

    private boolean convertCommandInfo(TextModel begin, int beginOffset, 
				       TextModel end, int endOffset,
				       CommandInfo info)
    {
	// Kept so the return value can tell whether ordering swapped the ends.
	TextModel saveBegin = begin;
	int saveBeginOffset = beginOffset;

	// Make sure that begin precedes end in the document.
	if (begin == end)
	{
	    // Example: the same text node with offsets 7 and 3 becomes 3 and 7, and the method then
	    // returns true.
	    if (beginOffset > endOffset)
	    {
		int i = beginOffset;
		beginOffset = endOffset;
		endOffset = i;	
	    }
	}
	else
	{
	    // The matcher is a shared field; its target is set to end before traversing forward from
	    // begin, and a null result swaps both the nodes and their offsets.
	    textMatcher.searchedText = end;
	    if (Traversal.traverseAfter(begin, textMatcher) == null)
	    {
		TextModel t = begin;
		begin = end;
		end = t;

		int i = beginOffset;
		beginOffset = endOffset;
		endOffset = i;
	    }
	}

	if (docType == null)
	{
	    // No document type: conversion to anything.
	    info.commands |= 0x200;
	    info.convertArguments = null;
	}
	else 
	{
	    // Uses begin after ordering, so conversion is judged in the first node's parent, while
	    // paste above was judged in end's parent.
	    ElementModel owner = begin.getParentElement();
	    String[] enabledTypes;
	    int type;
	
	    ElementTypeModel ownerType = ElementUtil.getElementType(owner);
	    if (ownerType == null ||
		(type = ownerType.getElementContentType()) == 1 ||
		type == 4)
	    {
		// Only text containers can be converted.
		enabledTypes = checker.getDeclaredTextContainerNames();
	    }
	    else if (type == 2)
	    {
		// Mixed child types whose content accepts text.
		Vector v = new Vector();
		ElementTypeModel[] mixedTypes = 
		    ownerType.getMixedElementTypes();
		// A null mixed list leaves the vector empty, giving a zero-length array below.
		if (mixedTypes != null)
		{
		    for (int i = 0; i < mixedTypes.length; ++i)
		    {
			ElementTypeModel t = mixedTypes[i];
			type = t.getElementContentType();

			// Only mixed children whose own content type is 1 or 2 are kept as conversion targets.
			switch (type)
			{
			case 1:
			case 2:
			    v.addElement(t.getElementTypeName());
			    break;

			default:
			    break;
			}
		    }
		}

		enabledTypes = new String[v.size()];
		v.copyInto(enabledTypes);
	    }
	    else
	    {
		enabledTypes = null;
	    }

	    if (enabledTypes != null)
	    {
		// #PCDATA is offered only when the range spans two nodes. Example: enabledTypes {b}
		// becomes {#PCDATA, b} across nodes but stays {b} within one text node, and an empty list
		// inside one node leaves bit 0x200 unset.
		if (begin != end) 
		{
		    enabledTypes = 
			StringUtil.prepend(enabledTypes, "#PCDATA");
		}

		info.convertArguments = enabledTypes;
		if (info.convertArguments.length > 0)
		{
		    info.commands |= 0x200;
		}
	    }
	}

	// True exactly when the ordering step changed begin or beginOffset.
	return (begin != saveBegin || beginOffset != saveBeginOffset);
    }

    /**
     * Caret variant: without a document type bit 0x40 is set with null insertArguments and any
     * clipboard tag can be pasted; otherwise insertArguments gets the names allowed in the text's
     * parent, with bit 0x40 set only when that list is non-empty.
     */
    protected void doGetCommandInfo(TextModel text, int offset, 
				    CommandInfo info)
    {
	if (docType == null)
	{
	    info.commands |= 0x40;
	    info.insertArguments = null;

	    if (info.clipboardTag != null)
	    {
		info.commands |= 8;
	    }
	}
	else
	{
	    ElementModel owner = text.getParentElement();
	    String[] enabledTypes;
	    int type;

	    ElementTypeModel ownerType = ElementUtil.getElementType(owner);
	    if (ownerType == null ||
		(type = ownerType.getElementContentType()) == 1 ||
		type == 4)
	    {
		enabledTypes = checker.getDeclaredElementTypeNames();
	    }
	    else if (type == 2)
	    {
		enabledTypes = checker.getMixedContentChildTypeNames(owner);
	    }
	    else
	    {
		enabledTypes = null;
	    }

	    if (enabledTypes != null)
	    {
		info.insertArguments = enabledTypes;

                if (info.insertArguments.length > 0)
		{
		    info.commands |= 0x40;
		}

		if (info.clipboardTag != null)
		{
		    if (info.clipboardTag == "#PCDATA" ||
			StringUtil.contains(enabledTypes, info.clipboardTag))
		    {
			info.commands |= 8;
		    }
		}
	    }
	}
    }
    
    /**
     * Subelement variant: after bit 2, the first set of helpers fills before, after, replace and
     * convert info from the parent's content type; the second set, used only for a childless
     * element, fills what can go inside it. Both passes OR into the same info.
     */
    protected void doGetCommandInfo(SubelementModel subelem, CommandInfo info)
    {
	info.commands |= 2;

	ElementModel parent;
	// A subelement with no parent gets only bit 2 from the first pass.
	if ((parent = subelem.getParentElement()) != null)
	{
	    ElementTypeModel parentType = 
		ElementUtil.getElementType(parent);

	    // An undeclared parent type is routed the same way as content type 4.
	    if (parentType == null)
	    {
		undeclaredContentCommandInfo1(parent, subelem, info);
	    }
	    else
	    {
		switch (parentType.getElementContentType())
		{
		case 0:
		    emptyContentCommandInfo1(parent, subelem, info);
		    break;

		case 1:
		    anyContentCommandInfo1(parent, subelem, info);
		    break;

		case 2:
		    mixedContentCommandInfo1(parent, subelem, info);
		    break;

		case 3:
		    elementContentCommandInfo1(parent, subelem, info);
		    break;

		case 4:
		    undeclaredContentCommandInfo1(parent, subelem, info);
		    break;

		// Unknown content types add nothing.
		default:
		    break;
		}
	    }
	}

	// Element without children: what can be inserted or pasted into it.
	if (subelem.getSubelementType() == 1)
	{
	    // The cast holds because subelement type 1 is tested first; the second pass runs only when
	    // the element has no subelements.
	    ElementModel elem = (ElementModel)subelem;

	    if (elem.getSubelementCount() == 0)
	    {
		ElementTypeModel elemType = 
		    ElementUtil.getElementType(elem);

		if (elemType == null)
		{
		    undeclaredContentCommandInfo2(elem, info);
		}
		else
		{
		    switch (elemType.getElementContentType())
		    {
		    case 0:
			emptyContentCommandInfo2(elem, info);
			break;

		    case 1:
			anyContentCommandInfo2(elem, info);
			break;

		    case 2:
			mixedContentCommandInfo2(elem, info);
			break;

		    case 3:
			elementContentCommandInfo2(elem, info);
			break;
		    case 4:
			undeclaredContentCommandInfo2(elem, info);
			break;

		    default:
			break;
		    }
		}
	    }
	}
    }
  
    /**
     * Under an empty-content parent only the bits in 5 are set, with no insert, paste, replace or
     * convert info.
     */
    private void emptyContentCommandInfo1(ElementModel parent,
					  SubelementModel subelem, 
					  CommandInfo info)
    {
	// Deletion is always possible here.
	info.commands |= 5;
    }

    /**
     * Any-content parent: every declared name may go around subelem, and #PCDATA is added to an
     * insert or replace list only where the new text would not sit next to existing text.
     */
    private void anyContentCommandInfo1(ElementModel parent,
					SubelementModel subelem, 
					CommandInfo info)
    {
	String[] types = checker.getDeclaredElementTypeNames();

	// Deletion is always possible here.
	info.commands |= 5;

	if (checkCanJoin(subelem))
	{
	    info.commands |= 0x1000;
	}

	if (info.clipboardTag != null)
	{
	    if (info.clipboardTag == "#PCDATA" ||
		StringUtil.contains(types, info.clipboardTag))
	    {
		// 0x30 sets both paste bits; the strict element-content code sets the same two bits
		// separately as 0x10 and 0x20.
		info.commands |= 0x30;
	    }
	}

	// #PCDATA cannot be inserted next to text.
	String[] allowBefore = StringUtil.prepend(types, "#PCDATA");

	SubelementModel s;
	// Example: if subelem is an element whose previous sibling is text, the test fails and
	// insertBeforeArguments is types without #PCDATA; if subelem is itself text, #PCDATA is never
	// offered before it.
	if (subelem.getSubelementType() != 0 &&
	    ((s = subelem.getPreviousSubelement()) == null ||
	     s.getSubelementType() != 0))
	{
	    info.insertBeforeArguments = allowBefore;
	}
	else
	{
	    info.insertBeforeArguments = types;
	}

	if (info.insertBeforeArguments.length > 0)
	{
	    info.commands |= 0x80;
	}

	// Same test as above, applied to the next sibling.
	if (subelem.getSubelementType() != 0 &&
	    ((s = subelem.getNextSubelement()) == null ||
	     s.getSubelementType() != 0))
	{
	    info.insertAfterArguments = allowBefore;
	}
	else
	{
	    info.insertAfterArguments = types;
	}

	if (info.insertAfterArguments.length > 0)
	{
	    info.commands |= 0x100;
	}

	/*
	  Same as above. If prevNode or nextNode are text it is not
	  possible to replace subelem by #PCDATA.
	*/
	if (((s = subelem.getPreviousSubelement()) != null &&
	     s.getSubelementType() == 0) || 
	    ((s = subelem.getNextSubelement()) != null &&
	     s.getSubelementType() == 0))
	{
	    info.replaceArguments = types;
	}
	else
	{
	    info.replaceArguments = allowBefore;
	}

	if (info.replaceArguments.length > 0)
	{
	    info.commands |= 0x800;
	}

	anyContentConvertInfo1(types, subelem, info);
    }

    /**
     * Fills convertArguments for an element or text child of an any-content parent.
     */
    private void anyContentConvertInfo1(String[] types,
					SubelementModel subelem, 
					CommandInfo info)
    {
	// Subelement type 0 is handled as text and is not cast to ElementModel.
	if (subelem.getSubelementType() != 0)
	{
	    Vector v = new Vector();
	    ElementModel e = (ElementModel)subelem;
	    String elemTypeName = e.getElementTypeName();

	    // One argument is enough unless the convert arguments are needed.
	    boolean waiting = ((info.needArguments & 8) == 0);
	    if (ElementUtil.isTextContainer(e))
	    {
		v.addElement("#PCDATA");
	    }
			

	    // With waiting true the loop stops at the first compatible name, so the list holds at most
	    // #PCDATA and one name.
	    for (int i = 0; i < types.length; ++i)
	    {
		// Don't convert into itself
		if (!types[i].equals(elemTypeName))
		{
		    if (checker.hasCompatibleContent(e, types[i]))
		    {
			v.addElement(types[i]);

			if (waiting)
			{
			    break;
			}
		    }
		}
	    }
	    
	    // When nothing is compatible, convertArguments keeps its previous value and the convert
	    // bit stays unset.
	    if (v.size() > 0)
	    {
		info.convertArguments = new String[v.size()];
		v.copyInto(info.convertArguments);
		info.commands |= 0x200;
	    }
	}
	else 
	{
	    // Text can be converted only to a text container
	    info.convertArguments = checker.getDeclaredTextContainerNames();
	    if (info.convertArguments.length > 0)
	    {
		info.commands |= 0x200;
	    }
	}
    }

    /**
     * Mixed parent: element names come from the parent's mixed child list, and #PCDATA is the one
     * extra choice, under the same text-adjacency rules as the any-content case.
     */
    private void mixedContentCommandInfo1(ElementModel parent,
					  SubelementModel subelem, 
					  CommandInfo info)
    {
	String[] allNames = 
	    checker.getMixedContentChildTypeNames(parent);
	String[] types = StringUtil.prepend(allNames, "#PCDATA");

	// Deletion is always possible here.
	info.commands |= 5;

	if (checkCanJoin(subelem))
	{
	    info.commands |= 0x1000;
	}

	if (info.clipboardTag != null)
	{
	    // Paste accepts #PCDATA whatever the neighbours are; only the insert and replace lists
	    // apply the adjacency rule.
	    if (info.clipboardTag == "#PCDATA" ||
		StringUtil.contains(allNames, info.clipboardTag))
	    {
		info.commands |= 0x30;
	    }
	}

	SubelementModel s;
	if (subelem.getSubelementType() != 0 &&
	    ((s = subelem.getPreviousSubelement()) == null ||
	     s.getSubelementType() != 0))
	{
	    info.insertBeforeArguments = types;
	}
	else
	{
	    // Don't allow #PCDATA
	    info.insertBeforeArguments = allNames;
	}

	if (info.insertBeforeArguments.length > 0)
	{
	    info.commands |= 0x80;
	}

	if (subelem.getSubelementType() != 0 &&
	    ((s = subelem.getNextSubelement()) == null ||
	     s.getSubelementType() != 0))
	{
	    info.insertAfterArguments = types;
	}
	else
	{
	    // Don't allow #PCDATA
	    info.insertAfterArguments = allNames;
	}

	if (info.insertAfterArguments.length > 0)
	{
	    info.commands |= 0x100;
	}

	// Example: a text previous sibling means replacing subelem with #PCDATA would put text beside
	// text, so replaceArguments becomes allNames.
	if (((s = subelem.getPreviousSubelement()) != null &&
	     s.getSubelementType() == 0) ||
	    ((s = subelem.getNextSubelement()) != null &&
	     s.getSubelementType() == 0))
	{
	    info.replaceArguments = allNames;
	}
	else
	{
	    info.replaceArguments = types;
	}

	if (info.replaceArguments.length > 0)
	{
	    info.commands |= 0x800;
	}
	
	mixedContentConvertInfo1(parent, subelem, info);
    }

    private void mixedContentConvertInfo1(ElementModel parent, 
					  SubelementModel subelem, 
					  CommandInfo info)
    {
	/*
	  Conversion rules:
	  - text can be converted to a child type whose content
	  accepts text,
	  - an element can be converted to #PCDATA if it is a text
	  container, or to any other child type having a compatible
	  content.
	*/

	ElementTypeModel parentType = ElementUtil.getElementType(parent);
	// parentType is non-null here, since this helper is reached only from the content-type 2
	// branch, where the parent's type was resolved. A null mixed list becomes an empty array so
	// the loops run zero times.
	ElementTypeModel[] mixedTypes = parentType.getMixedElementTypes();
	if (mixedTypes == null)
	{
	    mixedTypes = new ElementTypeModel[0];
	}

	boolean waiting = ((info.needArguments & 8) == 0);
	Vector v = new Vector();
	if (subelem.getSubelementType() == 0)
	{
	    for (int i = 0; i < mixedTypes.length; ++i)
	    {
		ElementTypeModel t = mixedTypes[i];

		switch (t.getElementContentType())
		{
		case 1:
		case 2:
		    v.addElement(t.getElementTypeName());
		    if (waiting)
		    {
			// Setting i past the end ends the for loop, because break here would only leave the
			// switch.
			i = mixedTypes.length;
		    }
		    break;
		    
		default:
		    break;
		}
	    }
	}
	else
	{
	    ElementModel elem = (ElementModel)subelem;
	    ElementTypeModel eType = ElementUtil.getElementType(elem);
	    if (ElementUtil.isTextContainer(elem))
	    {
		v.addElement("#PCDATA");
	    }
	    
	    for (int i = 0; i < mixedTypes.length; ++i)
	    {
		ElementTypeModel t = mixedTypes[i];
		// Don't convert an element into itself!

		if (t != eType)
		{
		    if (checker.hasCompatibleContent(elem, t))
		    {
			v.addElement(t.getElementTypeName());
			if (waiting)
			{
			    i = mixedTypes.length;
			}
		    }
		}
	    }
	}

	if (v.size() > 0)
	{
	    info.convertArguments = new String[v.size()];
	    v.copyInto(info.convertArguments);
	    info.commands |= 0x200;
	}
    }

    /**
     * Element-content parent: allowed holds the child names the parent permits. Lenient mode or a
     * text subelem offers all of them in every position, while strict mode checks each name
     * against the content model at subelem's position.
     */
    private void elementContentCommandInfo1(ElementModel parent,
				            SubelementModel subelem, 
					    CommandInfo info)
    {
	String[] allowed = checker.getElementContentChildTypeNames(parent);
	
	/*
	  In lenient mode, and for text, the content model of parent
	  is not checked: anything allowed in parent can be inserted
	  or pasted before or after subelem or can replace it.
	*/
	if (lenient ||
	    subelem.getSubelementType() == 0)
	{
	    info.commands |= 5;

	    if (checkCanJoin(subelem))
	    {
		info.commands |= 0x1000;
	    }

	    // #PCDATA is never pasteable beside a child of an element-content parent.
	    if (info.clipboardTag != null && info.clipboardTag != "#PCDATA" &&
		StringUtil.contains(allowed, info.clipboardTag))
	    {
		info.commands |= 0x30;
	    }

	    // 0x980 sets the insert-before, insert-after and replace bits together, even when allowed
	    // is empty.
	    info.commands |= 0x980;
	    info.replaceArguments = allowed;
	    info.insertAfterArguments = allowed;
	    info.insertBeforeArguments = allowed;
	}
	else // Strict mode
	{
	    // Text took the branch above, so subelem is an element here.
	    ElementModel elem = (ElementModel)subelem;

	    // Deletion is offered only if the parent stays valid without elem.
	    if (checker.checkElementContentIfDelete(parent, elem))
	    {
		info.commands |= 5;
	    }

	    // Join is tested only when the deletion check has set bit 1.
	    if ((info.commands & 1) != 0)
	    {
		if (checkCanJoin(subelem))
		{
		    info.commands |= 0x1000;
		}
	    }

	    if (info.clipboardTag != null && info.clipboardTag != "#PCDATA")
	    {
		if (checker.checkElementContentIfInsertBefore(parent, elem,
							      info.clipboardTag))
		{
		    info.commands |= 0x10;
		}
		
		if (checker.checkElementContentIfInsertAfter(parent, elem,
							     info.clipboardTag))
		{
		    info.commands |= 0x20;
		}
	    }

	    // One scratch array sized to allowed serves all three loops; each result is copied out
	    // using its count k before k is reset, so a later loop does not disturb an earlier result.
	    String[] array = new String[allowed.length];
	    int k = 0;

	    // Example: allowed {a, b, c} where only b and c pass; with bit 2 of needArguments set
	    // insertBeforeArguments is {b, c}, without it {b}.
	    boolean waitingOne = 
		((info.needArguments & 2) == 0);
	    for (int i = 0; i < allowed.length; ++i)
	    {
		if (checker.checkElementContentIfInsertBefore(parent, elem,
							      allowed[i]))
		{
		    array[k++] = allowed[i];
		    if (waitingOne)
		    {
			break;
		    }
		}
	    }

	    // If no name passes, insertBeforeArguments keeps its prior value and bit 0x80 stays unset.
	    if (k > 0)
	    {
		info.insertBeforeArguments = new String[k];
		System.arraycopy(array, 0, info.insertBeforeArguments, 0, k);
		info.commands |= 0x80;
	    }

	    k = 0;
	    waitingOne = 
		((info.needArguments & 4) == 0);
	    for (int i = 0; i < allowed.length; ++i)
	    {
		if (checker.checkElementContentIfInsertAfter(parent, elem,
							     allowed[i]))
		{
		    array[k++] = allowed[i];
		    if (waitingOne)
		    {
			break;
		    }
		}
	    }

	    if (k > 0)
	    {
		info.insertAfterArguments = new String[k];
		System.arraycopy(array, 0, info.insertAfterArguments, 0, k);
		info.commands |= 0x100;
	    }
	    
	    k = 0;
	    waitingOne = 
		((info.needArguments & 0x10) == 0);
	    for (int i = 0; i < allowed.length; ++i)
	    {
		if (checker.checkElementContentIfReplace(parent, elem,
							 allowed[i]))
		{
		    array[k++] = allowed[i];
		    if (waitingOne)
		    {
			break;
		    }
		}
	    }

	    if (k > 0)
	    {
		info.replaceArguments = new String[k];
		System.arraycopy(array, 0, info.replaceArguments, 0, k);
		info.commands |= 0x800;
	    }
	}

	// Runs in both modes; it returns at once for text.
	elementContentConvertInfo1(parent, allowed, subelem, info);
    }

    /**
     * A name qualifies when it differs from elem's own name, the parent stays valid with elem
     * replaced by it, and elem's content is compatible with it.
     */
    private void elementContentConvertInfo1(ElementModel parent,
					    String[] allowed,
					    SubelementModel subelem, 
					    CommandInfo info)
    {
	if (subelem.getSubelementType() == 0)
	{
	    return;
	}

	ElementModel elem = (ElementModel)subelem;
	String elemTypeName = elem.getElementTypeName();

	// Bit 8 of needArguments asks for every qualifying name; without it the first one found is
	// enough.
	boolean waiting = ((info.needArguments & 8) == 0);
	String[] array = new String[allowed.length];
	int k = 0;
	
	for (int i = 0; i < allowed.length; ++i)
	{
	    if (!allowed[i].equals(elemTypeName))
	    {
		if (checker.checkElementContentIfReplace(parent, elem, allowed[i]))
		{
		    if (checker.hasCompatibleContent(elem, allowed[i]))
		    {
			array[k++] = allowed[i];
			if (waiting)
			{
			    break;
			}
		    }
		}
	    }
	}
	
	if (k > 0)
	{
	    info.convertArguments = new String[k];
	    System.arraycopy(array, 0, info.convertArguments, 0, k);
	    info.commands |= 0x200;
	}
    }

    /**
     * Without a document type every subelement command is enabled with null argument lists; with
     * one, the parent is treated as any content.
     */
    private void undeclaredContentCommandInfo1(ElementModel parent,
					       SubelementModel subelem, 
					       CommandInfo info)
    {
	if (docType == null)
	{
	    // No document type: everything is possible.
	    info.commands |= 5;

	    // Uses the inherited canJoin alone, without the content-model check that checkCanJoin
	    // adds.
	    if (canJoin(subelem))
	    {
		info.commands |= 0x1000;
	    }

	    if (info.clipboardTag != null)
	    {
		info.commands |= 0x30;
	    }

	    // 0xb80 adds the convert bit to the insert-before, insert-after and replace bits.
	    info.commands |= 0xb80;

	    info.convertArguments = null;
	   
	    info.replaceArguments = null;
	    info.insertAfterArguments = null;
	    info.insertBeforeArguments = null;
	}
	else // docType != null
	{
	    anyContentCommandInfo1(parent, subelem, info);
	}
    }

    // ------------------------------------------------------------------------

    private void emptyContentCommandInfo2(ElementModel elem, CommandInfo info)
    {
    }

    /**
     * An empty any-content element accepts #PCDATA and every declared name as its first child, and
     * bit 0x40 is always set.
     */
    private void anyContentCommandInfo2(ElementModel elem, CommandInfo info)
    {
	String[] types = checker.getDeclaredElementTypeNames();
	if (info.clipboardTag != null)
	{
	    if (info.clipboardTag == "#PCDATA" ||
		StringUtil.contains(types, info.clipboardTag))
	    {
		info.commands |= 8;
	    }
	}

	info.commands |= 0x40;
	info.insertArguments = StringUtil.prepend(types, "#PCDATA");
    }

    /**
     * Same as the any-content case, but the names are the element's own mixed child list.
     */
    private void mixedContentCommandInfo2(ElementModel elem, CommandInfo info)
    {
	String[] allowed = checker.getMixedContentChildTypeNames(elem);

	if (info.clipboardTag != null)
	{
	    if (info.clipboardTag == "#PCDATA" ||
		StringUtil.contains(allowed, info.clipboardTag))
	    {
		info.commands |= 8;
	    }
	}

	info.commands |= 0x40;
	info.insertArguments = StringUtil.prepend(allowed, "#PCDATA");
    }

    /**
     * Empty element-content element: lenient mode offers every allowed name, and strict mode keeps
     * only the names valid as a first child.
     */
    private void elementContentCommandInfo2(ElementModel elem, CommandInfo info)
    {
	String[] allowed = checker.getElementContentChildTypeNames(elem);
	if (lenient)
	{
	    /*
	      Everything allowed in elem can be inserted as a child and
	      pasted as a child (if this isn't #PCDATA).
	    */
	    if (info.clipboardTag != null && info.clipboardTag != "#PCDATA")
	    {
		if (StringUtil.contains(allowed, info.clipboardTag))
		{
		    info.commands |= 8;
		}
	    }
	    
	    info.commands |= 0x40;
	    info.insertArguments = allowed;
	}
	else // strict
	{
	    // elem has no children: check an insertion as its first child.
	    if (info.clipboardTag != null && info.clipboardTag != "#PCDATA")
	    {
		// The null reference child stands for insertion into the still empty elem, as the comment
		// above describes.
		if (checker.checkElementContentIfInsertBefore(
                    elem, null, info.clipboardTag))
		{
		    info.commands |= 8;
		}
	    }

	    // Bit 1 of needArguments asks for the full list; otherwise the first passing name is
	    // enough.
	    boolean waiting = ((info.needArguments & 1)
			       == 0);
	    String[] array = new String[allowed.length];
	    int k = 0;

	    for (int i = 0; i < allowed.length; ++i)
	    {
		if (checker.checkElementContentIfInsertBefore(elem, null, allowed[i]))
		{
		    array[k++] = allowed[i];
		    if (waiting)
		    {
			break;
		    }
		}
	    }
		
	    if (k > 0)
	    {
		info.insertArguments = new String[k];
		System.arraycopy(array, 0, info.insertArguments, 0, k);
		info.commands |= 0x40;
	    }
	}
    }

    /**
     * Mirrors undeclaredContentCommandInfo1: permissive with no document type, any-content rules
     * otherwise.
     */
    private void undeclaredContentCommandInfo2(ElementModel elem, 
					       CommandInfo info)
    {
	if (docType == null)
	{
	    if (info.clipboardTag != null)
	    {
		info.commands |= 8;
	    }

	    info.commands |= 0x40;
	    info.insertArguments = null;
	}
	else
	{
	    anyContentCommandInfo2(elem, info);
	}
    }

    // ------------------------------------------------------------------------

    public boolean checkCanSplit(ElementModel elem, TextModel text, int offset)
    {
	// Decides whether splitting at offset can cut every element from text's parent up to elem into
	// two valid halves; elem is walked to through parents, so it is expected to be an ancestor.
	// With no document type any split is allowed.
	if (docType == null)
	{
	    return true;
	}

	ElementModel tmp = text.getParentElement();	
	ElementTypeModel type = ElementUtil.getElementType(tmp);
	if (type == null)
	{
	    return false;
	}

	// Text's own parent must have content type 1, 2 or 4.
	switch (type.getElementContentType())
	{
	case 1:
	case 2:
	case 4:
	    break;

	default:
	    return false;
	}

	/*
	  Each ancestor up to elem is split in two: both halves
	  must be valid.
	*/
	ElementStructureChecker.ElementContentBuffer buffer =
	    checker.getElementContentBuffer();
	// Example: text in p, p inside div, and elem is div; one pass runs with child p and tmp div.
	// If div has content type 3 and children h, p, ul, then both h, p and p, ul must pass
	// checkElementContent.
	while (tmp != elem)
	{
	    ElementModel child = tmp;
	    tmp = tmp.getParentElement();

	    type = ElementUtil.getElementType(tmp);
	    if (type == null)
		return false;
	    
	    switch (type.getElementContentType())
	    {
	    case 1:
	    case 2:
	    case 4:
		break;
		
	    case 3:
		buffer.clear();

		// The first half ends with child
		SubelementModel s = tmp.getFirstSubelement();
		while (s != child)
		{
		    // A false from append ends the check as not splittable.
		    if (!buffer.append(s))
		    {
			return false;
		    }
		    s = s.getNextSubelement();
		}
		
		buffer.append(child);
		if (!checker.checkElementContent(type, buffer))
		{
		    return false;
		}
		    
		// The second half starts with a copy of child
		buffer.clear();
		buffer.append(child);
		// s is still child here, so this moves on to the sibling after child.
		s = s.getNextSubelement();

		while (s != null)
		{
		    if (!buffer.append(s))
		    {
			return false;
		    }
		    s = s.getNextSubelement();
		}
		
		if (!checker.checkElementContent(type, buffer))
		{
		    return false;
		}
		
		break;
		
	    default:
		return false;
	    }
	}

	// The parent of elem must accept a second elem after it.
	tmp = elem.getParentElement();
	type = ElementUtil.getElementType(tmp);
	if (type == null)
	{
	    return false;
	}
	    
	// Content types 1, 2 and 4 accept the extra copy directly; type 3 must accept another elem
	// right after elem.
	switch (type.getElementContentType())
	{
	case 1:
	case 2:
	case 4:
	    return true;
		
	case 3:
	    return checker.checkElementContentIfInsertAfter(tmp, elem,
					elem.getElementTypeName());
		
	default:
	    return false;
	}
    }
    
    /**
     * Join merges subelem into its previous sibling; after the inherited canJoin test both are
     * cast to elements and the merged content is checked.
     */
    private boolean checkCanJoin(SubelementModel subelem)
    {
	if (!canJoin(subelem))
	{
	    return false;
	}
	ElementModel src = (ElementModel)subelem;
	ElementModel dst = (ElementModel)(subelem.getPreviousSubelement());
	return doCheckCanJoin(src, dst);
    }

    /**
     * An undeclared dst, or content type 1, 2 or 4, accepts any join; type 3 needs the
     * concatenated children to satisfy dst's content model; any other type refuses.
     */
    private boolean doCheckCanJoin(ElementModel src,
				   ElementModel dst)
    {
	ElementTypeModel type = ElementUtil.getElementType(dst);
	if (type == null)
	{
	    return true;
	}

	switch (type.getElementContentType())
	{
	case 1:
	case 2:
	case 4:
	    return true;

	case 3:
	    break;

	default:
	    return false;
	}

	// Content of dst followed by the content of src.
	ElementStructureChecker.ElementContentBuffer buffer =
	    checker.getElementContentBuffer();

	// The checker's shared buffer collects dst's children followed by src's.
	SubelementModel lastD = null;
	for (SubelementModel d = dst.getFirstSubelement(); d != null; d = d.getNextSubelement())
	{
	    if (!buffer.append(d))
	    {
		return false;
	    }
	    lastD = d;
	}

	SubelementModel s = src.getFirstSubelement();
	// Example: dst list with children item, src list with children item, item; if the two adjacent
	// items can themselves join, src's first item is merged and the buffer checks item, item.
	if (s != null && lastD != null &&
	    s.getSubelementType() == 1 &&
	    lastD.getSubelementType() == 1 &&
	    ((ElementModel)s).getElementTypeName().equals(((ElementModel)lastD).getElementTypeName()))
	{
	    if (doCheckCanJoin((ElementModel)s, (ElementModel)lastD))
	    {
		s = s.getNextSubelement();
	    }
	}
	
	while (s != null)
	{
	    if (!buffer.append(s))
	    {
		return false;
	    }
	    s = s.getNextSubelement();
	}
	
	return checker.checkElementContent(type, buffer);
    }

    // ------------------------------------------------------------------------
    
    protected ElementModel createConvertedElement(String newTagName)
    {
	// Converted and inserted elements are both built by DocumentUtil from the current document;
	// they differ only in the last argument.
	return DocumentUtil.createElementModel(doc, newTagName, 0);
    }
    
    protected ElementModel createInsertedElement(String tagName)
    {
	return DocumentUtil.createElementModel(doc, tagName, 3);
    }

    protected ElementModel createSplitElement(ElementModel elem) 
    {
	// Only the required attributes are added to the new element.
	String tagName = elem.getElementTypeName();
        // Any required attributes are added only when there is a document type that declares this
        // name.
        ElementModel newElem = doc.createElementModel(tagName);

	if (docType != null)
	{
	    ElementTypeModel elemType = docType.getElementType(tagName);
	    if (elemType != null)
	    {
		DocumentUtil.addRequiredAttributes(newElem, elemType, doc);
	    }
	}
	
	return newElem;
    }

    /**
     * A pasted element passes when there is no document type, or when checker.check returns null
     * for it.
     */
    protected boolean checkPastedElement(ElementModel elem)
    {
	// With a document type, the pasted element must be valid.
	if (docType == null)
	{
	    return true;
	}

	return (checker.check(elem) == null);
    }
}
