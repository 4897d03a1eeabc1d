package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.guiutil.SystemSelection;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;

public final class CommandUtil
{
    /**
     * This is a syntax check only: a "#template(" prefix is enough, and the text inside is not
     * checked.
     */
    public static boolean specifiesFieldChoice(String str)
    {
        return (str != null &&
            ("#text".equals(str) || str.startsWith("#template(") ||
             Name.fromString(str) != null));
    }

    /**
     * Accepts "#text", "#template(name,title)" or a name. Returns null on bad syntax or a
     * disallowed kind. It also returns null when fields is non-null and holds no matching field; a
     * null fields list skips that check.
     */
    public static FieldChoice parseFieldChoice(String str,
                                               ArrayList fields,
                                               boolean allowText, 
                                               boolean allowTemplates,
                                               Element parent)
    {
        if (str == null || str.length() == 0) {
            return null;
        }

        if (str.charAt(0) == '#') {
            if ("#text".equals(str)) {
                if (allowText) {
                    return FieldChoice.TEXT_CHOICE;
                } else {
                    return null;
                }
            } else if (str.startsWith("#template(")) {
                if (!allowTemplates) {
                    return null;
                }

                // Find the specified template in parent's document.

                ElementTemplates templates =
                    (ElementTemplates)
                    parent.getDocument().getProperty("ELEMENT_TEMPLATES");

                if (templates == null) {
                    return null;
                }

                // "#template(" is 10 characters long, so ')' must come after it. For example,
                // "#template(para,Simple)" gives s = "para,Simple", name "para", title "Simple"
                // and label "para(Simple)".
                int len = str.lastIndexOf(')');
                if (len <= 10) {
                    return null;
                }

                String s = str.substring(10, len);
                // The split is at the last comma, so the title cannot contain a comma. An empty
                // name or an empty title is rejected.
                len = s.lastIndexOf(',');
                if (len <= 0 || len == s.length()-1) {
                    return null;
                }

                String elementNameStr = s.substring(0, len).trim();
                String title = s.substring(len+1).trim();

                Name elementName = Name.fromString(elementNameStr);
                if (elementName == null) {
                    return null;
                }

                ElementTemplate template = templates.get(elementName, title);
                if (template == null) {
                    return null;
                }

                Field field = null;
                if (fields != null) {
                    field = checkTemplate(
                        template, fields, parent, templates);
                    if (field == null) {
                        return null;
                    }
                }
                
                StringBuffer sbuf = new StringBuffer(elementName.getLocalPart());
                sbuf.append('(');
                sbuf.append(title);
                sbuf.append(')');

                return new FieldChoice(sbuf.toString(), field, template);
            } else {
                return null;
            }
        }

        Name fieldName = Name.fromString(str);
        if (fieldName == null) {
            return null;
        }

        Field field = null;
        if (fields != null) {
            field = findField(fields, fieldName);
            if (field == null) {
                return null;
            }
        }

        return new FieldChoice(fieldName.getLocalPart(), field, fieldName);
    }

    private static Field checkTemplate(ElementTemplate template,
                                       ArrayList fields,
                                       Element parent,
                                       ElementTemplates templates)
    {
        Field[] a = new Field[fields.size()];
        fields.toArray(a);

        return FieldChoice.checkTemplate(template, a, parent, templates);
    }

    /**
     * The inverse of parseFieldChoice, but it writes the full name where the label shows only the
     * local part. A template wins over text, and text wins over a name.
     */
    public static String formatFieldChoice(FieldChoice fieldChoice)
    {
        if (fieldChoice.template != null) {
            StringBuffer sbuf = new StringBuffer();

            sbuf.append("#template(");
            sbuf.append(fieldChoice.template.getElementName().toString());
            sbuf.append(',');
            sbuf.append(fieldChoice.template.getTitle());
            sbuf.append(')');

            return sbuf.toString();
        } else if (fieldChoice.text) {
            return "#text";
        } else {
            return fieldChoice.name.toString();
        }
    }

    public static Field findField(ArrayList fields, Name name)
    {
        Field field = null;
        Field f;

        boolean hasUnnamedField = false;
        int n = fields.size();

        for (int i = 0; i < n; ++i) {
            f = (Field) fields.get(i);

            Name fieldName = f.getFieldName();
            if (fieldName != null) {
                // Names are matched by reference with ==, not with equals.
                if (fieldName == name) {
                    field = f;
                    break;
                }
            } else {
                hasUnnamedField = true;
            }
        }

        // Name classes are consulted only when no field has the exact name and some field is
        // unnamed, so an exact name always wins. Among name classes, the first match in list order
        // wins.
        if (field == null && hasUnnamedField) {
            for (int i = 0; i < n; ++i) {
                f = (Field) fields.get(i);

                NameClass nc = f.getFieldNameClass();
                if (nc != null) {
                    if (nc.containsName(name)) {
                        return f;
                    }
                }
            }
        }

        return field;
    }

    public static Field findField(ArrayList fields, 
                                  ElementTemplate template, Element parent)
    {
        ElementTemplates templates = (ElementTemplates) 
            parent.getDocument().getProperty("ELEMENT_TEMPLATES");
        if (templates == null) {
            return null;
        }

        Field[] a = new Field[fields.size()];
        fields.toArray(a);

        return FieldChoice.findField(a, template, parent, templates);
    }

    public static void updateSystemSelection(DocumentView view, 
                                             TextLocation begin, 
                                             TextLocation end)
    {
        String str;

        // A missing, removed or collapsed range puts an empty string on the system selection. A
        // null result from copyChars leaves the selection unchanged.
        if (begin != null && end != null && 
            !begin.isRemoved() && !end.isRemoved())
        {
           TextNode beginNode = begin.getTextNode();
           int beginOffset = begin.getOffset();
           TextNode endNode = end.getTextNode();
           int endOffset = end.getOffset();

           if (beginNode == endNode && beginOffset == endOffset) {
               str = "";
           } else {
               str = view.getTextEditor().copyChars(beginNode, beginOffset,
                                                    endNode, endOffset);
           }
        } else {
            str = "";
        }

        if (str != null) {
            SystemSelection.put(view.getPanel(), str);
        }
    }

    /**
     * Backward returns the earlier of the two sibling nodes and forward the later one. For
     * example, with siblings A, B, C, leftMark on C and rightMark on A, backward gives A and
     * forward gives C. A null rightMark, or both marks on one node, gives the left node.
     */
    public static final Node whichNode(boolean backward,
                                       NodeMark leftMark, NodeMark rightMark)
    {
        Node leftNode = leftMark.getNode();

        if (rightMark == null) {
            return leftNode;
        }
        Node rightNode = rightMark.getNode();
        if (rightNode == leftNode) {
            return leftNode;
        }

        // leftNode and rightNode are siblings: one of them is reachable from
        // the other by walking the siblings.

        Node n;

        if (backward) {
            n = leftNode.getPreviousSibling();
            while (n != null) {
                if (n == rightNode) {
                    return rightNode;
                }
                n = n.getPreviousSibling();
            }
            return leftNode;
        } else {
            n = rightNode.getNextSibling();
            while (n != null) {
                if (n == leftNode) {
                    return leftNode;
                }
                n = n.getNextSibling();
            }
            return rightNode;
        }
    }
}
