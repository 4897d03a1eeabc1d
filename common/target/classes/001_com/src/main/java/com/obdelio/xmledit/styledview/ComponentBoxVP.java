package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.styledgadget.ComponentBox;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Component;

/**
 * This gadget keeps a reference to its owning view and its role, so the embedded component can be
 * traced back to that view.
 */
public class ComponentBoxVP extends ComponentBox
    implements StyledElementViewPart {

    private StyledElementView view;
    private byte role;
    
    public ComponentBoxVP(Style style, 
			  Component component, 
			  StyledElementView view,
			  int role) { 
        super(style, component);

	this.view = view;
        // The role is narrowed to a byte, so it only round-trips through getRole for values in
        // -128..127.
        this.role = (byte) role;
    }

    public SubelementView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() { 
        return role;
    }
}
