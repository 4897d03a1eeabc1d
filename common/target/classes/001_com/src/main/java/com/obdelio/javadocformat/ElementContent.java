package com.obdelio.javadocformat;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementTypeModel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides synthetic information on the content of XHTML elements.
 */
public class ElementContent
{
    /**
     * The one and only ElementContent instance used within this
     * application.
     */
    private static ElementContent instance = null;

    private Hashtable emptyElements        = new Hashtable();
    private Hashtable structureElements    = new Hashtable();
    private Hashtable possibleChild        = new Hashtable();
    private Hashtable blockOrFlow          = new Hashtable();

    /**
     * Returns the one and only ElementContent instance used within
     * this application. The returned instance is a singleton.
     *
     * @param docType the document type model against which the
     * ElementContent instance must be built.
     */
    public static ElementContent get(DocumentTypeModel docType)
    {
	// The docType argument is used only on the first call. Later calls return the instance built
	// from that first document type, whatever they pass.
	if (instance == null)
	{
	    instance = new ElementContent(docType);
	}

	return instance;
    }

    private ElementContent(DocumentTypeModel docType)
    {
	// - cache info on empty elements and on elements with element content
	// - build declared possible children of each element type
	// - record block or flow containers and whether their text can be
	//   trimmed

	///////////////////////////////////////////////////////////////////////
	// 1. Get declared element type names.
	// Element types having content type 4 are ignored.
	///////////////////////////////////////////////////////////////////////

	Enumeration iter = docType.getElementTypes();
	// These names are collected in a first pass so that the second pass can pair any parent with
	// every declared name. Names whose content type is 4 are never recorded as possible children
	// by this list.
	Vector elemTypeNames = new Vector();

	while (iter.hasMoreElements())
	{
	    ElementTypeModel elemType = (ElementTypeModel)iter.nextElement();

	    String elemTypeName = elemType.getElementTypeName();

	    // Skip element types having content type 4.
	    if (elemType.getElementContentType() != 4)
	    {
		elemTypeNames.addElement(elemTypeName);
	    }
	}

	String[] declaredElemTypeNames = new String[elemTypeNames.size()];
	elemTypeNames.copyInto(declaredElemTypeNames);

	///////////////////////////////////////////////////////////////////////
	// 2. Cache content info on each element type.
	///////////////////////////////////////////////////////////////////////

	iter = docType.getElementTypes();

	while (iter.hasMoreElements())
	{
	    ElementTypeModel elemType = (ElementTypeModel)iter.nextElement();

	    String parentName = elemType.getElementTypeName();

	    switch (elemType.getElementContentType())
	    {
	    case 0:
		{
		    // Cache info on empty elements only.
		    emptyElements.put(parentName, parentName);
	        }
		break;

	    case 1:
	    case 4:
		{
		    // Any declared element type is a possible child.
		    for (int i=0; i < declaredElemTypeNames.length; ++i)
		    {
			// Each parent gets one key per collected name, so this loop runs once for every pair
			// of collected names.
			String key = newKey(parentName, declaredElemTypeNames[i]);
			possibleChild.put(key, key);
		    }

		    // The first trim value recorded for a name wins. A <blockquote> child seen earlier in
		    // the enumeration keeps the value computed for it then.
		    if (! blockOrFlow.containsKey(parentName))
		    {
			blockOrFlow.put(parentName, 
					canTrim(docType, elemType));
		    }
		}
		break;

	    case 2:
		{
		    ElementTypeModel[] mix = elemType.getMixedElementTypes();

		    for (int i=0; i < mix.length; ++i)
		    {
			String key = newKey(parentName, mix[i].getElementTypeName());
			possibleChild.put(key, key);
		    }

		    // Only mixed content elements which may contain <p> are
		    // block or flow containers.
		    if (isPossibleChild(parentName, "p")
			&& ! blockOrFlow.containsKey(parentName))
		    {
			blockOrFlow.put(parentName, 
					canTrim(docType, elemType));
		    }
		}
		break;

	    case 3:
		{
		    // Cache info on elements with element content.
		    structureElements.put(parentName, parentName);

		    ElementContentModel contentModel = elemType.getElementContent();

		    Vector list = new Vector();
		    addElementContentChildTypeNames(contentModel, list);
		    String[] childTypeNames = new String[list.size()];
		    list.copyInto(childTypeNames);

		    for (int i=0; i < childTypeNames.length; ++i)
		    {
			String key = newKey(parentName, childTypeNames[i]);
			possibleChild.put(key, key);
		    }

		    // The children of <blockquote> are block or flow
		    // containers.
		    if ("blockquote".equals(parentName))
		    {
			for (int i=0; i < childTypeNames.length; ++i)
			{
			    String childName = childTypeNames[i];

			    if (! blockOrFlow.containsKey(childName))
			    {
				// Only the child's name is known here, so it is looked up again in the document
				// type. An undeclared name counts as trimmable.
				blockOrFlow.put(childName, canTrim(docType, childName));
			    }
			}
		    }
		}
		break;
	    }
	}
    }

