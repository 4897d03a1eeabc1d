package com.obdelio.xmledit.xsd.load;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The errors, or the warnings, of a load.
 */
final class SchemaErrors
{
    public static final SchemaError[] NO_ERRORS = new SchemaError[0];

    private ArrayList list = new ArrayList();

    public void append(SchemaError error)
    {
        list.add(error);
    }

    public void append(SchemaError[] errors)
    {
        list.addAll(Arrays.asList(errors));
    }

    /**
     * @param key the message key, whose arguments are args.
     */
    public void append(Info info, String constraint, String key, Object... args)
    {
        list.add(new SchemaError(info.element, constraint, Msg.msg(key, args)));
    }

    public SchemaError[] toArray()
    {
        return (SchemaError[]) list.toArray(NO_ERRORS);
    }
}
