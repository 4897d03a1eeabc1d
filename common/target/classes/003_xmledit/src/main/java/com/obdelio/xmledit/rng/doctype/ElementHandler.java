package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;

import java.util.Stack;

/*package*/ 
abstract class ElementHandler extends Traversal.HandlerBase
{
    private static final class StackItem
    {
        public Element element;
        public ElementType elementType;
        public Structure structure;

        public StackItem(Element element, ElementType elementType,
                         Structure structure)
        {
            this.element = element;
            this.elementType = elementType;
            this.structure = structure;
        }
    }

    private Stack stack; // of StackItem

    private DocumentType documentType;
    private boolean ignoreSpace;

    protected ElementHandler(DocumentType documentType, boolean ignoreSpace)
    {
        stack = new Stack();
        this.documentType = documentType;
        this.ignoreSpace = ignoreSpace;
    }
    
    /**
     * Clears the stack whether the traversal finishes or throws, so the handler can run again on
     * another document without stale parent items.
     */
    protected Object traverse(Element documentElement)
    {
        Object value;
        
        try {
            value = Traversal.traverse(documentElement, this);
        } catch (Throwable t) {
            while (!stack.empty()) {
                stack.pop();
            }
            
            throw t;
        }

        while (!stack.empty()) {
            stack.pop();
        }

        return value;
    }

    /**
     * The root takes its type from the constructor's document type, or else from the document's
     * "DOCUMENT_TYPE" property. A child takes its type from the parent's structure field at the
     * child's index.
     */
    public Object enterElement(Element element)
    {
        ElementType elementType = null;
                
        if (stack.empty()) {
            Document doc = element.getDocument();
            
            if (doc != null) {
                DocumentType dt = documentType;

                if (dt == null) {
                    dt = (DocumentType) doc.getProperty("DOCUMENT_TYPE");
                }

                if (dt != null) {
                    elementType = dt.getElementType(element);
                }
            }
        } else {
            StackItem parentItem = (StackItem) stack.peek();

            // childNodeItems is indexed by child position, so the parent's structure must have one
            // item for each child node.
            int childIndex = parentItem.element.indexOfChild(element);
            Field field =
                (Field) parentItem.structure.childNodeItems[childIndex];
            
            elementType = parentItem.elementType.getChildElementType(
                                            field, element.getName());
        }

        // Elements with no known type are handled as unconstrained rather than skipped.
        if (elementType == null) {
            elementType = UnconstrainedElementType.INSTANCE;
        }
        
        Structure structure = new Structure();
        
        // If the structure cannot be computed under this type, the type is wrapped in
        // UncheckedElementType and the same Structure is filled again.
        if (!elementType.getStructure(element, ignoreSpace, structure)) {
            elementType = new UncheckedElementType(elementType);
            elementType.getStructure(element, ignoreSpace, structure);
        }

        Object value = handleElement(element, elementType, structure);
        
        // A stack item is pushed only when handleElement returns null, so only then does this
        // element become the parent seen by its children.
        if (value != null) {
            return value;
        } else {
            stack.push(new StackItem(element, elementType, structure));
            return null;
        }
    }

    /**
     * Pops the item pushed by enterElement for this element.
     */
    public Object leaveElement(Element element)
    {
        stack.pop();
        return null;
    }

    protected abstract Object handleElement(Element element,
                                            ElementType elementType,
                                            Structure structure);
}
