package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.PermanentNodeSetVariant;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * A variable specified by means of a sch:let element.
 */
final class LetVariable
{
    public final String name;
    public final VariantExpr valueExpr;
    public final String valueString;
    public final URL letURL;

    public LetVariable(String name, VariantExpr valueExpr,
		       String valueString, URL letURL)
    {
	this.name = name;
	this.valueExpr = valueExpr;
	this.valueString = valueString;
	this.letURL = letURL;
    }

    /**
     * The context base URL is set to the let element's URL before evaluation; non-node-set results
     * are returned as evaluated.
     */
    public Variant getValue(XNode contextNode, ValidateExprContext context)
	throws EvalException
    {
	context.defaultBaseURL = letURL;

	Variant va = valueExpr.eval(contextNode, context);

	if (va.isNodeSet())
	{
	    // Keep a permanent copy of the node set.
	    va = new PermanentNodeSetVariant(va.convertToNodeSet());
	}

	return va;
    }

    public void writeXML(Writer writer, int level)
	throws IOException
    {
	KeySpec.writeIndent(writer, level);
	// name is written without escaping, unlike valueString.
	writer.write("<sch:let name=\"");
	writer.write(name);
	writer.write("\" value=");
	writer.write(XMLUtil.quoteXML(valueString));
	writer.write("/>\n");
    }
}
