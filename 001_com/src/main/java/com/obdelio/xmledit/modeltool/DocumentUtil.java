package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.AttributeDefinitionModel;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.UnparsedEntityModel;

import fr.bravitec.util.HashtableUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Document utilities.
 */
public class DocumentUtil
{
	/**
	 * Create an element model with its structure.
	 * The content model of <code>elementTypeName</code> is explored and, for 
	 * each required sub-element, another element is created. Content
	 * recognised as #PCDATA results in creating a text model.<p>
	 *
	 * The element is recursively visited only for certain types of content.
	 * Recursive structures are detected and not expanded.
	 *
	 * Note: Required attributes are added.
	 *
	 * @param document document.
	 * @param elementTypeName element type name.
	 * @param options combination of {@link #CREATE_CONTENT} and 
	 * {@link #MAKE_CHOICES}.
	 *
	 * @see #addRequiredAttributes
	 *
	 * @return a new element model
	 *
	 */
	public static ElementModel createElementModel(DocumentModel document, 
		String elementTypeName, int options)
	{
		DocumentTypeModel docType = document.getDocumentType();
		ElementTypeModel elemType;

		if(docType == null)
			{ elemType = null; }
		else
			{ elemType = docType.getElementType(elementTypeName); }

		// The element is returned even when there is no document type or its type is undeclared.
		// In that case it has no content and no attributes.
		ElementModel placeholder = document.createElementModel(elementTypeName);

		if(elemType != null) {
			if((options & CREATE_CONTENT) != 0)
				{ appendPlaceholders(document, placeholder, elemType, options); }

			addRequiredAttributes(placeholder, elemType, document);
		}

		return placeholder;
	}		

	private static boolean appendPlaceholders(DocumentModel document, 
		ElementModel parent, ElementTypeModel elemType, int options)
	{
		// Only content type 2 gets an empty text node. Other types other than 3 get no content and
		// still count as success.
		switch(elemType.getElementContentType()) {
		case 2:
			parent.appendSubelement(document.createTextModel(""));
			break;

		case 3:
			return appendPlaceholders(document, parent, 
				elemType.getElementContent(), options);

		default:
			break;
		}

		return true;
	}

