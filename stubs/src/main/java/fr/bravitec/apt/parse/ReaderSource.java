// Stand-in for ReaderSource of the APT converter (fr.bravitec.apt.parse): APT text to parse.
package fr.bravitec.apt.parse;

import java.io.Reader;

public class ReaderSource
{
    final Reader reader;

    public ReaderSource(Reader reader)
    {
        this.reader = reader;
    }
}
