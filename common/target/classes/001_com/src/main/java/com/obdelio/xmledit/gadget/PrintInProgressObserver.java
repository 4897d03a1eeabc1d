package com.obdelio.xmledit.gadget;

/**
 * Observes the progress of a GadgetPrinter.
 */
public interface 
PrintInProgressObserver
{
    /**
     * Receives the printer, the page being printed and the total number of pages.
     */
    public boolean
    printInProgress(GadgetPrinter printer, int page, int numberOfPages);
}
