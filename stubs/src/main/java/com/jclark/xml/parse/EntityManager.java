// Stand-in for the EntityManager interface of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.io.IOException;
import java.net.URL;

public interface EntityManager
{
    /** Opens the entity with this system id, or returns null. */
    OpenEntity open(String systemId, URL base, String encoding) throws IOException;
}
