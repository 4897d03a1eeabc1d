package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Base of the form controls editing a value of their element: the attribute named by the
 * parameter "attribute", or the text of the element. The arguments are name/value pairs; those
 * whose name is neither "attribute" nor one of {@link #getParameterNames} are style properties of
 * the control.
 *
 * <p>The view part of an editable element is registered with the CustomViewManager of the view
 * factory, which tells it when the value changes; that of a read-only element is not.
 */
public abstract class ValueEditorFactory implements GadgetFactory
{
    public Gadget createGadget(StyledElementView parent, int elementType, Style gadgetStyle,
                               StyleValue[] parameters, StyledViewFactory factory)
    {
        Element element = parent.getElement();
        String[] names = getParameterNames();
        Name name = null;
        boolean modifyStyle = false;
        int len = (parameters.length / 2) * 2;

        for (int i = 0; i < len; i += 2) {
            if (parameters[i].type != StyleValue.TYPE_IDENTIFIER) {
                return null;
            }
            String key = parameters[i].string;
            if ("attribute".equals(key)) {
                name = parameters[i + 1].nameValue(element, factory.getStyleSheet());
            } else if (!StringUtil.contains(names, key)) {
                modifyStyle = true;
            }
        }

        Style style = gadgetStyle;
        if (modifyStyle) {
            Style modified = FormUtil.valueListToStyle(factory, parameters, style, element);
            if (modified != null) {
                style = factory.shareStyle(modified);
            }
        }

        ValueEditorRenderer renderer = (ValueEditorRenderer)
            factory.shareRenderer(createRenderer(parameters, style, factory, element, name));

        if (!element.isEditable()) {
            return createValueEditorVP(style, parent, elementType, renderer, name);
        }
        ValueEditorVP vp =
            createRegisteredValueEditorVP(style, parent, elementType, renderer, name);
        CustomViewManager manager = factory.getCustomViewManager();
        if (name != null && vp instanceof CustomViewManager.AttributeValueEditor) {
            manager.add((CustomViewManager.AttributeValueEditor) vp, element, name);
        } else if (name == null && vp instanceof CustomViewManager.ElementValueEditor) {
            manager.add((CustomViewManager.ElementValueEditor) vp, element);
        }
        return vp;
    }

    /**
     * The names of the parameters of this control.
     */
    protected abstract String[] getParameterNames();

    protected abstract ValueEditorRenderer createRenderer(StyleValue[] parameters,
                                                          Style gadgetStyle,
                                                          StyledViewFactory factory,
                                                          Element formattingContext,
                                                          Name gadgetElementName);

    /**
     * Creates the view part of an editable element, which is registered with the
     * CustomViewManager when it implements AttributeValueEditor (attribute) or ElementValueEditor
     * (text).
     */
    protected abstract ValueEditorVP createRegisteredValueEditorVP(Style style,
                                                                   StyledElementView parent,
                                                                   int elementType,
                                                                   ValueEditorRenderer renderer,
                                                                   Name gadgetElementName);

    /**
     * Creates the view part of a read-only element.
     */
    protected abstract ValueEditorVP createValueEditorVP(Style style, StyledElementView parent,
                                                         int elementType,
                                                         ValueEditorRenderer renderer,
                                                         Name gadgetElementName);
}
