package com.obdelio.xmledit.doc;

/**
 * Text inserted (id 0, new string), replaced (1, old and new strings) or
 * deleted (2, old string) in a {@link TextNode}.
 */
public class TextEvent extends DocumentEvent
{
    private int offset;
    private String oldString;
    private String newString;

    public TextEvent() {}

    public void initialize(TextNode source, int id, int offset,
                           String oldString, String newString)
    {
        super.initialize(source, id);
        this.offset = offset;
        this.oldString = oldString;
        this.newString = newString;
    }

    public TextNode getTextSource()
    {
        return (TextNode) source;
    }

    public int getOffset()
    {
        return offset;
    }

    public String getOldString()
    {
        return oldString;
    }

    public String getNewString()
    {
        return newString;
    }
}
