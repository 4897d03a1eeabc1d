// Stand-in for SAX2Driver of the XP parser (com.jclark.xml.sax): a SAX2 XMLReader that hands
// on to the JDK's namespace-aware SAX parser.
package com.jclark.xml.sax;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class SAX2Driver extends XMLFilterImpl
{
    public SAX2Driver()
    {
        super(newReader());
    }

    private static XMLReader newReader()
    {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }
}
