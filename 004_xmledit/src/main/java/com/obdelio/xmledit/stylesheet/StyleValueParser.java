package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

/**
 * Parses a lone CSS value, such as the result of concatenate(), with the namespace prefixes of a
 * style sheet. One instance handles one parse at a time.
 */
public class StyleValueParser extends HandlerBase
{
    private ParserEx parser = new ParserEx();
    private StyleSheet styleSheet;
    private StyleValue parsed;

    public StyleValueParser(StyleSheet styleSheet)
    {
        this.styleSheet = styleSheet;
        parser.setHandler(this);
    }

    /**
     * Returns the value of code, its URIs resolved against url, or null when code is not a valid
     * value.
     */
    public StyleValue parse(String code, URL url)
    {
        // The value becomes the right-hand side of a dummy declaration: "x { y: 4px; }".
        parsed = null;
        parser.parse("x { y: " + code + "; }", url, null);

        StyleValue value = parsed;
        parsed = null;

        if (value != null) {
            value.resolveURL(url);
        }
        return value;
    }

    public void property(String name, ValueComponent[] value, boolean important)
    {
        parsed = StyleValue.fromValueComponents(value, styleSheet);
    }
}
