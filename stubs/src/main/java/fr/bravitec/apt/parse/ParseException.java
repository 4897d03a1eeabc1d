// Stand-in for ParseException of the APT converter (fr.bravitec.apt.parse).
package fr.bravitec.apt.parse;

public class ParseException extends Exception
{
    private final int lineNumber;

    public ParseException(String message, int lineNumber)
    {
        super(message);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() { return lineNumber; }
}
