package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.EventObject;

/**
 * An edit made in a PreferredPrefixEditor. Its id is 0 when the edit was canceled, 1 when a
 * namespace was added, 2 removed, 3 updated.
 */
public class PreferredPrefixEditorEvent extends EventObject
{
    private int id;
    private Namespace namespace;
    private String prefix;
    private boolean isDefault;
    private String oldPrefix;
    private boolean oldIsDefault;

    public PreferredPrefixEditorEvent(PreferredPrefixEditor source, int id, Namespace namespace,
                                      String prefix, boolean isDefault, String oldPrefix,
                                      boolean oldIsDefault)
    {
        super(source);
        this.id = id;
        this.namespace = namespace;
        this.prefix = prefix;
        this.isDefault = isDefault;
        this.oldPrefix = oldPrefix;
        this.oldIsDefault = oldIsDefault;
    }

    public int getId()
    {
        return id;
    }

    public Namespace getNamespace()
    {
        return namespace;
    }

    /**
     * The preferred prefix of the namespace after the edit, null if it was removed.
     */
    public String getPrefix()
    {
        return prefix;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public String getOldPrefix()
    {
        return oldPrefix;
    }

    public boolean wasDefault()
    {
        return oldIsDefault;
    }
}
