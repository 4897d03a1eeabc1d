/*
 * Stacks children from top to bottom inside a styled container; each child must be Styled, because
 * its margins drive placement. layoutContent collapses adjacent vertical margins and sets the
 * width to the widest child plus its horizontal margins, or to the width constraint if that is
 * larger. It then aligns each child by its left margin, by its right margin or centred, and takes
 * the baselines of the first and last children. getSizeConstraints gives a child the content width
 * minus its own positive margins, with no height limit. paintRelayout handles one child's size
 * change by repainting a row, shifting later children, or falling back to the inherited handling.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;

public class Division
    extends TextLineContainerBox
{
    public Division()
    {
    }

    public Division(Style style)
    {
        super(style);
    }

    protected void layoutContent(int constrainedWidth, int constrainedHeight,
        boolean recursive)
    {
        // Children are laid out vertically; adjacent vertical margins
        // collapse to the larger one.

        int nextY = 0;
        // Bottom margin of the previous child, compared with the next child's top margin; it
        // starts at 0, so the first child sits at the larger of 0 and its top margin.
        int pmarginBottom = 0;
        width = 0;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            Style style2 = ((Styled) child).getStyle();

            // Without recursive, the children keep their current sizes and only positions and this
            // box's size are recomputed.
            if (recursive) {
                int cw1;

                if (constrainedWidth > 0) {
                    cw1 = constrainedWidth;

                    // Only positive margins reduce the width a child is offered; negative ones
                    // take no space.
                    if (style2.marginLeft > 0) {
                        cw1 -= style2.marginLeft;
                    }

                    if (style2.marginRight > 0) {
                        cw1 -= style2.marginRight;
                    }
                }
                else {
                    // -1 leaves the child's width unconstrained; the height passed is always -1.
                    cw1 = -1;
                }

                child.layout(cw1, -1, true);
            }

            int childWidth = child.width;
            if (style2.marginLeft > 0) {
                childWidth += style2.marginLeft;
            }

            if (style2.marginRight > 0) {
                childWidth += style2.marginRight;
            }

            if (childWidth > width) {
                width = childWidth;
            }

            // Collapsing example: a previous bottom margin of 10 and a top margin of 6 give a gap
            // of 10, not 16.
            child.y = nextY + 
                      ((pmarginBottom > style2.marginTop) ? 
                       pmarginBottom : style2.marginTop);
            nextY = child.y + child.height;
            pmarginBottom = style2.marginBottom;
        }

        if (constrainedWidth > 0) {
            if (width < constrainedWidth) {
                width = constrainedWidth;
            }
        }

        // Height ends at the last child's bottom plus its bottom margin; with no children the
        // height falls to the floor of 1, and so does the width unless a width constraint applies.
        height = nextY + pmarginBottom;
        if (width < 1) {
            width = 1;
        }

        if (height < 1) {
            height = 1;
        }

        if (children.length > 0) {

            // Set horizontal position: left margin, right margin or centered.

            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                Style style2 = ((Styled) child).getStyle();

                // A marginLeft of 0 or more wins; a negative marginLeft with a non-negative
                // marginRight right-aligns the child; when both are negative the child is centred,
                // so width 100 with a child 60 wide gives x 20.
                if (style2.marginLeft >= 0) {
                    child.x = style2.marginLeft;
                }
                else if (style2.marginRight >= 0) {
                    child.x = width - style2.marginRight - child.width;
                }
                else {
                    child.x = (width - child.width)/2;
                }
            }

            // -1 means no baseline; each value is set only when the first or last child implements
            // TextLines, shifted by that child's y.
            firstBaseLine = -1;
            lastBaseLine = -1;

            Gadget child = children[0];
            if (child instanceof TextLines) {
                firstBaseLine = ((TextLines) child).getFirstBaseLine();
                if (firstBaseLine >= 0) {
                    firstBaseLine += child.y;
                }
            }

            child = children[children.length-1];
            if (child instanceof TextLines) {
                lastBaseLine = ((TextLines) child).getLastBaseLine();
                if (lastBaseLine >= 0) {
                    lastBaseLine += child.y;
                }
            }
        }
    }

    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        // Matches what layoutContent offers each child: the content width minus the child's
        // positive margins.
        Box.getContentSizeConstraints(this, style, constraints);

        // The height of a child is not constrained.
        constraints.height = -1;

        // width info.
        if (constraints.width > 0) {
            Style style2 = ((Styled) child).getStyle();

            if (style2.marginLeft > 0) {
                constraints.width -= style2.marginLeft;
            }

            if (style2.marginRight > 0) {
                constraints.width -= style2.marginRight;
            }
        }
    }

    // Handles relayout in paint caused by a child's size change.
    public void paintRelayout(Gadget child, int prevWidth, int prevHeight,
        int damagedSide, int damagedLength)
    {
        // Three paths: the width changed but not the height, the height changed but not the width
        // (or neither changed), and both changed.
        boolean widthChanged = (child.width != prevWidth);

        if (child.height == prevHeight && widthChanged) {

            // Child x values here are in box coordinates, so horizontal positions include
            // leftBorder.
            final int leftBorder = style.borderWidth + style.paddingLeft;

            final int rightBorder = style.paddingRight + style.borderWidth;

            Style style2 = ((Styled) child).getStyle();
            int childWidth = child.width;
            int prevChildWitdh = prevWidth;

            if (style2.marginLeft > 0) {
                childWidth += style2.marginLeft;
                prevChildWitdh += style2.marginLeft;
            }

            if (style2.marginRight > 0) {
                childWidth += style2.marginRight;
                prevChildWitdh += style2.marginRight;
            }

            // Example: a box width of 200 with 5 on each side gives availWidth 190.
            int availWidth = width - (leftBorder + rightBorder);

            if (availWidth <= 0) {
                availWidth = 1;
            }

            // 1. Quick repaint: the child still fits in the available width,
            // so only its own row needs to be repainted.

            if (prevChildWitdh < availWidth && childWidth <= availWidth) {

                // A left-aligned child keeps its x, and the repaint runs from startX to the right
                // edge of the content area, which covers both growing and shrinking; when
                // damagedSide is 4 it starts damagedLength pixels before the child's right edge.
                if (style2.marginLeft >= 0) {

                    int startX;

                    if (damagedSide == 4) {
                        // repaint() only from damage.
                        startX = child.x + child.width - damagedLength;
                    }
                    else {
                        startX = child.x;
                    }

                    repaint(startX, child.y, leftBorder + availWidth - startX, child.height);

                }
                else if (style2.marginRight >= 0) {
                    // A right-aligned child is moved so its right edge stays marginRight from the
                    // content's right edge, and the whole row is repainted because the old pixels
                    // may lie anywhere on it.
                    child.x = leftBorder + 
                        (availWidth - style2.marginRight - child.width);

                    repaint(leftBorder, child.y, availWidth, child.height);
                }
                else {
                    // Centred example: availWidth 190 and child width 100 give x = 5 + 45 = 50.
                    child.x = leftBorder + (availWidth - child.width)/2;
                    repaint(leftBorder, child.y, availWidth, child.height);
                }
            }
            else {
                // A child that filled the width before, or overflows it now, can change this box's
                // width, so the inherited handling takes over.
                super.paintRelayout(child, prevWidth, prevHeight, damagedSide,
                    damagedLength);
            }

            return;
        }

        // Also reached when neither size changed, in which case deltaH is 0.
        if (!widthChanged) {

            // 2. Medium repaint: only the height changed.

            int deltaH = child.height - prevHeight;

            // Move any subsequent child by the height change.

            int i = indexOfChild(child);

            // Later children move by deltaH so the stack stays contiguous; their own layouts are
            // not redone.
            for (int j = i + 1; j < children.length; ++j) {
                children[j].y += deltaH;
            }

            height += deltaH;

            // Baselines are recomputed when the changed child is first or last; otherwise the
            // last baseline moves with the shifted children.
            if (i == 0 && child instanceof TextLines) {
                firstBaseLine = ((TextLines) child).getFirstBaseLine();
                if (firstBaseLine >= 0) {
                    firstBaseLine += child.y;
                }
            }

            if (i == children.length - 1 && child instanceof TextLines) {
                lastBaseLine = ((TextLines) child).getLastBaseLine();
                if (lastBaseLine >= 0) {
                    lastBaseLine += child.y;
                }
            }
            else if (i < children.length - 1 && lastBaseLine >= 0) {
                lastBaseLine += deltaH;
            }

            final int totalRepainted = height;

            // repaint() only from damage.

            int startY;

            // Example: a child at y 40 grows from 20 to 30 high in a box 100 high; deltaH 10 makes
            // height 110, startY stays 40, and a damaged length of 70 is reported to the parent.
            if (damagedSide == 2) {
                startY = child.y + child.height - damagedLength;
            }
            else {
                startY = child.y;
            }

            if (parent != null) {
                // The parent receives this box's previous height, height - deltaH, so it sees this
                // box as a child whose height changed by deltaH.
                parent.paintRelayout(this, width, height - deltaH,
                    2, totalRepainted - startY);
            }

            return;
        }

        // 3. Full repaint

        super.paintRelayout(child, prevWidth, prevHeight, damagedSide,
            damagedLength);
    }
}
