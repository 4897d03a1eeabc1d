// Stand-in for EndElementEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class EndElementEvent
{
}
