package com.obdelio.attedit;

public interface ItemChecker
{
    /**
     * Returns true when item is acceptable. An instance is handed to Dialogs.editList.
     */
    boolean checkItem(String item);
}
