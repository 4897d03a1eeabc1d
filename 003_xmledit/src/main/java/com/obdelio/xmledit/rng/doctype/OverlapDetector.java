package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.ArrayList;

/**
 * Tells whether two name classes have a name in common.
 */
final class OverlapDetector
{
    /**
     * A name which no schema can name: it stands for the names of a namespace which are not
     * named one by one.
     */
    private static final String OTHER_LOCAL_PART = "\u0000";
    private static final Namespace OTHER_NAMESPACE = Namespace.get("\u0000");

    /**
     * Each name class contributes representative names: its single names and one unnamed name
     * for each namespace (or any namespace) it opens. Two name classes overlap if and only if
     * one of the representatives of either is in both.
     */
    public static boolean overlap(NameClassBase nameClass1,
                                  NameClassBase nameClass2)
    {
        ArrayList names = new ArrayList();
        addRepresentatives(nameClass1, names);
        addRepresentatives(nameClass2, names);

        for (int i = 0, n = names.size(); i < n; ++i) {
            Name name = (Name) names.get(i);
            if (nameClass1.containsName(name) && nameClass2.containsName(name)) {
                return true;
            }
        }

        return false;
    }

    private static void addRepresentatives(NameClassBase nameClass,
                                           ArrayList names)
    {
        if (nameClass instanceof SingleNameClass) {
            names.add(((SingleNameClass) nameClass).name);
        } else if (nameClass instanceof ChoiceNameClass) {
            addRepresentatives(((ChoiceNameClass) nameClass).nameClass1, names);
            addRepresentatives(((ChoiceNameClass) nameClass).nameClass2, names);
        } else {
            NsNameClass nc = (NsNameClass) nameClass;
            names.add(Name.get((nc.namespace == null ? OTHER_NAMESPACE : nc.namespace),
                               OTHER_LOCAL_PART));
            if (nc.except != null) {
                addRepresentatives(nc.except, names);
            }
        }
    }
}
