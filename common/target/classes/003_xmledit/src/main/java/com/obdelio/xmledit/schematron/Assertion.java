package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.BooleanExpr;
import com.obdelio.xmledit.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * A sch:assert or sch:report element.
 */
final class Assertion
{
    /**
     * When isNegative is true this is a sch:report and a true test counts as failure.
     */
    public final BooleanExpr testExpr;
    public final String testString;
    public final boolean isNegative;
    public final Message message;
    public final URL assertURL;

    public Assertion(BooleanExpr testExpr, String testString,
		     boolean isNegative, Message message,
		     URL assertURL)
    {
	this.testExpr = testExpr;
	this.testString = testString;
	this.isNegative = isNegative;
	this.assertURL = assertURL;

	// A missing or empty message is replaced by a default naming the test, so message is never
	// null.
	if (message == null || message.parts.length == 0)
	{
	    String msg;

	    if (isNegative)
		msg = Msg.msg("reportSucceeded", testString);
	    else
		msg = Msg.msg("assertFailed", testString);

	    message = new Message(new Message.Part[] {
		new Message.Text(msg)
	    }, assertURL);
	}

	this.message = message;
    }

    /**
     * Returns true when the node satisfies the rule: test true for assert, false for report. The
     * shared context's base URL is reset to this element's URL before each evaluation.
     */
    public boolean check(XNode contextNode, ValidateExprContext context)
	throws EvalException
    {
	context.defaultBaseURL = assertURL;

	boolean result = testExpr.eval(contextNode, context);

	if (isNegative)
	    result = !result;

	return result;
    }

    public void writeXML(Writer writer, int level)
	throws IOException
    {
	String name = isNegative ? "report" : "assert";

	KeySpec.writeIndent(writer, level);
	writer.write("<sch:");
	writer.write(name);
	writer.write(" test=");
	writer.write(XMLUtil.quoteXML(testString));
	writer.write(">\n");

	KeySpec.writeIndent(writer, level+2);
	message.writeXML(writer);
	writer.write('\n');

	KeySpec.writeIndent(writer, level);
	writer.write("</sch:");
	writer.write(name);
	writer.write(">\n");
    }
}
