package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Node;

import java.awt.Point;
import java.util.EventObject;

/**
 * A node of a NodePath clicked by the user.
 */
public class NodePathEvent extends EventObject
{
    private int modifiers;
    private Point point;
    private Node node;

    /**
     * @param modifiers the modifiers of the mouse event
     * @param point where the user clicked, in the coordinates of the NodePath
     */
    public NodePathEvent(NodePath source, int modifiers, Point point, Node node)
    {
        super(source);
        this.modifiers = modifiers;
        this.point = point;
        this.node = node;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public Point getPoint()
    {
        return point;
    }

    public Node getNode()
    {
        return node;
    }
}
