/*
 * Stacks styled children vertically inside a box. Adjacent vertical margins collapse, and when the
 * box has no border or padding, the first child's top margin and the last child's bottom margin
 * pass out through this box's own margins. layoutContent sizes and places every child, then
 * records the box size, the first and last baselines taken from TextLines children, and the
 * effective margins stored as shorts. When a child changes size, paintRelayout tries a cheap
 * update: shifting the following children, or moving and repainting one row. Otherwise it falls
 * back to doPaintRelayout, which relayouts this box and either repaints it or passes the change up
 * to the parent; refresh uses the same compare-before-and-after pattern with a recursive relayout.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;

/**
 * Box stacking its styled children vertically.
 */
public class Division extends TextLineContainerBox
{
    // Vertical margins of this box, clamped to the range of a short.
    
    protected short marginTop;
    /**
     * setStyle and layoutEmptyContent reset both margins from the style, and each layoutContent
     * replaces them with values that may include the first and last child's margins. getMarginTop
     * and getMarginBottom therefore report the effective outer margins, not the raw style values.
     */
    protected short marginBottom;
    
    //-----------------------------------------------------------
    // Public interface (Division)
    //-----------------------------------------------------------
    
    public Division()
    {
        super();
    }
    
    public Division(Style style)
    {
        super(style);
    }

    public void setStyle(Style style)
    {
        super.setStyle(style);

        // Values above Short.MAX_VALUE are clamped before the cast; without the check a margin of
        // 40000 would wrap to a negative short. Values at or below the limit are cast unchanged.
        this.marginTop = (short) (style.marginTop > Short.MAX_VALUE ? 
                                  Short.MAX_VALUE : style.marginTop);

        this.marginBottom = (short) (style.marginBottom > Short.MAX_VALUE ? 
                                     Short.MAX_VALUE : style.marginBottom);
    }
    
    /**
     * Returns false when this box has a border or a padding.
     */
    public boolean hasDynamicVerticalMargins()
    {
        // Without border or padding, the reported margins come partly from the children, so they
        // can change after a child's layout. A parent Division or LabeledItem calls this in
        // paintRelayout and, when it is true, skips its shortcuts and relayouts fully.
        return !style.hasBorderOrPadding();
    }    
    
    public int getMarginTop()
    {
        return marginTop;
    }

    public int getMarginBottom()
    {
        return marginBottom;
    }
    
