package com.obdelio.xmledit.modeltool;

public interface SubelementMarkListener {
    /**
     * Called after the mark has changed, so getSubelement() on the source already returns the new
     * mark.
     */
    public void subelementMarkMoved(SubelementMarkEvent event);
}
