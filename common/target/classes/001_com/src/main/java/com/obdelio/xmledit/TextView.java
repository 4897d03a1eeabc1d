package com.obdelio.xmledit;

import com.obdelio.xmledit.model.TextModel;

/**
 * A TextView is a sub-element view which displays a text model.
 */
public interface TextView extends SubelementView
{
    /**
     * Returns the text model for which this view was defined.
     *
     * @return Text model.
     */
    TextModel getText();

    /**
     * Does this text view display the control character passed
     * as argument?
     *
     * @param ch Control character.
     *
     * @return true or false as explained above.
     */
    boolean acceptsControlChar(char ch);

    /**
     * This hook method allows a view to take appropriate action when a
     * control character has been inserted in its text model.
     *
     * @param ch Control character being inserted.
     */
    void charInserted(char ch, int charCount);

    /**
     * This hook method allows a view to take appropriate action when a
     * control character has been deleted from its text model.
     *
     * @param ch Control character being deleted.
     */
    void charDeleted(char ch, int charCount);
}
