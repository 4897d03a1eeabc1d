package com.obdelio.xmledit.gadget;

import java.awt.print.PrinterException;

/**
 * Signals that printing with a GadgetPrinter was canceled.
 */
public class 
PrintCanceledException extends PrinterException
{
    /**
     * Lets the code that catches this exception tell which printer was canceled.
     */
    private GadgetPrinter printer;

    public
    PrintCanceledException(GadgetPrinter printer)
    {
        this.printer = printer;
    }

    public GadgetPrinter
    getGadgetPrinter()
    {
        return printer;
    }
}
