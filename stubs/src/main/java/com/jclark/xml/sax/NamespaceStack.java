// Stand-in for NamespaceStack of the XP parser (com.jclark.xml.sax): the JDK's NamespaceSupport
// has the members the callers use (reset, pushContext, declarePrefix, processName).
package com.jclark.xml.sax;

import org.xml.sax.helpers.NamespaceSupport;

public class NamespaceStack extends NamespaceSupport
{
}
