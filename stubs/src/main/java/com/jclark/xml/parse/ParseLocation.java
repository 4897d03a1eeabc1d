// Stand-in for the ParseLocation interface of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.net.URL;

public interface ParseLocation
{
    /** The base URL of the entity holding the event. */
    URL getEntityBase();
}
