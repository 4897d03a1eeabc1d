package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.Gadget;

/**
 * Append-only sink; GadgetListImpl keeps gadgets in call order.
 */
public interface GadgetList {
    void appendGadget(Gadget gadget);

    // gadgets_[offset .. offset + length - 1]
    void appendGadgets(Gadget gadgets_[], int offset, int length);
}