    public void refresh()
    {
        // The snapshot of size, baselines and margins taken before relayout lets the comparison
        // below tell whether anything the parent depends on has changed. If it has, the parent
        // gets the old width and height with side 0 and offset -1; if not, only this box is
        // repainted.
        int width  = this.width;
        int height = this.height;
        int firstBaseLine = this.firstBaseLine;
        int lastBaseLine  = this.lastBaseLine;
        short marginTop    = this.marginTop;
        short marginBottom = this.marginBottom;
            
        relayout(true);
            
        if (this.width == width &&
            this.height == height &&
            this.firstBaseLine == firstBaseLine &&
            this.lastBaseLine == lastBaseLine &&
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
    
    //-----------------------------------------------------------
    // Overridden methods (Gadget, Box)
    //-----------------------------------------------------------

    protected void layoutEmptyContent(int availableWidth, int availableHeight)
    {
        super.layoutEmptyContent(availableWidth, availableHeight);

        // -1 means no baseline; layoutContent leaves the same value when the first or last child
        // is not TextLines.
        this.lastBaseLine = this.firstBaseLine = -1;

        this.marginTop = (short) (style.marginTop > Short.MAX_VALUE ? 
                                  Short.MAX_VALUE : style.marginTop);

        this.marginBottom = (short) (style.marginBottom > Short.MAX_VALUE ? 
                                     Short.MAX_VALUE : style.marginBottom);
    }
    
    protected void layoutContent(int availableWidth, int availableHeight,
                                 boolean recursive)
    {
        boolean hasBorderOrPadding = style.hasBorderOrPadding();
        
        // After each iteration contentHeight is the bottom edge (y + height) of the child just
        // placed, so the next child's y is measured from it.
        int contentHeight = 0;
        // Bottom margin of the previously placed child.
        int previousMarginBottom = 0;

        // Layout and place the children vertically.
        width = 0;

        for (int i = 0; i < children.length; ++i) {
            
            Gadget child = children[i];
            Styled styledChild = (Styled) child;
            Style style = styledChild.getStyle();
            
            // When recursive is false, children keep their current sizes and only their positions
            // and this box's size are recomputed.
            if (recursive) {
                // Compute available width for child TextLines.
                int availableW;
                
                // A positive availableWidth is reduced by the child's positive horizontal margins.
                // For example, 300 with marginLeft 20 and marginRight 30 gives 250, while 40 with
                // margins 30 and 30 gives -20, which is raised to 1. A non-positive availableWidth
                // becomes -1 and is passed with an unconstrained height.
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
            }
            
            // Only positive margins add to the child's outer width. Negative ones act solely as
            // alignment choices below and take no space. The widest outer width becomes this box's
            // width.
            int childWidth = child.width;
            
            if (style.marginLeft > 0) {
                childWidth += style.marginLeft;
            }
            if (style.marginRight > 0) {
                childWidth += style.marginRight;
            }
            
            if (childWidth > width) {
                width = childWidth;
            }
            
            // Adjacent vertical margins collapse to the larger one.
            int marginTop    = styledChild.getMarginTop();
            int marginBottom = styledChild.getMarginBottom();
                        
            // The gap between two children is the larger of the previous bottom margin and this
            // top margin, not their sum; 10 and 16 give a gap of 16. With border or padding, the
            // first child is pushed down by its own top margin, because previousMarginBottom is
            // still 0 at that point.
            if (i == 0 && !hasBorderOrPadding) {
                // Top margin of the first child is not included here.
                child.y = 0;
            } else {
                child.y = contentHeight + 
                          (previousMarginBottom > marginTop ? 
                           previousMarginBottom : marginTop);
            }
            
            contentHeight = child.y + child.height;
            previousMarginBottom = marginBottom;
        }
        
        // A positive available width is always filled, so children are aligned across that width
        // rather than across the widest child.
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }
        
        height = contentHeight;
        
        if (hasBorderOrPadding) {
            // Bottom margin of the last child is only included when
            // this box has a border or a padding.
            height += previousMarginBottom;
        }
        
        // Neither dimension is left below 1, so a box with no children or zero-sized children
        // still measures at least 1x1.
        if (width < 1) {
            width = 1;
        }
        if (height < 1) {
            height = 1;
        }
        
        this.lastBaseLine = this.firstBaseLine = -1;
        // These locals start from this box's own style margins and shadow the fields until the
        // clamped store at the end.
        int marginTop = style.marginTop;
        int marginBottom = style.marginBottom;
        
        if (children.length > 0) {
            // Align children horizontally then compute baselines and
            // margins.

            // Horizontally align children within the content-rect.
            for (int i = 0; i < children.length; ++i) {                
                Gadget child = children[i];
                Style style = ((Styled) child).getStyle();
                
                // A non-negative marginLeft gives left alignment; otherwise a non-negative
                // marginRight aligns right. When both are negative the child is centered, e.g.
                // width 300 and child width 100 give x 100.
                if (style.marginLeft >= 0) {
                    child.x = style.marginLeft;
                } else if (style.marginRight >= 0) {
                    child.x = width - style.marginRight - child.width;
                } else {
                    child.x = (width - child.width) / 2;    
                }
            }

            Gadget child1 = children[0];
            
            // A child's baseline is relative to the child, so its y is added. A negative baseline
            // is kept as it is to mean none.
            if (child1 instanceof TextLines) {
                this.firstBaseLine = ((TextLines) child1).getFirstBaseLine();
                if (firstBaseLine >= 0) {
                    firstBaseLine += child1.y;
                }
            }
            
            Gadget child2 = children[children.length - 1];
            
            if (child2 instanceof TextLines) {
                this.lastBaseLine = ((TextLines) child2).getLastBaseLine();
                if (lastBaseLine >= 0) {
                    lastBaseLine += child2.y;
                }
            }
            
            // Without border or padding, each effective margin is the larger of this style's
            // margin and the outer child's margin; style marginTop 5 with a first child marginTop
            // of 12 gives 12.
            if (!hasBorderOrPadding) {
                int marginTop1 = (((Styled) child1).getMarginTop());
                int marginBottom2 = (((Styled) child2).getMarginBottom());
                
                if (marginTop1 > marginTop) {
                    marginTop = marginTop1;
                }
                
                if (marginBottom2 > marginBottom) {
                    marginBottom = marginBottom2;
                }
            }
        }
        
        this.marginTop = (short) (marginTop > Short.MAX_VALUE ? 
                                  Short.MAX_VALUE : marginTop);
        this.marginBottom = (short) (marginBottom > Short.MAX_VALUE ? 
                                     Short.MAX_VALUE : marginBottom);
    }
    
    /**
     * Returns the content width constraint of this box minus the
     * horizontal margins of the child. The height is unconstrained.
     */
    public void getSizeConstraints(Gadget child, Dimension result)
    {
        // Starts from the content-rect width constraint that Box computes for this style, with no
        // height limit. It then subtracts the child's positive horizontal margins and clamps to 1,
        // the same reduction layoutContent applies to availableWidth.
        Box.getContentSizeConstraints(this, style, result);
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
    }
    
    /**
     * Updates this box after a child has changed size, avoiding a
     * complete relayout when only the width or only the height of a
     * child without dynamic vertical margins has changed.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, 
                              int editedSide, int editedOffset)
    {
        Styled styledChild = (Styled) child;
        
        // A child with dynamic margins may have changed its outer margins and so the collapsed
        // gaps; only a full relayout recomputes them.
        if (styledChild.hasDynamicVerticalMargins()) {
            doPaintRelayout(child, oldWidth, oldHeight, 
                            editedSide, editedOffset);
            return;
        } 
        
        // Three cases follow: only the width changed; the width is unchanged, whether or not the
        // height changed; or both changed, which falls back to doPaintRelayout.
        boolean widthUnchanged = child.width == oldWidth;
            
        if (child.height == oldHeight && !widthUnchanged) {
            // Only the width of the child has changed.
            Style style = styledChild.getStyle();
        
            // Old and new outer widths include the same positive margins, so both compare directly
            // with the content width. That width is this box's width minus the border on both
            // sides and the left and right padding.
            int childOuterWidth = child.width;
            int oldChildOuterWidth = oldWidth;
        
            if (style.marginLeft > 0) {
                childOuterWidth += style.marginLeft;
                oldChildOuterWidth += style.marginLeft;
            }
            if (style.marginRight > 0) {
                childOuterWidth += style.marginRight;
                oldChildOuterWidth += style.marginRight;
            }

            int contentX = this.style.borderWidth + this.style.paddingLeft;
            int contentWidth = this.width - 
                (contentX + this.style.paddingRight + this.style.borderWidth);
            if (contentWidth <= 0) {
                contentWidth = 1;
            }

            // If the old outer width was strictly inside the content width and the new one still
            // fits, this box's width cannot change, so only the child's row is repainted.
            // Otherwise the box may need to grow or shrink, and a full relayout is done.
            if (oldChildOuterWidth < contentWidth && 
                childOuterWidth <= contentWidth) {
                if (style.marginLeft >= 0) {
                    int repaintX;
                    // With editedSide 4 the repaint starts editedOffset pixels left of the child's
                    // right edge: child.x 10, width 200 and offset 50 give repaintX 160. The area
                    // runs to the right edge of the content.
                    if (editedSide == 4) {
                        repaintX = child.x + child.width - editedOffset;
                    } else {
                        repaintX = child.x;
                    }
                    repaint(repaintX, child.y, contentX + contentWidth - repaintX, 
                            child.height);
                } else {
                    if (style.marginRight >= 0) {
                        child.x = contentX + 
                            (contentWidth - style.marginRight - child.width);
                    } else {
                        child.x = contentX + (contentWidth - child.width) / 2;
                    }
                    // A right-aligned or centered child moves when its width changes, so its x is
                    // recomputed and the whole content row is repainted.
                    repaint(contentX, child.y, contentWidth, child.height);
                }
            } else {
                doPaintRelayout(child, oldWidth, oldHeight, 
                                editedSide, editedOffset);
            }
            return;
        }

        if (widthUnchanged) {
            // Only the height changed, so later children shift by deltaH instead of being relaid
            // out. This relies on the child's margins being fixed, as checked by
            // hasDynamicVerticalMargins above.
            int childIndex = indexOfChild(child);
            
            int deltaH = child.height - oldHeight;
            
            // Y of following children has changed.
            for (int i = childIndex + 1; i < children.length; ++i) {
                children[i].y += deltaH;
            }
            
            // New height of this.
            this.height += deltaH;
            
            if (childIndex == 0 && child instanceof TextLines) {
                this.firstBaseLine = 
                        ((TextLines) child).getFirstBaseLine();
                if (firstBaseLine >= 0) {
                    firstBaseLine += child.y;
                }
            }
            
            // The last baseline comes from the child itself when it is the last child. When the
            // changed child lies above the last one, the last baseline moves down with the shifted
            // children.
            if (childIndex == children.length - 1 && 
                child instanceof TextLines) {
                this.lastBaseLine = 
                        ((TextLines) child).getLastBaseLine();
                if (lastBaseLine >= 0) {
                    lastBaseLine += child.y;
                }
            } else if (childIndex < children.length - 1 && 
                       lastBaseLine >= 0) {
                lastBaseLine += deltaH;
            }
            
            int offset;
            
            // With editedSide 2, the offset passed up is measured from this box's new bottom. A
            // child bottom at 180 with editedOffset 20 gives offset 160, and with a new height of
            // 250 the parent receives 90. Other sides report from the child's top.
            if (editedSide == 2) {
                offset = child.y + child.height - editedOffset;
            } else {
                offset = child.y; 
            }
            
            if (parent != null) {
                parent.paintRelayout(this, width, height - deltaH, 
                                     2, height - offset);
            }
        } else {
            doPaintRelayout(child, oldWidth, oldHeight, 
                            editedSide, editedOffset);
        }
    }
    
    protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight, 
                                   int editedSide, int editedOffset)
    {
        // Same snapshot-and-compare as refresh, but with false passed to relayout.
        int width  = this.width;
        int height = this.height;
        int firstBaseLine = this.firstBaseLine;
        int lastBaseLine  = this.lastBaseLine;
        short marginTop    = this.marginTop;
        short marginBottom = this.marginBottom;
            
        relayout(false);
            
        if (this.width == width &&
            this.height == height &&
            this.firstBaseLine == firstBaseLine &&
            this.lastBaseLine == lastBaseLine &&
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
}
