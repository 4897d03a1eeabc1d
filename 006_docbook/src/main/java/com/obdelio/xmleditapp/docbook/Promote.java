/*
 * Moves the selected element and all siblings after it out of their section into a new section
 * placed right after that section. prepareCommand validates the context and stores the selection
 * in a field, which doExecuteCommand uses and then clears. A selected section is copied and
 * renamed by promoteSection, whose Promoter shifts nested section names up one level. Any other
 * element starts a fresh section named like its parent, with an empty title. The edit runs as one
 * batch with an undo label and leaves the new section selected.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

public class Promote extends RecordableCommand
{
    /**
     * Requires an editable parent and grandparent, and a parent whose local name is in
     * sectionNames. selected is reset to null on every rejection.
     */
    public boolean prepareCommand(
        Gadget view, String command, int x, int y)
    {
        DocumentView docView = (DocumentView) view;
        selected = docView.getSelectedElement(false);

        if(selected == null) {
            return false;
        }

        Element parent = selected.getParentElement();
        if(parent == null) {
            selected = null;
            return false;
        }

        Element grandParent = parent.getParentElement();
        if(grandParent == null) {
            selected = null;
            return false;
        }

        if(!parent.isEditable() || !grandParent.isEditable()) {
            selected = null;
            return false;
        }

        if(!isSection(parent)) {
            selected = null;
            return false;
        }

        if(isSection(selected)) {
            if(!selected.isEditable()) {
                // A non-editable selected section is still accepted when it is a section inside a
                // section with no following sibling node.
                if(!"section".equals(selected.getLocalName()) ||
                   !"section".equals(parent.getLocalName()) ||
                   selected.getNextSibling() != null) {
                    selected = null;
                    return false;
                }
            }
        } else {
            // Asks the parent's editor whether the range from the selection to the parent's last
            // child may be replaced by a single para, that is, whether the parent stays valid once
            // the range leaves.
            ElementEditor ee = docView.getElementEditor();

            ee.editElement(parent);
            
            // para is created in the namespace of the parent, like the para doExecuteCommand adds,
            // and reused as a probe while that namespace stays the same.
            if(para == null || para.getNamespace() != parent.getNamespace()) {
                para = createPara(parent.getNamespace());
            }

            if(!ee.canReplace(selected, parent.getLastChild(), para)) {
                selected = null;
                return false;
            }
        }

        return true;
    }

    protected Object doExecuteCommand(
        DocumentView docView, String command, int x, int y)
    {
        Element parent = selected.getParentElement();

        ElementEditor ee = docView.getElementEditor();
        ee.editElement(parent); // See prepareCommand.

        // Computed before anything moves, while the range still exists. If the parent cannot
        // simply lose that range, an empty para is appended afterwards.
        boolean needsPara =
            !ee.canDelete(selected, parent.getLastChild());

        MarkManager markManager = docView.getMarkManager();
        markManager.beginBatchMarking();

        Document document = docView.getDocument();
        document.beginBatchEditing();

        Element section = null;
        Node nextSelected = null;

        // For example, a sect2 inside a sect1 is copied and promoted with target sect1, and its
        // nested sect3 elements become sect2. Moving then starts after the removed original; a
        // non-section selection is itself the first node moved.
        if(isSection(selected)) {
            section = (Element) selected.copy();

            promoteSection(section, parent.getName());

            nextSelected = selected.getNextSibling();
            parent.removeChild(selected);
        } else {
            section = createSection(parent.getName());

            nextSelected = selected;
        }

        // The next sibling is read before removal so the walk continues from the child's old
        // position. Copies are appended in document order.
        for(Node child = nextSelected; child != null; child = nextSelected) {
            nextSelected = child.getNextSibling();

            parent.removeChild(child);

            section.appendChild(child.copy());
        }

        if(needsPara) {
            parent.appendChild(createPara(parent.getNamespace()));
        }

        // Inserted before the parent's next sibling, so the new section directly follows the old
        // one in the grandparent.
        parent.getParent().insertChild(parent.getNextSibling(), section);

        document.endBatchEditing();
        docView.describeUndo(Msg.msg("promote"));

        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", section);
        docView.moveDotInto(section);
        markManager.endBatchMarking();

        selected = null;
        return null;
    }

    private Element selected;
    private Element para;

    /**
     * Renames each sect2–sect5 and sect2info–sect5info element to the name one level higher,
     * keeping its namespace. Other names, such as sect1 and section, are left unchanged.
     */
    private static class Promoter extends Traversal.HandlerBase
    {
        public Object enterElement(Element e)
        {
            String name = null;

            String local = e.getLocalName();
            if("sect2".equals(local)) {
                name = "sect1";
            } else if("sect2info".equals(local)) {
                name = "sect1info";
            } else if("sect3".equals(local)) {
                name = "sect2";
            } else if("sect3info".equals(local)) {
                name = "sect2info";
            } else if("sect4".equals(local)) {
                name = "sect3";
            } else if("sect4info".equals(local)) {
                name = "sect3info";
            } else if("sect5".equals(local)) {
                name = "sect4";
            } else if("sect5info".equals(local)) {
                name = "sect4info";
            }

            if(name != null) {
                e.setName(Name.get(e.getNamespace(), name));
            }

            return null;
        }
    }

    /**
     * For a chapter or appendix target, the first direct child named after the section plus "info"
     * is renamed to chapterinfo or appendixinfo before the traversal; otherwise a sect2info would
     * become sect1info.
     */
    private static final void promoteSection(Element section, Name target)
    {
        if(promoter == null) {
            promoter = new Promoter();
        }

        String infoName = null;
        String name = target.getLocalPart(); 

        if("chapter".equals(name)) {
            infoName = "chapterinfo";
        } else if("appendix".equals(name)) {
            infoName = "appendixinfo";
        }

        if(infoName != null) {
            name = section.getLocalName();
            name = name + "info";

            for(Node child = section.getFirstChild(); child != null;
                child = child.getNextSibling()) {
                if(child instanceof Element) {
                    Element e = (Element) child;
                    if(e.getLocalName().equals(name)) {
                        e.setName(Name.get(e.getNamespace(), infoName));
                        break;
                    }
                }
            }
        }

        // The traversal enters the section itself too, so it goes before the rename to target.
        Traversal.traverse(section, promoter);

        section.setName(target);
    }

    private static Promoter promoter;

    /**
     * Named exactly like base and holding only a title, in base's namespace, that contains an
     * empty text node.
     */
    static final Element createSection(Name base)
    {
        Element e = new Element(base);

        Name name = Name.get(base.getNamespace(), "title");
        Element title = new Element(name);
        title.appendChild(new Text());

        e.appendChild(title);
        return e;
    }

    static final Element createPara(Namespace ns)
    {
        Name name = Name.get(ns, "para");
        Element para = new Element(name);
        para.appendChild(new Text());

        return para;
    }

    private static final String[] sectionNames = new String[] {
        "chapter",
        "appendix",
        "section",
        "sect1",
        "sect2",
        "sect3",
        "sect4",
        "sect5"
        };

    /**
     * Compares local names only, so an element with one of these names counts as a section in any
     * namespace.
     */
    static final boolean isSection(Element element)
    {
        String local = element.getLocalName();
        return StringUtil.contains(sectionNames, local);
    }
}
