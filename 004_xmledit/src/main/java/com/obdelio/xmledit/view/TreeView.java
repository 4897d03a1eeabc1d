/*
 * Shows an element as a box with a header row (optional icon, then the element's label) and the
 * gadgets of the child views stacked below it, each indented by INDENT. Child views add and remove
 * their gadgets through addChildViewGadgets and removeChildViewGadgets. These keep the gadgets in
 * the order of the model's siblings, after any leading gadgets whose view is this one. layout
 * places every child below the header and sizes the box around them. paint draws the background,
 * border and header, then lets the container paint the children. Width constraints from the parent
 * are reduced by the indent and padding before they reach the children.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows an element as a box: a header with an icon and the element name, then the gadgets of
 * the attribute view, if any, and of the child node views, one below the other and indented.
 * It is its own ElementView and its only gadget.
 */
public class TreeView extends GadgetContainer implements ElementView, NodeViewPart
{
    public static class Settings
    {
        public Font font = new Font("SansSerif", Font.BOLD, 12);
        public Color color = Color.black;
        public Color background = new Color(240, 240, 240);
        public Color borderColor = Color.gray;
        /**
         * May be null.
         */
        public Image icon;
    }

    private static final int PAD = 3;
    private static final int INDENT = 16;

    private Element element;
    private Settings settings;

    public TreeView(Element element, Settings settings)
    {
        this.element = element;
        this.settings = settings;
    }

    public Node getModel()
    {
        return element;
    }

    public Element getElement()
    {
        return element;
    }

    public NodeView getView()
    {
        return this;
    }

    public void getGadgets(GadgetList gadgetList, int viewIndex)
    {
        gadgetList.appendGadget(this);
    }

    public void detachingFromModel(Document document, int viewIndex)
    {
    }

    /**
     * The gadgets are inserted after those of the nearest preceding sibling having a view, else
     * after the attribute view.
     */
    public Gadget addChildViewGadgets(NodeView childView, int viewIndex)
    {
        GadgetListImpl list = new GadgetListImpl();
        Node sibling = childView.getModel().getPreviousSibling();
        // Walks back through earlier siblings until one yields gadgets; siblings with no view at
        // viewIndex, or whose view lists no gadgets, are passed over.
        for (; sibling != null && list.size == 0; sibling = sibling.getPreviousSibling()) {
            NodeView view = (NodeView) sibling.getDocumentListenerData(viewIndex);
            if (view != null) {
                view.getGadgets(list, viewIndex);
            }
        }

        int index = 0;
        if (list.size > 0) {
            // Inserts right after the last gadget of that sibling, so the new gadgets follow it in
            // child order.
            index = indexOfChild(list.list[list.size-1]) + 1;
        } else {
            // Skip the attribute view.
            while (index < children.length && children[index] instanceof NodeViewPart &&
                   ((NodeViewPart) children[index]).getView() == this) {
                ++index;
            }
        }

        // The list is reused for the child's own gadgets; clearing it keeps the sibling's gadgets
        // from being inserted a second time.
        list.removeAll();
        childView.getGadgets(list, viewIndex);
        for (int i = 0; i < list.size; ++i) {
            // index + i keeps the child's gadgets in the order the child listed them.
            insertChild(index + i, list.list[i]);
        }
        return this;
    }

    public Gadget removeChildViewGadgets(NodeView childView, int viewIndex)
    {
        GadgetListImpl list = new GadgetListImpl();
        // Asks the child for its gadgets again, so removal finds the gadgets only if getGadgets
        // returns the same ones that were added.
        childView.getGadgets(list, viewIndex);
        for (int i = 0; i < list.size; ++i) {
            removeChild(list.list[i]);
        }
        return this;
    }

    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        // -1 means no constraint; without a parent both values stay -1.
        constraints.width = constraints.height = -1;
        if (parent != null) {
            parent.getSizeConstraints(this, constraints);
            if (constraints.width > 0) {
                // Every child gets the parent's width less the indent and the right padding, at
                // least 1; e.g. 200 gives 200 - 16 - 3 = 181. The height is never constrained.
                constraints.width = Math.max(1, constraints.width - INDENT - PAD);
            }
            constraints.height = -1;
        }
    }

    private int headerHeight(FontMetrics fm)
    {
        int iconHeight = (settings.icon == null) ? 0 : settings.icon.getHeight(null);
        // The header is as tall as the taller of the icon and a text line, plus PAD above and
        // below; e.g. a 16-pixel icon with a 15-pixel line gives 16 + 6 = 22.
        return Math.max(iconHeight, fm.getHeight()) + 2*PAD;
    }

    public void layout(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        FontMetrics fm = getFontMetrics(settings.font);
        int iconWidth = (settings.icon == null) ? 0 : settings.icon.getWidth(null) + PAD;
        // The same reduction as getSizeConstraints, so children laid out here get the width they
        // would be given on request.
        int childWidth = (constrainedWidth > 0) ? Math.max(1, constrainedWidth - INDENT - PAD) : -1;
        int y = headerHeight(fm);
        // Starts from the header width (padding, icon with its gap, label, padding); children can
        // only widen the box.
        width = PAD + iconWidth + fm.stringWidth(element.toLabel()) + PAD;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            // When recursive is false, children keep their previous size and are only moved.
            if (recursive) {
                child.layout(childWidth, -1, true);
            }
            child.x = INDENT;
            child.y = y;
            // Each child is followed by PAD pixels, so the box ends PAD below the last child.
            y += child.height + PAD;
            // The box must reach the child's right edge plus PAD.
            width = Math.max(width, INDENT + child.width + PAD);
        }
        height = y;
    }

    public void paint(Graphics g)
    {
        g.setColor(settings.background);
        g.fillRect(0, 0, width, height);
        g.setColor(settings.borderColor);
        // width - 1 and height - 1 keep the outline inside the box.
        g.drawRect(0, 0, width - 1, height - 1);

        g.setFont(settings.font);
        FontMetrics fm = g.getFontMetrics();
        int header = headerHeight(fm);
        int x = PAD;
        if (settings.icon != null) {
            // Centres the icon vertically in the header.
            g.drawImage(settings.icon, x, (header - settings.icon.getHeight(null))/2, null);
            x += settings.icon.getWidth(null) + PAD;
        }
        g.setColor(settings.color);
        // Centres the text line in the header: the line's top is at (header - line height)/2, and
        // the baseline is one ascent below that.
        g.drawString(element.toLabel(), x, (header - fm.getHeight())/2 + fm.getAscent());

        // Children are painted after the box so that they lie over its background.
        super.paint(g);
    }
}
