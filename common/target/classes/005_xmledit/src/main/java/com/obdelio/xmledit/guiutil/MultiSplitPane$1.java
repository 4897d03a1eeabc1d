package com.obdelio.xmledit.guiutil;

/**
 * Declares no members, so it adds no state or behavior.
 */
class MultiSplitPane$1 {}
