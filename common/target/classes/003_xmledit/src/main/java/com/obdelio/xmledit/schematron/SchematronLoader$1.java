package com.obdelio.xmledit.schematron;

/**
 * Declares no members, so it adds no state or behaviour.
 */
class SchematronLoader$1 {
   
}
