package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.UIManager;

/**
 * View part showing, in a Swing component made by its renderer, a value of the element of its
 * view: an attribute, or the text of the element when no attribute is named. What the user
 * types there is checked against the data type of the value before it is stored; an empty
 * attribute value removes the attribute.
 */
public class ValueEditorVP extends ComponentImageBox
    implements StyledElementViewPart, TextLines
{
    protected StyledElementView view;
    protected byte role;
    protected ValueEditorRenderer renderer;
    protected Name scopeBindingName;

    private Component component;
    private boolean xStretchable;
    /** Set when the component holds a value the user changed and that is not stored yet. */
    boolean commitNeeded;

    /**
     * @param scopeBindingName the attribute edited; null for the text of the element
     */
    public ValueEditorVP(Style style, StyledElementView view, int role,
                         ValueEditorRenderer renderer, Name scopeBindingName)
    {
        super(style);
        this.view = view;
        this.role = (byte) role;
        this.renderer = renderer;
        this.scopeBindingName = scopeBindingName;
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public int getRole()
    {
        return role;
    }

    public ValueEditorRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * An x-stretchable view part is as wide as the width it is given.
     */
    public void setXStretchable(boolean stretchable)
    {
        xStretchable = stretchable;
    }

    public void detachingViewFromModel(Document document, int viewIndex)
    {
        removeComponent();
    }

    /**
     * Takes the component out of the panel showing it.
     */
    protected void removeComponent()
    {
        if (component != null && component.getParent() != null) {
            component.getParent().remove(component);
        }
    }

    /**
     * The value edited, null when it is not set.
     */
    public String getModelValue()
    {
        Element element = view.getElement();
        return (scopeBindingName != null) ? element.getAttribute(scopeBindingName)
            : element.getText();
    }

    private Component getComponent()
    {
        if (component == null) {
            component = renderer.doCreateComponent(this);
            renderer.setFont(this, component, style.font);
            refresh();
        }
        return component;
    }

    /**
     * Shows the value of the document, unless the component holds a value not committed yet.
     */
    public void refresh()
    {
        if (component != null && !commitNeeded) {
            String value = getModelValue();
            renderer.setValue(this, component, value);
            setColors((value == null) ? renderer.missingColor : style.color,
                      (value == null) ? renderer.missingBackgroundColor : style.backgroundColor);
        }
    }

    private void setColors(Color color, Color background)
    {
        if (background == null &&
            (renderer.missingBackgroundColor != null || renderer.errorBackgroundColor != null)) {
            background = UIManager.getColor("TextField.background");
        }
        if (color != null) {
            renderer.setForeground(this, component, color);
        }
        if (background != null) {
            renderer.setBackground(this, component, background);
            renderer.setOpaque(this, component, true);
        }
    }

    void revert()
    {
        commitNeeded = false;
        refresh();
    }

    void commit(boolean reportError)
    {
        String value = renderer.getValue(this, getComponent());
        Element element = view.getElement();
        if (scopeBindingName != null && value.length() == 0) {
            value = null;
        }
        if (MiscUtil.eq(value, getModelValue())) {
            revert();
            return;
        }

        String error = null;
        DataType type = DocumentTypeUtil.getDataType(element, scopeBindingName);
        if (!element.isEditable()) {
            error = Msg.msg("VE.readOnly");
        } else if (type != null && value != null) {
            try {
                type.parseData(type.normalizeWhiteSpace(value), element, null);
            } catch (Exception e) {
                error = MiscUtil.reason(e);
            }
        }
        if (error != null) {
            setColors(renderer.errorColor, renderer.errorBackgroundColor);
            if (reportError) {
                Alert.showError(component, Msg.msg("VE.invalidValue", value, error));
            }
            renderer.showError(this, component);
            return;
        }

        commitNeeded = false;
        if (value == null) {
            element.removeAttribute(scopeBindingName);
        } else if (scopeBindingName != null) {
            element.putAttribute(scopeBindingName, value);
        } else {
            element.setText(value);
        }
        refresh();
    }

    protected void layoutContent(int constrainedWidth, int constrainedHeight, boolean recursive)
    {
        refresh();
        Component c = getComponent();
        Dimension size = c.getPreferredSize();
        width = (xStretchable && constrainedWidth > size.width) ? constrainedWidth : size.width;
        height = size.height;
        c.setSize(width, height);
        c.validate();
    }

    public void paint(Graphics g)
    {
        paintBackground(g);
        g.translate(style.borderWidth + style.paddingLeft, style.borderWidth + style.paddingTop);
        paintContent(g);
    }

    /**
     * Paints the background and the border of the view part.
     */
    protected void paintBackground(Graphics g)
    {
        Box.drawBox(g, style, width, height);
    }

    /**
     * The component itself is painted by the panel showing the document: here it is added to
     * that panel and moved where this view part is.
     */
    protected void paintContent(Graphics g)
    {
        Component c = getComponent();
        Container panel = getPanel();
        if (panel != null && c.getParent() != panel) {
            panel.add(c);
        }
        Point p = new Point(style.borderWidth + style.paddingLeft,
                            style.borderWidth + style.paddingTop);
        gadgetToPanel(p);
        if (!p.equals(c.getLocation())) {
            c.setLocation(p);
        }
        c.validate();
    }

    public int getFirstBaseLine()
    {
        return renderer.getFirstBaseLine(this);
    }

    public int getLastBaseLine()
    {
        return renderer.getLastBaseLine(this);
    }
}
