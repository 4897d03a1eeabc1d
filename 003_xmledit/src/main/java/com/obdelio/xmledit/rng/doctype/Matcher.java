package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;

import java.util.IdentityHashMap;

/**
 * Matches the attributes and the child nodes of an element against the content pattern of its
 * field, by computing derivatives. Attributes are matched first, then child nodes in order.
 * Comments and processing instructions are skipped. Consecutive text nodes count as one text
 * and text made only of white space is ignored except by data patterns. Data patterns accept
 * any text: data is checked by the validator, not here.
 */
final class Matcher
{
    /**
     * Checks a structure given as attribute fields and child node items. Only the first
     * fieldCount fields and itemCount items are read.
     */
    public static boolean match(Pattern pattern,
                                Field[] fields, int fieldCount,
                                Item[] items, int itemCount,
                                Builder builder)
    {
        Pattern p = pattern;

        for (int i = 0; i < fieldCount; ++i) {
            if (!(fields[i] instanceof AttributeField)) {
                return false;
            }
            p = p.attributeDeriv((AttributeField) fields[i], builder);
        }

        boolean inText = false;

        for (int i = 0; i < itemCount; ++i) {
            Item item = items[i];

            if (item instanceof ElementField) {
                p = p.elementDeriv((ElementField) item, builder);
                inText = false;
            } else if (item == TextItem.INSTANCE) {
                if (!inText) {
                    p = p.textDeriv(builder);
                    inText = true;
                }
            } else if (item instanceof Field) {
                return false;
            }
        }

        return endsContent(p, builder);
    }

    public static boolean match(Pattern pattern, IdentityHashMap ambiguousFields,
                                Element element, boolean partial,
                                Structure out, Builder builder)
    {
        return match(pattern, ambiguousFields,
                     element.getAllAttributes(), element.getAttributeCount(),
                     element.getChildren(), element.getChildCount(),
                     partial, out, builder);
    }

    /**
     * Fills out with the field of each attribute and one item per child node. With partial,
     * the content may lack what is required after the last child node.
     *
     * @return false if a node is not allowed where it is
     */
    public static boolean match(Pattern pattern, IdentityHashMap ambiguousFields,
                                Attribute[] attributes, int attributeCount,
                                Node[] children, int childCount,
                                boolean partial, Structure out,
                                Builder builder)
    {
        out.clear();

        FieldBase[] matched = new FieldBase[1];
        Pattern p = pattern;

        for (int i = 0; i < attributeCount; ++i) {
            Attribute attribute = attributes[i];

            matched[0] = null;
            p = p.attributeDeriv(attribute, ambiguousFields, matched, builder);
            if (p == NotAllowedPattern.INSTANCE) {
                return false;
            }

            out.addAttributeField(attribute.name, matched[0]);
        }

        boolean inText = false;

        for (int i = 0; i < childCount; ++i) {
            Node child = children[i];

            switch (child.getNodeType()) {
            case Node.TEXT:
                out.addTextItem();
                if (!inText) {
                    boolean space = ((Text) child).isXMLSpace();
                    p = p.textDeriv(space, builder);
                    inText = !space;
                }
                break;
            case Node.COMMENT:
                out.addCommentItem();
                break;
            case Node.PROCESSING_INSTRUCTION:
                out.addProcessingInstructionItem();
                break;
            case Node.ELEMENT:
                matched[0] = null;
                p = p.elementDeriv((Element) child, ambiguousFields, matched,
                                   builder);
                out.addChildNodeItem(matched[0]);
                inText = false;
                break;
            }

            if (p == NotAllowedPattern.INSTANCE) {
                return false;
            }
        }

        return (partial || endsContent(p, builder));
    }

    /**
     * Tells whether p can end the content. Like any text, no text at all is accepted by a data
     * pattern.
     */
    private static boolean endsContent(Pattern p, Builder builder)
    {
        return (p.nullable || p.textDeriv(true, builder).nullable);
    }
}
