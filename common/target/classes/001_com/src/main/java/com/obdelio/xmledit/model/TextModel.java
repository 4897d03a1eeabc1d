package com.obdelio.xmledit.model;

/**
 * <p>A <code>TextModel</code> models the content (i.e. the character data)
 * of an element of an XML document.</p>
 */

public interface TextModel extends SubelementModel, TextEdit
{}
