package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

/**
 * Scrolls the document view so that the selected node, or else the caret
 * (or the text selection), is vertically centered.
 */
public class Center extends RecordableCommand
{
    private Node selectedNode = null;
    private TextLocation dot = null,
                         mark = null;

    public Center()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Command
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean prepareCommand(Gadget gadget, 
                                  String command, int startParam, int endParam)
    {
        selectedNode = null;
        dot = null;
        mark = null;

        DocumentView view = (DocumentView) gadget;
        MarkManager marker = view.getMarkManager();
        if (marker == null) {
            return false;
        }

        NodeMark selected = marker.getSelected();
        if (selected != null) {
            selectedNode = selected.getNode();            
            // With a range selected, the parent of the selected node is centered.
            if (marker.getSelected2() != null) {
                // A range has been selected: center the parent of the
                // selected node.
                selectedNode = selectedNode.getParentElement();
            }
        } else {
            // Center the dot.
            dot = marker.getDot();
            if (dot == null) {
                return false;
            }

            // A mark at the same place as the dot is an empty selection, so only the caret is
            // centered.
            mark = marker.getMark();
            if (mark != null) {
                if (mark.getTextNode() == dot.getTextNode() && 
                    mark.getOffset() == dot.getOffset()) {
                    mark = null;
                }
            }
        }

        return true;
    }

    @Override
    protected Object doExecuteCommand(DocumentView view, 
                                      String command, 
                                      int startParam, int endParam)
    {
        Rectangle target_rect;

        if (selectedNode != null) {
            target_rect = view.modelToView(selectedNode);
        } else {
            if (mark != null) {
                target_rect = view.modelToView(mark, dot);
            } else {
                target_rect = view.modelToView(dot);
            }
        }
        if (target_rect != null) {
            Rectangle visible_rect = view.getVisibleRectangle();

            // Keep x, width. Modify y, height.
            int height = visible_rect.height / 2;
            // Example: the visible area is y=0, height 400, so height is 200. A target at y=1000,
            // height 20 gives y=810, which is below 0, so y becomes 1010. Making 1010..1210
            // visible puts the target center at mid-view. When scrolling up, 810..1010 is used.
            int y = target_rect.y + target_rect.height / 2 - height;
            if (y > visible_rect.y) {
                // Scrolling down: make visible the area starting at the
                // vertical center of target_rect.
                y = target_rect.y + target_rect.height / 2;
            }

            view.makeRectangleVisible(target_rect.x, y, 
                                      target_rect.width, height);
        }

        // Cleared so that a later execution cannot reuse stale positions.
        selectedNode = null;
        dot = null;
        mark = null;

        return null;
    }
}
