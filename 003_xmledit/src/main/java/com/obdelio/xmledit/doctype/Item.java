package com.obdelio.xmledit.doctype;

/**
 * An item of the child node list of a {@link Structure}: a {@link Field},
 * {@link TextItem}, {@link CommentItem} or processing instruction item.
 */
public interface Item
{
}
