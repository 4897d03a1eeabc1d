package com.obdelio.xmledit.doctype;

/**
 * Unparsed entities accepting any ENTITY name.
 */
public final class UncheckedUnparsedEntities implements UnparsedEntities
{
    public static final UncheckedUnparsedEntities INSTANCE =
        new UncheckedUnparsedEntities();

    private UncheckedUnparsedEntities()
    {
    }
}
