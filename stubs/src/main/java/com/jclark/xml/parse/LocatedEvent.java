// Stand-in for the LocatedEvent interface of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public interface LocatedEvent
{
    ParseLocation getLocation();
}
