// Stand-in for ReaderInputStream of the XP parser (com.jclark.xml.sax): the characters of a
// Reader as UTF-16 bytes (big-endian, after a byte order mark).
package com.jclark.xml.sax;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ReaderInputStream extends InputStream
{
    private final Reader reader;
    private boolean started;
    private int lowByte = -1;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
    }

    public int read() throws IOException
    {
        if (lowByte >= 0) {
            int b = lowByte;
            lowByte = -1;
            return b;
        }
        int c = started ? reader.read() : 0xFEFF;
        started = true;
        if (c < 0) {
            return -1;
        }
        lowByte = c & 0xFF;
        return c >> 8;
    }

    // Unlike InputStream's, lets a reader's IOException through after the first byte.
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;

        for (int c; n < len && (c = read()) >= 0; ++n) {
            b[off + n] = (byte) c;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    public void close() throws IOException
    {
        reader.close();
    }
}
