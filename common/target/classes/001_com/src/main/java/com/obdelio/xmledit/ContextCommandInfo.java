package com.obdelio.xmledit;

import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.CommandInfo;

public class ContextCommandInfo extends CommandInfo
{
    public static final int NONE                   = 0;
    public static final int TEXT_SELECTION         = 1;
    public static final int SUBELEMENT_SELECTION   = 2;
    public static final int POINT                  = 3;
    public static final int POINT_IN_ELEMENT       = 4;

    /**
     * Holds one of the constants above. clear() resets it to NONE.
     */
    public int context;

    public TextModel markText;
    public int markOffset;

    public TextModel pointText;
    public int pointOffset;

    public boolean markAfterPoint;

    public SubelementModel subelement;

    /**
     * Resets the superclass state and every field here, so one instance can be reused between
     * queries.
     */
    public void clear()
    {
        super.clear();

        context = NONE;

        pointText = null;
        markText = null;

        pointOffset = 0;
        markOffset = 0;

        markAfterPoint = false;

        subelement = null;
    }
}
