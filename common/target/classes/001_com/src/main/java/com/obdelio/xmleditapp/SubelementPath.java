package com.obdelio.xmleditapp;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/*
 * A text/graphics canvas which displays the current selection subtree, 
 * similar to (symbolically putting):
 *
 * article > section > para > em
 *
 * It allows to quickly select one of the ancestor elements of the current 
 * selection. Once an element is selected, it can be inserted immediately
 * before or immediately after the selection with the same kind.
 */
public class SubelementPath extends Component implements ItemSelectable {

    public static final int RELIEF_FLAT = 0;
    public static final int RELIEF_SUNKEN = 1;
    public static final int RELIEF_RAISED = 2;

    /**
     * x and width are in layout coordinates, as if drawn from the left at full intrinsic width.
     */
    private static class Item {
        public SubelementModel subelement;
        public String tag;
        public int x; // left x coordinate of tag.
        public int width;
    }

    public static final String INSERT_BEFORE_ACTION = "insertLikeSelectedBefore";
    public static final String INSERT_AFTER_ACTION = "insertLikeSelectedAfter";

    private SubelementModel displayedSubelement = null;
    private SubelementModel selectedSubelement = null;
    private ItemListener itemListener = null;
    private ActionListener actionListener = null;
    /**
     * intrinsicSize and items form a layout cache, and null means stale. invalidate() clears both,
     * so anything that changes geometry must call it.
     */
    private Dimension intrinsicSize = null;
    private Item[] items = null;

    private int marginWidth = 1;
    private int marginHeight = 1;

    private int separatorSize = 7;
    private Color separatorColor = Color.black;

    private int separatorRelief = RELIEF_FLAT;
    private int borderRelief = RELIEF_FLAT;

    public SubelementPath() {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Clears the selection without sending a DESELECTED event.
     */
    public void setSubelement(SubelementModel subelement) {
        displayedSubelement = subelement;
        selectedSubelement = null;

        invalidate();
        repaint();
    }

    public void invalidate() {
        intrinsicSize = null;
        items = null;

        super.invalidate();
    }

    public SubelementModel getSubelement() {
        return displayedSubelement;
    }

    public void setFont(Font font) {
        super.setFont(font);
        invalidate();
        repaint();
    }

    public void setBackground(Color color) {
        super.setBackground(color);
        repaint();
    }

    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }

    public void setMarginWidth(int marginWidth) {
        this.marginWidth = marginWidth;
        invalidate();
        repaint();
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginHeight(int marginHeight) {
        this.marginHeight = marginHeight;
        invalidate();
        repaint();
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    public void setSeparatorSize(int separatorSize) {
        this.separatorSize = separatorSize;
        invalidate();
        repaint();
    }

    public int getSeparatorSize() {
        return separatorSize;
    }

    /**
     * Colors and reliefs do not change the size, so these setters only repaint.
     */
    public void setSeparatorColor(Color separatorColor) {
        this.separatorColor = separatorColor;
        repaint();
    }

    public Color getSeparatorColor() {
        return separatorColor;
    }

    public void setSeparatorRelief(int relief) {
        this.separatorRelief = relief;
        repaint();
    }

    public int getSeparatorRelief() {
        return separatorRelief;
    }

    public void setBorderRelief(int relief) {
        this.borderRelief = relief;
        repaint();
    }

    public int getBorderRelief() {
        return borderRelief;
    }

    /**
     * Equal to the preferred size, so layout managers that honor minimum size never clip the path.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        if (intrinsicSize == null) {
            relayout();
        }

        return intrinsicSize;
    }

    /**
     * Walks the parent chain twice: once to count, then again to fill from the end. items[0] is
     * the root and the last item is the displayed subelement. Width is margins, plus tag widths,
     * plus one separator between each pair of tags. Tags 40, 50 and 30 wide, separator 7 and
     * margin 1 give 1+40+7+50+7+30+1 = 136.
     */
    private void relayout() {
        intrinsicSize = new Dimension();

        FontMetrics metrics = getFontMetrics(getFont());
        intrinsicSize.height = metrics.getAscent() + metrics.getDescent();

        if (displayedSubelement != null) {
            int depth = 0;
            for (SubelementModel sub = displayedSubelement;
                sub != null; sub = sub.getParentElement()) {

                ++depth;
            }

            items = new Item[depth];

            for (SubelementModel sub = displayedSubelement;
                 sub != null; sub = sub.getParentElement()) {

                Item item = new Item();
                items[--depth] = item;

                item.subelement = sub;
                // Subelement type 0 is text.
                item.tag = (sub.getSubelementType() == 0) ?
                    "#PCDATA" : ((ElementModel) sub).getElementTypeName();
            }

            int x = marginWidth;

            for (int i = 0; i < items.length; ++i) {
                Item item = items[i];

                if (i > 0) {
                    x += separatorSize;
                }

                item.x = x;
                item.width = metrics.stringWidth(item.tag);

                x += item.width;
            }

            intrinsicSize.width = x + marginWidth;

        } else {
            items = null;

            intrinsicSize.width = 2 * marginWidth;
        }

        intrinsicSize.height += 2 * marginHeight;
    }

    /**
     * Draws from the right end leftwards, so when the component is narrower than the path the root
     * side is the part clipped.
     */
    public void paint(Graphics g) {
        if (intrinsicSize == null) {
            relayout();
        }

        Dimension dim = getSize();

        g.setColor(getBackground());
        g.fillRect(0, 0, dim.width, dim.height);

        // The 3D border uses the outermost pixels, which only non-zero margins keep free of text.
        if (borderRelief != RELIEF_FLAT &&
            marginWidth > 0 && marginHeight > 0) {

            g.draw3DRect(
                0, 0, dim.width - 1, dim.height - 1, borderRelief == RELIEF_RAISED);
        }

        if (items == null) {
            return;
        }

        Font font = getFont();
        g.setFont(font);

        Color foreground = getForeground();

        FontMetrics metrics = getFontMetrics(font);

        int y = marginHeight + metrics.getAscent();

        // Right edge of the content. With intrinsic width 136 and a width of 100 this is 99. A
        // wider component leaves the path at its intrinsic place on the left.
        int x = Math.min(intrinsicSize.width, dim.width) - marginWidth;

        // Centers the separator square vertically. The square is 2 pixels smaller than
        // separatorSize and drawn at x + 1, leaving a one-pixel gap on each side: size 7 gives a
        // 5-pixel square.
        int y2 = intrinsicSize.height / 2 - separatorSize / 2 + 1;
        int separatorSize2 = separatorSize - 2;

        // Draw displayed subelement at *right*.
        for (int i = items.length - 1; i >= 0; --i) {
            Item item = items[i];

            x -= item.width;

            g.setColor(foreground);
            g.drawString(item.tag, x, y);

            if (i > 0) {
                x -= separatorSize;

                g.setColor(separatorColor);

                switch (separatorRelief) {
                case RELIEF_FLAT:
                default:
                    g.fillRect(x + 1, y2, separatorSize2, separatorSize2);
                    break;

                case RELIEF_SUNKEN:
                    g.fill3DRect(x + 1, y2, separatorSize2, separatorSize2, false);
                    break;

                case RELIEF_RAISED:
                    g.fill3DRect(x + 1, y2, separatorSize2, separatorSize2, true);
                    break;
                }
            }
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        int modifiers = e.getModifiers();

        if (e.getID() == MouseEvent.MOUSE_PRESSED &&
            (modifiers & MouseEvent.BUTTON1_MASK) != 0) {

            selectSubelement(e.getX(), e.getY(), modifiers);
        }

        super.processMouseEvent(e);
    }

    /**
     * Clicks are ignored until a layout has built items.
     */
    private void selectSubelement(int x, int y, int modifiers) {
        if (items == null) {
            return;
        }

        if (intrinsicSize == null) {
            relayout();
        }

        Dimension dim = getSize();

        // Shift x because we draw displayed subelement at right.
        if (intrinsicSize.width > dim.width) {
            // Converts the click to layout coordinates to match the right alignment in paint().
            // Intrinsic 136 and width 100 add 36.
            x += (intrinsicSize.width - dim.width);
        }

        // Each tag's hit zone extends half a separator on both sides. Searching from the right
        // gives the deeper element priority where zones touch.
        int separatorHalfSize = separatorSize / 2;

        SubelementModel sub = null;

        // Search from the displayed subelement leftwards.
        for (int i = items.length - 1; i >= 0; --i) {
            Item item = items[i];

            if (x >= item.x - separatorHalfSize &&
                x <= item.x + item.width + separatorHalfSize) {

                sub = item.subelement;
                break;
            }
        }

        // Clicking the tag that is already selected sends no events and fires no insert action.
        if (sub != null && sub != selectedSubelement) {
            SubelementModel previousSelection = selectedSubelement;
            selectedSubelement = sub;

            notifyListeners(previousSelection, modifiers);
        }
    }

    /**
     * DESELECTED is sent before SELECTED. Shift wins over Ctrl. Insert actions are fired only
     * inside the item-listener branch, so they also require an item listener.
     */
    private void notifyListeners(
        SubelementModel previousSelection, int modifiers) {

        if (itemListener != null) {
            if (previousSelection != null) {
                itemListener.itemStateChanged(
                    new ItemEvent(
                        this, 
                        ItemEvent.ITEM_STATE_CHANGED, 
                        previousSelection,
                        ItemEvent.DESELECTED));
            }

            if (selectedSubelement != null) {
                itemListener.itemStateChanged(
                    new ItemEvent(
                        this, 
                        ItemEvent.ITEM_STATE_CHANGED, 
                        selectedSubelement,
                        ItemEvent.SELECTED));

                if ((modifiers & MouseEvent.SHIFT_MASK) != 0) {
                    if (actionListener != null) {
                        actionListener.actionPerformed(
                            new ActionEvent(
                                this, ActionEvent.ACTION_PERFORMED, INSERT_BEFORE_ACTION));
                    }
                } else if ((modifiers & MouseEvent.CTRL_MASK) != 0) {
                    if (actionListener != null) {
                        actionListener.actionPerformed(
                            new ActionEvent(
                                this, ActionEvent.ACTION_PERFORMED, INSERT_AFTER_ACTION));
                    }
                }
            }
        }
    }

    /**
     * Returns an empty array, never null, when nothing is selected.
     */
    public Object[] getSelectedObjects() {
        if (selectedSubelement == null) {
            return new Object[0];
        } else {
            return new Object[] {selectedSubelement};
        }
    }

    /**
     * The multicaster chains listeners into one field, which is null when there are none.
     */
    public void addItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.add(itemListener, l);
    }

    public void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }

    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }
}