	private static boolean appendPlaceholders(DocumentModel document, 
		ElementModel parent, ElementContentModel contentModel, int options)
	{
		int min = contentModel.getMinOccurences();
		boolean done = true;

		// Only one occurrence is created even when min is greater than 1. When min is 0 nothing is
		// added and the result is true.
		if(min > 0) {
			switch(contentModel.getListType()) {
			case 0:
				{
					ElementTypeModel elemType = contentModel.getElementType();
					String elemTypeName = elemType.getElementTypeName();

					// The check starts at parent itself and matches any ancestor with the same
					// type name, not only the direct parent. Returning false lets an enclosing
					// choice try another alternative.
					if(isRecursiveStructure(parent, elemTypeName)) {
						// Do not expand a recursive structure.
						done = false;
						break;
					}

					// After the following tests, either the parent element 
					// is not recursive, or this particular child element is
					// not part of the recursive structure containing 
					// the parent element.

					ElementModel placeholder = 
						document.createElementModel(elemTypeName);
					parent.appendSubelement(placeholder);

					if(!appendPlaceholders(document, placeholder, elemType, 
						options)) {

						// A failed child is removed, so a false result never leaves new
						// subelements under parent. Choices and sequences rely on this to try
						// alternatives.
						parent.removeSubelement(placeholder);
						done = false;
						break;
					}

					// Attributes are added only once the child's own content has succeeded.
					addRequiredAttributes(placeholder, elemType, document);
				}
				break;
			case 1:
				{
					// We must find a single placeholder sub-element for 
					// satisfying the current min constraint.
					ElementContentModel[] list = contentModel.getList();

					// Without MAKE_CHOICES, a choice of two or more alternatives adds nothing but
					// leaves done true, so it counts as satisfied. An empty list reaches the loops
					// below, tries nothing and returns false.
					if((options & MAKE_CHOICES) != 0 || list.length <= 1) {
						done = false;

						// A. First look for a choice of type #PCDATA with 
						// the shortest name. ...
						int shortestNameIndex = -1;
						int shortestNameLength = Integer.MAX_VALUE;

						for(int i = 0; i < list.length; ++i) {
							ElementTypeModel elemType;
							ElementContentModel item = list[i];

							if((elemType = item.getElementType()) != null &&
							   elemType.getElementContentType() == 2) {

								int nameLength = 
									elemType.getElementTypeName().length();

								// The strict comparison keeps the first of several equally short
								// names.
								if(shortestNameIndex < 0 || 
								   nameLength < shortestNameLength) {
									shortestNameIndex = i;
									shortestNameLength = nameLength;
								}
							}
						}

						if(shortestNameIndex >= 0 && 
						   appendPlaceholders(document, parent, 
						   list[shortestNameIndex], options))
							{ done = true; }

						// B. ... Then look for a choice of type #PCDATA, no 
						// longer with the shortest name.
						if(!done) {
							for(int i = 0; i < list.length; ++i) {
								ElementTypeModel elemType;
								ElementContentModel item = list[i];

								if((elemType = item.getElementType()) != null &&
								   elemType.getElementContentType() == 2) {

									if(appendPlaceholders(document, parent, 
									   item, options)) {

										done = true;
										break;
									}
								}
							}
						}

						// C. ... Then any other choice.
						if(!done) {
							for(int i = 0; i < list.length; ++i) {
								if(appendPlaceholders(document, parent, 
								   list[i], options)) {

									done = true;
									break;
								}
							}
						}
					}				
				}
				break;
			case 2:
				{
					ElementContentModel[] list = contentModel.getList();
					// Snapshot of the subelement count, so a failed sequence can drop everything
					// it appended. For example, 2 children plus 3 added gives 5, and 3 are
					// removed.
					int childCount = parent.getSubelementCount();

					// If [done] == false, [parent] is reset to its exact 
					// initial state.

					for(int i = 0; i < list.length; ++i) {
						if(!appendPlaceholders(document, parent, list[i], 
							options)) {

							done = false;
							break;
						}
					}

					if(!done) {
						// Restore [parent] to it initial state.
						restoreSubelements(parent, childCount);
					}
				}
				break;
			}
		}

		return done;
	}

	private static final boolean isRecursiveStructure(ElementModel parent, 
		String elemTypeName)
	{
		boolean recursive = false;

		for(ElementModel ancestor = parent; ancestor != null; 
			ancestor = ancestor.getParentElement()) {

			if(ancestor.getElementTypeName().equals(elemTypeName)) {
				recursive = true;
				break;
			}
		}

		return recursive;
	}

	private static final void restoreSubelements(ElementModel parent, 
		int childCount)
	{
		// Delete all children added after [childCount].
		for(int currentCount = parent.getSubelementCount(); 
			currentCount > childCount; --currentCount) {

			parent.removeSubelement(parent.getLastSubelement());
		}
	}

	private static int counter = 0;

	public static void addRequiredAttributes(ElementModel elem, 
		ElementTypeModel elemType, DocumentModel document)
	{
		// The counter is shared by all calls, so generated values differ across calls. For
		// example, if the time were 255 ms, the values could be "_ff0" and then "_ff1".
		Enumeration iter = elemType.getAttributeDefinitions();
		while(iter.hasMoreElements()) {
			AttributeDefinitionModel attrDef = 
				(AttributeDefinitionModel)iter.nextElement();

			// Only definitions whose presence code is 1 get a value.
			if(attrDef.getAttributePresence() != 1) {

				continue;
			}

			String value = null;

			switch(attrDef.getAttributeType()) {
			case 1:
				// Generated value made of the current time and a counter.
				value = "_" + Long.toString(System.currentTimeMillis(), 16) + 
					Integer.toString(counter++, 16);
				break;
			case 2:
			case 3:
				// Each such attribute traverses the whole document again. A null result leaves the
				// attribute unset.
				value = new IdFinder().findId(document);
				break;
			case 4:
			case 5:
				{
					Enumeration iter2 = 
						document.getDocumentType().getUnparsedEntities();
					// The first unparsed entity is used. With none declared, no value is set.
					if(iter2.hasMoreElements()) {
						value = ((UnparsedEntityModel)iter2.nextElement()).
							getUnparsedEntityName();
					}
				}
				break;
			case 6:
			case 7:
				value = "_";
				break;
			case 8:
			case 9:
				{
					String[] values = 	
						attrDef.getAttributeEnumeratedValues();
					// The first enumerated value is used. A null or empty list leaves the
					// attribute unset.
					if(values != null && values.length > 0)
						{ value = values[0]; }
				}
				break;
			default:
				// Any other attribute type gets "?".
				value = "?";
				break;
			}

			if(value != null)
				{ elem.putElementAttribute(attrDef.getAttributeName(), value); }
		}
	}

