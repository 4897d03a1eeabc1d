// Stand-in for the JAXP factory of the XP parser (com.jclark.xml.jaxp): hands everything on
// to the JDK's own SAXParserFactory.
package com.jclark.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXParserFactoryImpl extends SAXParserFactory
{
    // newDefaultInstance, not newInstance, which would find this class again.
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
    {
        return factory.newSAXParser();
    }

    public void setNamespaceAware(boolean awareness) { factory.setNamespaceAware(awareness); }

    public boolean isNamespaceAware() { return factory.isNamespaceAware(); }

    public void setValidating(boolean validating) { factory.setValidating(validating); }

    public boolean isValidating() { return factory.isValidating(); }

    public void setXIncludeAware(boolean state) { factory.setXIncludeAware(state); }

    public boolean isXIncludeAware() { return factory.isXIncludeAware(); }

    public void setSchema(Schema schema) { factory.setSchema(schema); }

    public Schema getSchema() { return factory.getSchema(); }

    public void setFeature(String name, boolean value)
        throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
    {
        factory.setFeature(name, value);
    }

    public boolean getFeature(String name)
        throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
    {
        return factory.getFeature(name);
    }
}
