// Stand-in for StartElementEvent of the XP parser (com.jclark.xml.parse): built from a SAX start tag.
package com.jclark.xml.parse;

import java.util.ArrayList;
import org.xml.sax.Attributes;
import org.xml.sax.ext.Attributes2;

public class StartElementEvent
{
    private final String name;
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();

    /** Keeps only the attributes specified in the start tag, not the DTD defaults. */
    public StartElementEvent(String name, Attributes atts)
    {
        this.name = name;
        for (int i = 0; i < atts.getLength(); ++i) {
            if (!(atts instanceof Attributes2) || ((Attributes2) atts).isSpecified(i)) {
                names.add(atts.getQName(i));
                values.add(atts.getValue(i));
            }
        }
    }

    public String getName() { return name; }

    public int getAttributeSpecifiedCount() { return names.size(); }

    public String getAttributeName(int i) { return names.get(i); }

    public String getAttributeValue(int i) { return values.get(i); }
}
