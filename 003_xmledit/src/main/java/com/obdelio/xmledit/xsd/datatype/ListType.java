/*
 * Parses a list value by splitting its text at spaces and parsing each piece with the item type.
 * The whole text and the array of item values are kept together in one Value.
 */
package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.doctype.ListDataType;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * A list of white space separated values of an item type.
 */
public class ListType extends DataType implements ListDataType
{
    DataType itemType;

    public ListType(DataType itemType)
    {
        this.itemType = itemType;
        kind = LIST;
    }

    public com.obdelio.xmledit.doctype.DataType getItemDataType()
    {
        return itemType;
    }

    public String getDataTypeLabel(NamespaceToPrefixes prefixes)
    {
        // A named or restricted list uses the inherited label; an anonymous list is labelled from
        // its item type, e.g. "list of " followed by that type's label.
        return (name != null || base != null) ? super.getDataTypeLabel(prefixes) :
            "list of " + itemType.getDataTypeLabel(prefixes);
    }

    Value parse(String s, PrefixToNamespace context) throws InvalidDataException
    {
        // An empty string gives zero items, because "".split(" ") would otherwise give one empty
        // item; the text is split at each single space.
        String[] items = s.length() == 0 ? new String[0] : s.split(" ");
        Value[] values = new Value[items.length];
        for (int i = 0; i < items.length; ++i) {
            // The first item its type rejects ends the loop, and that InvalidDataException
            // propagates to the caller.
            values[i] = itemType.valueOf(items[i], context);
        }
        return new Value(s, values);
    }
}