    private static final void addElementContentChildTypeNames(
	ElementContentModel contentModel, Vector list)
    {
	switch (contentModel.getListType())
	{
	case 0:
	    {
		ElementTypeModel elemType = contentModel.getElementType();
		String elemTypeName = elemType.getElementTypeName();

		// Names are deduplicated, so a child repeated in the content model yields one key.
		if (list.indexOf(elemTypeName) < 0)
		{
		    list.addElement(elemTypeName);
		}
	    }
	    break;

	// List types 1 and 2 are walked recursively. Any other list type adds no names.
	case 1:
	case 2:
	    {
		ElementContentModel[] seq = contentModel.getList();

		for (int i=0; i < seq.length; ++i)
		{
		    addElementContentChildTypeNames(seq[i], list);
		}
	    }
	    break;
	}
    }

    private static final Boolean canTrim(DocumentTypeModel docType, 
					 String elemName)
    {
	ElementTypeModel elemType = docType.getElementType(elemName);
	if (elemType == null)
	{
	    // Unknown element: assume its text can be trimmed.
	    return Boolean.TRUE;
	}

	return canTrim(docType, elemType);
    }

    private static final Boolean canTrim(DocumentTypeModel docType, 
					 ElementTypeModel elemType)
    {
	switch (elemType.getElementContentType())
	{
	case 1:
	case 2:
	case 4:
	    {
		AttributeDefinitionModel attrDef;
		attrDef = elemType.getAttributeDefinition("xml:space");
		if (attrDef == null)
		{
		    return Boolean.TRUE;
		}

		// Trimming is refused only when xml:space has presence 3 with default "preserve". Any
		// other declaration allows trimming.
		return ((attrDef.getAttributePresence() == 3
			 && "preserve".equals(attrDef.getAttributeDefaultValue()))
			? Boolean.FALSE : Boolean.TRUE);
	    }

	// These content types cannot contain PCDATA, so there is no text to trim.
	case 0:
	case 3:
	default:
	    // Cannot contain some PCDATA.
	    return Boolean.FALSE;
	}
    }

    /**
     * Is the specified child element a declared possible child of the
     * specified parent element?
     */
    public boolean isPossibleChild(String parentName, String childName)
    {
	return possibleChild.containsKey(newKey(parentName, childName));
    }

    private static final String newKey(String parentName, String childName)
    {
	// Key is "parentName childName".
	StringBuffer key = new StringBuffer();
	key.append(parentName);
	// XML names cannot contain a space, so the key is unambiguous. For example, parent "ul" and
	// child "li" give "ul li".
	key.append(' ');
	key.append(childName);
	return key.toString();
    }

    /**
     * Is the specified element an empty element?
     *
     * @param name the name of an element.
     *
     * @return true if the specified element has empty content (i.e.
     * its declaration specifies the EMPTY keyword instead of a content 
     * model); false otherwise. 
     */
    public boolean isEmpty(String name)
    {
	return emptyElements.containsKey(name);
    }

    /**
     * Does the specified element have element content?
     *
     * @param name the name of an element.
     *
     * @return true if the specified element has element content (i.e.
     * its declaration specifies a content model that does not contain
     * the #PCDATA keyword); false otherwise.
     */
    public boolean isStructure(String name)
    {
	return structureElements.containsKey(name);
    }

    public boolean isBlockOrFlow(String name)
    {
	// This is true even when the recorded trim value is false.
	return blockOrFlow.containsKey(name);
    }

    public boolean isTrimableTextContainer(String name)
    {
	Boolean trim = (Boolean)blockOrFlow.get(name);
	// Names never recorded as block or flow containers are not trimmable.
	if (trim == null)
	{
	    return false;
	}

	return trim.booleanValue();
    }
}
