package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.modeltool.ElementUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A factory for checkboxes bound to attributes.<p>
 * <code>AttrCheckBox</code> represent a two-state attribute. Clicking 
 * on the checkbox will set the attribute to one of its 2 values.<p>
 * Expects 3 parameters: the attribute name, the value used when the
 * checkbox is unselected and the value used when it is selected.
 */
public class AttrCheckBoxFactory implements ComponentFactory {
    
    public AttrCheckBoxFactory() {
    }
    
    public Component createComponent(ElementModel element,
				     Style style,
				     StyleValue[] parameters,
				     StyledViewFactory viewFactory,
				     boolean[] stretch) {
        // Exactly three parameters are required; any other count returns null, which means no
        // component is created.
        if (parameters.length != 3) {
            return null;
	}
        
	String attributeName = parameters[0].stringValue();
        if (attributeName == null) {
            return null;
        }
        
        String offValue = parameters[1].stringValue();
        if (offValue == null) {
            return null;
        }
        
        String onValue = parameters[2].stringValue();
        if (onValue == null) {
            return null;
        }
        
        // No checkbox is made if the element lacks the attribute. A value that matches neither
        // onValue nor offValue gives an unselected box, and the attribute stays unchanged until
        // the user clicks.
        String attributeValue = ElementUtil.getElementAttribute(element, attributeName);
        if (attributeValue == null) {
            return null;
        }
        
        AttrCheckBox checkBox = new AttrCheckBox(element, 
                attributeName, attributeValue, offValue, onValue);
        
	checkBox.setFont(style.font);
	checkBox.setForeground(style.color);
	
	// A null background leaves the checkbox non-opaque, so Swing does not fill its bounds and the
	// view behind shows through.
	if (style.backgroundColor == null) {
	    checkBox.setOpaque(false);
	} else {
	    checkBox.setOpaque(true);
	    checkBox.setBackground(style.backgroundColor);
	}
	
	return checkBox;
    }
    
    /** 
     * <code>Checkbox</code> bound to an attribute.
     */
    private static class AttrCheckBox extends JCheckBox {
        
        /** The element whose attribute is modified. */
        private ElementModel element;
        
        /** The name of the attribute set on <code>element</code>. */
        private String attributeName;
        
        /** The value of <code>attributeName</code> when the checkbox is unselected. */
        private String offValue;
        
        /** The value of <code>attributeName</code> when the checkbox is selected. */
        private String onValue;
        
        /**
         * Creates a new AttrCheckBox object, selected if
         * <code>attributeValue</code> equals <code>onValue</code>.
         */
        public AttrCheckBox(ElementModel element, 
                String attributeName, String attributeValue, 
                String offValue, String onValue) {
            // The attribute name doubles as the label. The box starts selected only when the
            // current value equals onValue exactly, which is case-sensitive.
            super(attributeName, attributeValue.equals(onValue));
            
            this.element = element;
            this.attributeName = attributeName;
            this.offValue = offValue;
            this.onValue = onValue;
            
            // The listener is added after super() has set the initial selection, so building the
            // checkbox never writes the attribute back.
            addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // Any change other than SELECTED, meaning a deselection, writes offValue.
                        String value = e.getStateChange() == ItemEvent.SELECTED ? 
                                onValue : offValue;
                        element.putElementAttribute(attributeName, value);
                    }
                }
            );
        }
        
    }
    
}
