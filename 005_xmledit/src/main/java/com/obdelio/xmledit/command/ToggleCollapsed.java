/*
 * Collapses or expands a collapsible gadget. prepareCommand finds a start gadget under the mouse,
 * or else the gadget containing the view of the selected node or the dot's text node. It then
 * climbs gadget parents to the first one that is currently collapsible and stores it for
 * doExecuteCommand, which sets or flips its state, refreshes it and clears the field.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Point;

/**
 * Collapses or expands the innermost collapsible view containing the position of the mouse,
 * else the selected node, else the dot.
 *
 * <p>Parameter: <code>collapse</code>, <code>expand</code> or none, which toggles.
 */
public class ToggleCollapsed extends RecordableCommand
{
    private CollapsibleGadget collapsible;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        collapsible = null;

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        // Unknown parameters make the command inapplicable before any search.
        if (markManager == null ||
            !(param == null || "collapse".equals(param) || "expand".equals(param))) {
            return false;
        }

        Gadget g = null;
        if (x >= 0 && y >= 0) {
            g = view.findGadgetAt(new Point(x, y));
        } else {
            NodeMark selected = markManager.getSelected();
            TextLocation dot = markManager.getDot();
            Node node = (selected != null) ? selected.getNode() :
                (dot != null) ? dot.getTextNode() : null;
            // Climbs parent elements until a node has a view inside some gadget; nodes without a
            // view are skipped outward.
            for (; node != null && g == null; node = node.getParentElement()) {
                NodeView nodeView = view.getNodeView(node);
                if (nodeView != null) {
                    g = view.getGadgetContainingView(nodeView);
                }
            }
        }

        // A CollapsibleGadget whose isCollapsible returns false is passed over, so an outer gadget
        // may be chosen.
        for (; g != null; g = g.parent) {
            if (g instanceof CollapsibleGadget && ((CollapsibleGadget) g).isCollapsible()) {
                collapsible = (CollapsibleGadget) g;
                break;
            }
        }
        return (collapsible != null);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        boolean collapsed = (param == null) ?
            !collapsible.isCollapsed() : "collapse".equals(param);
        // The gadget is refreshed after the change so its display matches the new state.
        collapsible.setCollapsed(collapsed);
        ((Gadget) collapsible).refresh();

        collapsible = null;
        return null;
    }
}
