package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.SubelementModel;

/**
 * A mutable holder. SubelementMark reinitializes one instance for every move, so values read after
 * the listener call may belong to a later move. Either subelement may be null.
 */
public class SubelementMarkEvent {
    private SubelementMark source;
    private SubelementModel previousSubelement;
    private SubelementModel subelement;

    public SubelementMarkEvent() {
    }

    public SubelementMarkEvent(SubelementMark source,
        SubelementModel previousSubelement, SubelementModel subelement)
    {
        initialize(source, previousSubelement, subelement);
    }

    public void initialize(SubelementMark source,
        SubelementModel previousSubelement, SubelementModel subelement)
    {
        this.source = source;
        this.previousSubelement = previousSubelement;
        this.subelement = subelement;
    }

    public SubelementMark getSource() {
        return source;
    }

    public SubelementModel getPreviousSubelement() {
        return previousSubelement;
    }

    public SubelementModel getSubelement() {
        return subelement;
    }

}
