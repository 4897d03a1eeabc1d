package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The children are kept in this order: optional start label at index 0, then the item, then an
 * optional end label last. A label offset of -1 means that label is absent. The baselines and
 * vertical margins reported are those of the item.
 */
public class LabeledItem extends GadgetContainer 
    implements Styleable, TextLines
{        
    // An arbitrarily big value.
    public final static int FILL = Integer.MAX_VALUE;
    
    protected Style style;
    protected short marginTop;
    protected short marginBottom;
    protected int startLabelOffset = -1;
    protected int endLabelOffset = -1;
    
    //-----------------------------------------------------------
    // Public interface (Styleable)
    //-----------------------------------------------------------
    
    public LabeledItem()
    {
        this(Box.DEFAULT_STYLE);
    }

    public LabeledItem(Style style)
    {
        setStyle(style);
    }

    public void setStyle(Style style)
    {
        this.style = style;
        // The margins stay 0 until layout copies them from the item.
        this.marginTop = this.marginBottom = 0;
    }

    public Style getStyle()
    {
        return style;
    }
    
    /**
     * Reimplemented to always return true.
     */
    public boolean hasDynamicVerticalMargins()
    {
        // The margins are copied from the item at layout time. This makes a parent always take the
        // full relayout path for this gadget.
        return true;
    }

    public int getMarginTop()
    {
        return marginTop;
    }

    public int getMarginBottom()
    {
        return marginBottom;
    }
    
    //-----------------------------------------------------------
    // Public interface (GadgetContainer-like)
    //-----------------------------------------------------------
        
    public void setStartLabel(Gadget label, int startOffset)
    {
        // removeChild(0) also resets startLabelOffset. A negative offset is raised to 0 so that -1
        // keeps meaning "no label".
        if (startLabelOffset >= 0) {
            removeChild(0);
        }        
        if (label != null) {
            insertChild(0, label);        
            if (startOffset < 0) {
                startOffset = 0;
            }        
            this.startLabelOffset = startOffset;
        }
    }
    
    public Gadget getStartLabel()
    {
        return startLabelOffset < 0 ? null : children[0];
    }

    public int getStartLabelOffset()
    {
        return startLabelOffset;
    }
    
    public void setItem(Gadget item)
    {
        Gadget oldItem = getItem();
        if (oldItem != null) {
            removeChild(oldItem);
        }

        if (item != null) {
            // The item always comes right after the start label, if there is one.
            insertChild(startLabelOffset < 0 ? 0 : 1, item);
        }
    }
    
    public Gadget getItem()
    {
        // The number of children decides whether an item exists. With only labels present, this
        // returns null.
        if (startLabelOffset < 0) {
            if (endLabelOffset < 0) {
                return children.length > 0 ? children[0] : null;
            } else {
                return children.length > 1 ? children[0] : null;
            }
        } else {
            if (endLabelOffset < 0) {
                return children.length > 1 ? children[1] : null;
            } else {
                return children.length > 2 ? children[1] : null;
            }
        }
    }
    
    public void setEndLabel(Gadget label, int endOffset)
    {
        if (endLabelOffset >= 0) {
            removeChild(children.length - 1);
        }        
        if (label != null) {
            addChild(label);
            if (endOffset < 0) {
                endOffset = 0;
            }        
            this.endLabelOffset = endOffset;
        }
    }
    
    public Gadget getEndLabel()
    {
        return endLabelOffset < 0 ? null : children[children.length - 1];
    }
    
    public int getEndLabelOffset()
    {
        return endLabelOffset;
    }
    
    //-----------------------------------------------------------
    // Overridden methods (GadgetContainer, Gadget)
    //-----------------------------------------------------------
        
    public void removeChild(int index)
    {
        // Keeps the label offsets in step with the child list. If index 0 is also the last index
        // and both labels are set, only the start label is cleared.
        if (index == 0 && startLabelOffset >= 0) {
            startLabelOffset = -1;
        } else if (index == children.length - 1 && endLabelOffset >= 0) {
            endLabelOffset = -1;
        }
        
        super.removeChild(index);
    }

    public void refresh()
    {
        int width  = this.width;
        int height = this.height;
        int firstBaseLine = getFirstBaseLine();
        int lastBaseLine  = getLastBaseLine();        
        short marginTop    = this.marginTop;
        short marginBottom = this.marginBottom;
            
        relayout(true);
            
        if (this.width == width &&
            this.height == height &&
            getFirstBaseLine() == firstBaseLine &&
            getLastBaseLine()  == lastBaseLine &&
            this.marginTop == marginTop &&
            this.marginBottom == marginBottom) {
            
            // The size of this gadget is the same. Repaint its
            // complete content.
            repaint(0, 0, this.width, this.height);
        } else {            
            if (parent != null) {
                // Let my parent update itself.
                parent.paintRelayout(this, width, height, 0, -1);
            }
        }            
    }
    
    /**
     * All children are first put at the origin. The item is then placed horizontally, the labels
     * are placed relative to it, and everything is aligned vertically by baseline or by bottom.
     */
    public void layout(int availableWidth, int availableHeight,
                       boolean recursive)
    {
        Gadget startLabel = getStartLabel();
        Gadget item = getItem();
        Gadget endLabel = getEndLabel();
        
        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            if (recursive) {
                if (child ==  item) {
                    // Compute available width for child TextLines.
                    int availableW;
                    
                    Style style = ((Styled) child).getStyle();
                    if (availableWidth > 0) {
                        availableW = availableWidth;

                        if (style.marginLeft > 0) {
                            availableW -= style.marginLeft;
                        }
                        if (style.marginRight > 0) {
                            availableW -= style.marginRight;
                        }

                        if (availableW  <= 0) {
                            // We'll do our best even if no space available.
                            availableW = 1;
                        }
                    } else {
                        availableW = -1;
                    }
                    
                    child.layout(availableW, -1, true);
                } else {
                    // Labels are laid out unconstrained.
                    child.layout(-1, -1, true);
                }
            }
            
            // Just place the child.
            child.y = 0;
            child.x = 0;
        }
        
        // The placeholder is never added as a child. Its negative margins center it.
        if (item == null) {
            // Placeholder item of size 1x1 which paints nothing.
            item = new Box() {
                protected void layoutContent(int availableWidth, int availableHeight, boolean recursive)
                {
                    this.height = this.width = 1;
                }

                protected void paintContent(Graphics g)
                {
                }
            };
            
            Style style = new Style();
            style.marginRight = -1;
            style.marginLeft = -1;
            ((Box) item).setStyle(style);

            item.layout(-1, -1, false);
        }
        
        Styled styledItem = (Styled) item;
        Style style = styledItem.getStyle();
        
        this.width = item.width;
        if (style.marginLeft > 0) {
            this.width += style.marginLeft;
        }
        if (style.marginRight > 0) {
            this.width += style.marginRight;
        }
        
        // This gadget stretches to the full available width.
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }        
        if (width == 0) {
            width = 1;
        }
        
        if (style.marginLeft >= 0) {
            item.x = style.marginLeft;
        } else if (style.marginRight >= 0) {
            item.x = this.width - (item.width + style.marginRight);
        } else {
            item.x = (width - item.width) / 2;    
        }

        if (startLabel != null) {
            if (startLabelOffset == FILL) {
                // Example: item.x 40 with marginLeft 40 and a label 15 wide gives x 0. A label 50
                // wide gives -10, ending at the item.
                startLabel.x = item.x - 
                    Math.max(style.marginLeft, startLabel.width);
            } else {
                // startLabelOffset is the gap between the label's right edge and the item.
                // Example: item.x 30, label width 12, offset 4 gives x 14.
                startLabel.x = item.x - (startLabel.width + startLabelOffset);
            }
            
            if (item instanceof TextLines) {
                int firstBaseLine1 = ((TextLines) item).getFirstBaseLine();
                int firstBaseLine2 = 
                    (startLabel instanceof TextLines ? 
                     ((TextLines) startLabel).getFirstBaseLine() :
                     startLabel.height);
            
                // The higher baseline is pushed down to meet the lower one. A label that is not
                // TextLines uses its bottom as its baseline.
                if (firstBaseLine1 >= 0 && firstBaseLine2 >= 0) {
                    if (firstBaseLine1 > firstBaseLine2) {
                        startLabel.y = firstBaseLine1 - firstBaseLine2;
                    } else {
                        item.y = firstBaseLine2 - firstBaseLine1;
                    }
                }
            }
        }
        
        if (endLabel != null) {
            if (endLabelOffset == FILL) {
                // Example: item.x 0, width 100, marginRight 30 and a label 10 wide give x 120, so
                // the label ends at the margin's edge.
                endLabel.x = item.x + item.width + 
                             Math.max(style.marginRight, endLabel.width) - 
                             endLabel.width;
            } else {
                endLabel.x = item.x + item.width + endLabelOffset;    
            }
            
            boolean bottomAlign = true;
            
            if (item instanceof TextLines) {
                int lastBaseLine1 = ((TextLines) item).getLastBaseLine();
                int lastBaseLine2 = 
                    (endLabel instanceof TextLines ? 
                     ((TextLines) endLabel).getFirstBaseLine() : endLabel.height);
                
                if (lastBaseLine1 >= 0 && lastBaseLine2 >= 0) {
                    // item.y may already have been moved by the start label alignment.
                    lastBaseLine1 += item.y;
                    if (lastBaseLine1 > lastBaseLine2) {
                        endLabel.y = lastBaseLine1 - lastBaseLine2;
                    } else {
                        // Moving the item also moves the start label so it keeps its baseline
                        // alignment.
                        item.y += lastBaseLine2 - lastBaseLine1;
                        if (startLabel != null) {
                            startLabel.y += lastBaseLine2 - lastBaseLine1;
                        }
                    }
                    bottomAlign = false;
                }
            }
            
            // Without usable baselines, the bottoms of the item and the end label are aligned.
            if (bottomAlign) {
                int itemBottom = item.y + item.height;
                
                if (itemBottom > endLabel.height) {
                    endLabel.y = itemBottom - endLabel.height;
                } else {
                    item.y += endLabel.height - itemBottom;
                    if (startLabel != null) {
                        startLabel.y += endLabel.height - itemBottom;
                    }
                }
            }
        }

        height = item.y + item.height;
        
        if (startLabel != null && 
            startLabel.y + startLabel.height > height) {
            height = startLabel.y + startLabel.height;        
        }
        if (endLabel != null && 
            endLabel.y + endLabel.height > height) {
            height = endLabel.y + endLabel.height;        
        }

        if (height == 0) {
            height = 1;
        }
        
        // Vertical margins are those of the item.
        int marginTop    = styledItem.getMarginTop();
        int marginBottom = styledItem.getMarginBottom();

        this.marginTop = (short) (marginTop > Short.MAX_VALUE ? 
                                  Short.MAX_VALUE : marginTop);        
        this.marginBottom = (short) (marginBottom > Short.MAX_VALUE ? 
                                     Short.MAX_VALUE : marginBottom);        
    }
    
    /**
     * For the item, returns the width constraint of this gadget minus
     * the horizontal margins of the item. Labels are unconstrained.
     */
    public void getSizeConstraints(Gadget child, Dimension result)
    {
        // Only the item is constrained, by the parent's constraint for this gadget minus the
        // item's positive margins.
        if (child == getItem() && parent != null) {
            parent.getSizeConstraints(this, result);
            result.height = -1;
            
            if (result.width > 0) {
                Style style = ((Styled) child).getStyle();
                if (style.marginLeft > 0) {
                    result.width -= style.marginLeft;
                }
                if (style.marginRight > 0) {
                    result.width -= style.marginRight;
                }
                if (result.width <= 0) {
                    result.width = 1;
                }
            }
        } else {
            result.width  = -1;
            result.height = -1;
        }
    }
    
    /**
     * Updates this gadget after a child has changed size, avoiding a
     * complete relayout when the bottom of a left-aligned item without
     * end label has been edited.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, 
                              int editedSide, int editedOffset)
    {
        Styled styledChild = (Styled) child;
        
        if (styledChild.hasDynamicVerticalMargins()) {
            doPaintRelayout(child, oldWidth, oldHeight, 
                            editedSide, editedOffset);
            return;
        } 
        
        // Shortcut for a bottom edit of a left-aligned item with no end label. No x and no label
        // bottom alignment depend on the item's height, so only this gadget's height is
        // recomputed.
        if (editedSide == 2 && child == getItem()) {
            Style style = styledChild.getStyle();
            
            if (style.marginLeft >= 0 && getEndLabel() == null) {
                Gadget startLabel = getStartLabel();
                int oldHeight2 = height;
                height = child.y + child.height;
                if (startLabel != null && startLabel.y + startLabel.height > height) {
                    height = startLabel.y + startLabel.height;        
                }
                if (height == 0) {
                    height = 1;
                }

                // This converts the offset from the item's bottom to one from this gadget's
                // bottom. Example: child.y 5, height 50, editedOffset 8 gives 47. A height of 55
                // then passes 8.
                editedOffset = child.y + child.height - editedOffset;
                if (parent != null) {
                    parent.paintRelayout(this, width, oldHeight2, 
                                         editedSide, height - editedOffset);
                }
                
                return;
            }
        }
        
        doPaintRelayout(child, oldWidth, oldHeight, 
                        editedSide, editedOffset);
    }
    
    protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight, 
                                   int editedSide, int editedOffset)
    {
        int width  = this.width;
        int height = this.height;
        int firstBaseLine = getFirstBaseLine();
        int lastBaseLine  = getLastBaseLine();        
        short marginTop    = this.marginTop;
        short marginBottom = this.marginBottom;

        relayout(false);
            
        if (this.width == width &&
            this.height == height &&
            getFirstBaseLine() == firstBaseLine &&
            getLastBaseLine()  == lastBaseLine &&
            this.marginTop == marginTop &&
            this.marginBottom == marginBottom) {
            
            // The size of this gadget is the same. Repaint its
            // complete content.
            repaint(0, 0, this.width, this.height);
        } else {            
            if (parent != null) {
                // Let my parent update itself.
                parent.paintRelayout(this, width, height, 0, -1);
            }
        }            
    }
    
    /**
     * Implementation of {@link TextLines#getFirstBaseLine}.
     */
    public int getFirstBaseLine()
    {
        Gadget item = getItem();

        // The result is in this gadget's coordinates, or -1 when there is no item or it has no
        // baseline.
        if (item != null && item instanceof TextLines) {
            int baseLine = ((TextLines) item).getFirstBaseLine();
            return baseLine < 0 ? -1 : item.y + baseLine;
        } else {
            return -1;
        }
    }
    
    /**
     * Implementation of {@link TextLines#getLastBaseLine}.
     */
    public int getLastBaseLine()
    {
        Gadget item = getItem();

        if (item != null && item instanceof TextLines) {
            int baseLine = ((TextLines) item).getLastBaseLine();
            return baseLine < 0 ? -1 : item.y + baseLine;
        } else {
            return -1;
        }
    }    
}
