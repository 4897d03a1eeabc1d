package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * Receives the structure of an element, as computed by
 * {@link ElementType#getStructure ElementType.getStructure}: the field of each attribute and
 * one item per child node. The arrays may be longer than the counts.
 */
public final class Structure
{
    /**
     * The item of a processing instruction child node.
     */
    private static final Item PROCESSING_INSTRUCTION_ITEM = new Item() {};

    public int attributeFieldCount;
    public Name[] attributeNames = new Name[4];
    public Field[] attributeFields = new Field[4];

    public int childNodeItemCount;
    public Item[] childNodeItems = new Item[8];

    public void clear()
    {
        attributeFieldCount = 0;
        childNodeItemCount = 0;
    }

    public void addAttributeField(Name name, Field field)
    {
        if (attributeFieldCount == attributeFields.length) {
            Name[] names = new Name[2*attributeFieldCount];
            System.arraycopy(attributeNames, 0, names, 0, attributeFieldCount);
            attributeNames = names;

            Field[] fields = new Field[2*attributeFieldCount];
            System.arraycopy(attributeFields, 0, fields, 0, attributeFieldCount);
            attributeFields = fields;
        }

        attributeNames[attributeFieldCount] = name;
        attributeFields[attributeFieldCount++] = field;
    }

    public void addChildNodeItem(Item item)
    {
        if (childNodeItemCount == childNodeItems.length) {
            Item[] items = new Item[2*childNodeItemCount];
            System.arraycopy(childNodeItems, 0, items, 0, childNodeItemCount);
            childNodeItems = items;
        }

        childNodeItems[childNodeItemCount++] = item;
    }

    public void addTextItem()
    {
        addChildNodeItem(TextItem.INSTANCE);
    }

    public void addCommentItem()
    {
        addChildNodeItem(CommentItem.INSTANCE);
    }

    public void addProcessingInstructionItem()
    {
        addChildNodeItem(PROCESSING_INSTRUCTION_ITEM);
    }
}
