package com.obdelio.xmledit.util;

/**
 * Base class of objects described by a set of properties. Its subclasses
 * (UndoManager.Action) define their properties themselves: nothing more is
 * used.
 */
public class PropertySet {
}
