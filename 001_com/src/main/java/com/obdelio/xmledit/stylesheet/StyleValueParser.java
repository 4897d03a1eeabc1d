/*
 * Parses a standalone CSS property value by wrapping it in a one-declaration rule and passing it
 * to the CSS parser, which calls back property with the value components. property converts them
 * with StyleValue.fromValueComponents and resolves URIs against the parser's URL. It leaves the
 * result in the parsed field, which parse reads and then clears, so calls on one instance must not
 * overlap. main prints the parse of each command-line argument.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ValueComponent;

import com.obdelio.xmledit.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

public class StyleValueParser extends HandlerBase
{
    private Parser parser = new Parser();
    private StyleValue parsed;

    public StyleValueParser()
    {
	parser.setHandler(this);
    }

    // code is expected to be a valid CSS value. For example:
    //
    //     4
    //     4px
    //     url("unit.gif")
    //     blue
    //     tan -3px -4px 0 gold
    //     counter(my-counter)
    //     counters(my-counter, ".")

    public StyleValue parse(String code, URL url)
    {
	// The dummy selector x and property y make a complete rule, so 4px is parsed as x { y: 4px; }.
	StringBuffer css = new StringBuffer();
	css.append("x { y: ");
	css.append(code);
	css.append("; }");

	// Clearing before and after parsing keeps an earlier result from leaking into a failed parse.
	parsed = null;

	try {
	    parser.parse(css.toString(), url, null);
	} catch (Exception e) {
	    // A parser exception is printed, and parse returns whatever property stored, null if it
	    // never ran.
	    e.printStackTrace();
	}

	StyleValue ret = parsed;
	parsed = null;

	return ret;
    }

    public void property(String name, ValueComponent[] comp, boolean important)
    {
	parsed = StyleValue.fromValueComponents(comp);
	if (parsed != null) {
	    // URI components are resolved against the URL the parser reports for the current input.
	    parsed.resolveURL(parser.getURL());
	}
    }

  //----------------------------------------------------------------------

    public static void main(String[] args) throws IOException
    {
	StyleValueParser parser = new StyleValueParser();

	PrintWriter pw = new PrintWriter(System.out);
	// Relative url() values on the command line resolve against the current working directory.
	URL baseURL = FileUtil.fileToURL(System.getProperty("user.dir"));

	for (int i = 0; i < args.length; ++i) {
	    StyleValue v = parser.parse(args[i], baseURL);
	    if (v == null) {
		pw.print("null");
	    } else {
		StyleSheetWriter.writeStyleValue(v, pw);
	    }

	    pw.println();
	}

	pw.flush();
    }
}
