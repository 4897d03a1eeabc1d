package com.obdelio.xmledit.edit;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that passes its output on and counts the characters written since the last '\n'.
 */
public class LineWriter extends Writer
{
    private Writer out;
    private int column;

    public LineWriter(Writer out)
    {
        this.out = out;
    }

    /**
     * Returns the number of characters written since the last '\n' (0 at the start of a line).
     */
    public int getColumnNumber()
    {
        return column;
    }

    public void write(char[] chars, int offset, int count) throws IOException
    {
        for (int i = offset; i < offset + count; ++i) {
            column = (chars[i] == '\n') ? 0 : column + 1;
        }
        out.write(chars, offset, count);
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