	/**
	 * Returns the value of the first attribute of type 1 found in the
	 * document, or null.
	 */
	private static class IdFinder extends Traversal.HandlerBase
	{
		private DocumentTypeModel docType;

		public String findId(DocumentModel document)
		{
			docType = document.getDocumentType();
			return (String)Traversal.traverse(document.getRootElement(), this);
		}

		public Object enterElement(ElementModel element) 
		{
			// Elements without attributes are skipped before the type lookup.
			if(element.getElementAttributeCount() == 0) 
				{ return null; }

			ElementTypeModel elemType = 
				docType.getElementType(element.getElementTypeName());
			if(elemType == null) 
				{ return null; }

			Enumeration iter = element.getElementAttributes();
			while(iter.hasMoreElements()) {
				String[] pair = (String[])iter.nextElement();

				AttributeDefinitionModel attrDef = 
					elemType.getAttributeDefinition(pair[0]);
				if(attrDef == null) {
					continue;
				}

				// This returns the first type-1 attribute value of this element. null means this
				// element has none.
				if(attrDef.getAttributeType() == 1) 
					{ return pair[1]; }
			}

			return null;
		}
	}

	public static String[] getAllElementTypeNames(DocumentModel document)
	{
		final Hashtable elementTypeNames = new Hashtable();
		
		Traversal.traverse(document.getRootElement(), 
			new Traversal.HandlerBase() {
				public Object enterElement(ElementModel element) 
				{
					String tag = element.getElementTypeName();
					// The name is both key and value, so the table works as a set and repeated
					// names collapse.
					elementTypeNames.put(tag, tag);
					return null;
				}
			}
		);

		return HashtableUtil.getAllElements(elementTypeNames);
	}
	
	public static String[] getAllElementAttributeNames(DocumentModel document)
	{
		final Hashtable attributeNames = new Hashtable();
		
		Traversal.traverse(document.getRootElement(), 
			new Traversal.HandlerBase() {
				public Object enterElement(ElementModel element) 
				{
					Enumeration iter = element.getElementAttributes();
					while(iter.hasMoreElements()) {
						String[] nameValuePair = (String[])iter.nextElement();
						attributeNames.put(nameValuePair[0], nameValuePair[0]);
					}
					
					return null;
				}
			}
		);

		return HashtableUtil.getAllElements(attributeNames);
	}
	
	public static void copyTemplateDocument(DocumentModel template, 
		DocumentModel document)
	{
		ElementModel rootTemplate = template.getRootElement();
		
		// Both options are passed, so each choice in the root's content yields one placeholder.
		ElementModel root = createElementModel(template, 
				rootTemplate.getElementTypeName(),
				CREATE_CONTENT|MAKE_CHOICES);
				
		// Template attributes are put after the generated required ones and are applied over them.
		for(Enumeration iter = rootTemplate.getElementAttributes();
		    iter.hasMoreElements(); ) {
			
			String[] pair = (String[])iter.nextElement();
			root.putElementAttribute(pair[0], pair[1]);
		}
		
		document.initializeDocument(root, template.getDocumentType());
		
		// Properties are copied only after initializeDocument has been called.
		for(Enumeration iter = template.getDocumentProperties();
		    iter.hasMoreElements(); ) {
			
			Object[] pair = (Object[])iter.nextElement();
			document.putDocumentProperty((String)pair[0], pair[1]);
		}
	}

	/**
	 * Create placeholders for required sub-elements. This option is orthogonal
	 * to {@link #MAKE_CHOICES}.
	 */
	public static final int CREATE_CONTENT = 1;

	/**
	 * Create a single placeholder for choices. This option is orthogonal
	 * to {@link #CREATE_CONTENT}.
	 */
	public static final int MAKE_CHOICES = 2;
}
