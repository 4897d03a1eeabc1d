package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * A key specification, written out as an xslt:key element.
 */
final class KeySpec
{
    public final Name keyName;
    public final com.obdelio.xmledit.xpath.Pattern matchPattern;
    public final String matchString;
    public final VariantExpr useExpr;
    public final String useString;
    public final URL specURL;

    public KeySpec(Name keyName,
		   com.obdelio.xmledit.xpath.Pattern matchPattern,
		   String matchString,
		   VariantExpr useExpr, String useString,
		   URL specURL)
    {
	this.keyName = keyName;
	this.matchPattern = matchPattern;
	this.matchString = matchString;
	this.useExpr = useExpr;
	this.useString = useString;
	this.specURL = specURL;
    }

    public void writeXML(Writer writer, int level)
	throws IOException
    {
	writeIndent(writer, level);
	writer.write("<xslt:key name=");

	Namespace ns = keyName.getNamespace();

	if (ns == Namespace.NONE)
	{
	    writer.write('"');
	    writer.write(keyName.getLocalPart());
	    writer.write('"');
	}
	else
	{
	    // A namespaced key name gets a fixed prefix declared on the same element, e.g.
	    // name="__keyns__:id" xmlns:__keyns__="urn:x".
	    String nsName = "\"__keyns__:" + keyName.getLocalPart() + "\"" +
			    " xmlns:__keyns__=";
	    String nsUri = ns.getURI();

	    writer.write(nsName);
	    writer.write(XMLUtil.quoteXML(nsUri));
	}

	writer.write(" match=");
	writer.write(XMLUtil.quoteXML(matchString));

	writer.write(" use=");
	writer.write(XMLUtil.quoteXML(useString));

	writer.write("/>\n");
    }

    /**
     * Writes level spaces; zero or negative level writes nothing.
     */
    static void writeIndent(Writer writer, int level)
        throws IOException
    {
	for (; level > 0; --level)
	    writer.write(' ');
    }
}
