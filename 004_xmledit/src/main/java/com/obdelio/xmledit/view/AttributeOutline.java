/*
 * Builds a one-line label of an element's attributes as name="value" pairs and gives back the tree
 * view holding it.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;

/**
 * Shows the attributes of an element in short, inside the element's {@link TreeView}.
 */
public class AttributeOutline extends Outline implements NodeViewPart
{
    private Element element;

    public AttributeOutline(Element element, Outline.Settings settings)
    {
        super(settings);
        this.element = element;
    }

    protected String getLabel()
    {
        StringBuffer buf = new StringBuffer();
        Attribute[] attributes = element.getAllAttributes();
        // The limit is checked before each pair, so the last pair may carry the label past
        // MAX_LABEL_LENGTH.
        for (int i = 0; i < attributes.length && buf.length() <= MAX_LABEL_LENGTH; ++i) {
            buf.append(attributes[i].name.format(false, element)).append("=\"")
                .append(attributes[i].value).append("\" ");
        }
        return buf.toString();
    }

    /**
     * The view of the element.
     */
    public NodeView getView()
    {
        // The cast throws ClassCastException when the parent is not a NodeView.
        return (NodeView) parent;
    }
}
