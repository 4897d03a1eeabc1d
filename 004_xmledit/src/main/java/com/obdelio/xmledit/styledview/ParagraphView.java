/*
 * Lays out an element's inline labels and content in a ParagraphVP. initView collapses that
 * paragraph to its only child when it holds just one part, and wraps it in a division when a start
 * or end label is a block. Labels left over are passed to ContainerViewBase to decorate.
 * addChildViewGadgets and removeChildViewGadgets keep the gadget tree in step with model edits.
 * They place block gadgets directly, splitting a paragraph if needed, and wrap inline gadgets in
 * anonymous role-1 paragraphs, which sweepAnonymousParagraphs merges or drops. All of these
 * methods read and replace the shared viewGadget field.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

// View for an Element shown as a paragraph, as a block or as an inline block.

public class ParagraphView
    extends ContainerViewBase
{
    /**
     * Holds a ParagraphVP, the single content gadget, or a Division; initView sets it, and it is
     * later swapped by the add and remove methods.
     */
    private Gadget 	viewGadget;

    public ParagraphView(Element element, Style style)
    {
        super(element, style);
        viewGadget = null;
    }

    public void initView(
        ViewParameters parameters, ViewParameters startParameters,
        Style startStyle, ViewParameters endParameters, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // Does this view have some content?
        boolean hasContent = (parameters.content != null);
        if (hasContent) {
            flags |= CUSTOM_VIEW;
        }

        // Is this view an inline block?
        if (parameters.display == 59) {
            flags |= INLINE_VIEW;
        }

        // Role 3 marks a paragraph that carries the element's own content. Role 1 marks an
        // anonymous paragraph, which is what sweepAnonymousParagraphs and removeChildViewGadgets
        // may merge or unwrap.
        ParagraphVP paragraph = new ParagraphVP(style, this, 
            (hasContent) ? 3 : 1);

        Gadget startBlockGadget = null;

        if (startParameters != null && startParameters.content != null) {
            // Only labels with display 46 are handled here; other labels keep their content for
            // super.initView to attach.
            if (startParameters.display == 46) {
                // A label whose content is a single DivisionVP or ParagraphVP is kept as a block.
                // Anything else flows into the paragraph with role 2, and the label content is
                // nulled so it is not decorated twice.
                startBlockGadget = getBlock(startParameters.content);
                if (startBlockGadget == null) {
                    addContent(startParameters.content, 2, paragraph);
                    startParameters.content = null;
                }
            }
        }

        if (hasContent) {
            addContent(parameters.content, 3, paragraph);
            parameters.content = null;
        }

        Gadget endBlockGadget = null;

        if (endParameters != null && endParameters.content != null) {
            if (endParameters.display == 46) {
                endBlockGadget = getBlock(endParameters.content);
                if (endBlockGadget == null) {
                    addContent(endParameters.content, 4, paragraph);
                    endParameters.content = null;
                }
            }
        }

        // For example, content made of one TextLabelVP becomes a ParagraphTextVP in addContent and
        // is turned back into a TextLabelVP with role 3 here, so no paragraph wraps it.
        if (hasContent && paragraph.getChildCount() == 1) {
            Gadget child = paragraph.getChild(0);

            // The paragraph is dropped, so its box moves to the child. A copy of the child's style
            // is edited, and the factory's shared instance is stored.
            if (style.hasBox()) {
                StyledElementViewPart vp = (StyledElementViewPart) child;
                Style style2 = vp.getStyle().copy();
                style2.putBox(style);
                vp.setStyle(viewFactory.shareStyle(style2));
            }

            // A single paragraph text is shown as a text label.
            if (child instanceof ParagraphTextVP) {
                ParagraphTextVP ptvp = (ParagraphTextVP) child;
                child = new TextLabelVP(ptvp.getStyle(),
                    ptvp.getTextAccess().getText(), this, 3);
            }

            viewGadget = child;
        } else {
            viewGadget = paragraph;
        }

        // The division carries the full style, including the box, so the inner view gadget gets a
        // box-less copy below.
        if (startBlockGadget != null || endBlockGadget != null) {
            Division division = createDivision(style, this, 1);

            if (startBlockGadget != null) {
                addBlock(division, startBlockGadget);
                startParameters.content = null;
            }

            // An empty paragraph is left out, so an element with no content and two block labels
            // yields a division holding only the label blocks.
            if (viewGadget != paragraph || paragraph.getChildCount() > 0) {
                Style style2 = style.copy();
                style2.resetBox();

                StyledElementViewPart vp = (StyledElementViewPart) viewGadget;
                vp.setStyle(viewFactory.shareStyle(style2));

                division.addChild(viewGadget);
            }

            if (endBlockGadget != null) {
                addBlock(division, endBlockGadget);
                endParameters.content = null;
            }

            viewGadget = division;
        }

        // Must come last: super.initView wraps getViewGadget(), which is only final at this point,
        // and it reads the label content that was nulled above.
        super.initView(parameters, startParameters, startStyle, endParameters, 
            endStyle, viewFactory);
    }

    /**
     * Text labels become ParagraphTextVPs so their text flows inside the paragraph; other parts
     * are added unchanged.
     */
    private void addContent(
        StyledElementViewPart[] content, int role, GadgetContainer parent)
    {
        for (int i = 0; i < content.length; ++i) {
            StyledElementViewPart vp = content[i];

            if (vp instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) vp;
                vp = new ParagraphTextVP(textLabel.getStyle(),
                    textLabel.getText(), this, role);
            }

            parent.addChild((Gadget) vp);
        }
    }

    private static final Gadget getBlock(StyledElementViewPart[] content)
    {
        if (content.length != 1) {
            return null;
        }

        Gadget gadget = (Gadget) content[0];
        if (!(gadget instanceof DivisionVP || gadget instanceof ParagraphVP)) {
            return null;
        }

        return gadget;
    }

    /**
     * A DivisionVP is flattened into parent. Inserting in reverse at a fixed index keeps the
     * order, so children [a, b] and a parent with 2 children get b at 2, then a at 2, giving [...,
     * a, b].
     */
    private static void addBlock(GadgetContainer parent, Gadget block)
    {
        if (block instanceof DivisionVP) {
            GadgetContainer division = (DivisionVP) block;
            Gadget[] children = division.getChildren();

            int index = parent.getChildCount();
            for (int i = children.length -1; i >= 0; --i) {
                division.removeChild(children[i]);
                parent.insertChild(index, children[i]);
            }
        } else {
            parent.addChild(block);
        }
    }

    protected Gadget getViewGadget()
    {
        return viewGadget;
    }

    /**
     * Returns the container whose children changed, or null when childView has no gadgets.
     */
    public Gadget addChildViewGadgets(NodeView childView, int nodeListenerId)
    {
        GadgetContainer parent = null;
        int insertIndex = -1;

        // Find the gadget after which the gadgets of childView are to be
        // inserted, walking back from childView's model.
        Node node = childView.getModel();
        GadgetListImpl gadgetList = new GadgetListImpl();
        // Each pass steps to the previous sibling, or climbs to the parent element when there is
        // none. A continue resumes from that node when it has no view or yields no gadgets.
        while (true) {
            Node previous = node.getPreviousSibling();
            if (previous == null) {
                node = node.getParentElement();
                if (node == element) {
                    // Insert after the start label gadgets of this view,
                    // descending into its anonymous containers.
                    parent = (GadgetContainer) viewGadget;
                    insertIndex = -1;
                    boolean done = false;
                    while (!done) {
                        Gadget[] children = parent.getChildren();
                        insertIndex = children.length;
                        done = true;

                        scan: for (int i = 0; i < children.length; ++i) {
                            Gadget child = children[i];
                            if (!(child instanceof StyledElementViewPart) ||
                                ((StyledElementViewPart) child).getView() !=
                                this) {
                                insertIndex = i;
                                break;
                            }

                            switch (((StyledElementViewPart) child).getRole()) {
                            case 1:
                                if (child instanceof GadgetContainer) {
                                    parent = (GadgetContainer) child;
                                    done = false;
                                } else {
                                    insertIndex = i;
                                }
                                break scan;
                            case 3:
                            case 4:
                                insertIndex = i;
                                break scan;
                            }
                        }
                    }
                    break;
                }

                // Parent group: insert after its start label gadgets.
                NodeView view = (NodeView) node.getDocumentListenerData(
                    nodeListenerId);
                if (view == null) {
                    continue;
                }

                gadgetList.removeAll();
                ((GroupView) view).getStartLabelGadgets(gadgetList);
                if (gadgetList.size <= 0) {
                    continue;
                }

                // Inserting after the last start-label gadget of an enclosing group puts the child
                // first inside that group.
                Gadget lastGadget = gadgetList.list[gadgetList.size-1];
                parent = lastGadget.parent;
                insertIndex = parent.indexOfChild(lastGadget) + 1;
            } else {
                // Previous sibling.
                node = previous;
                NodeView view = (NodeView) node.getDocumentListenerData(
                    nodeListenerId);
                if (view == null) {
                    continue;
                }

                gadgetList.removeAll();
                view.getGadgets(gadgetList, nodeListenerId);
                if (gadgetList.size <= 0) {
                    continue;
                }

                // New gadgets go right after the last gadget of the nearest preceding sibling that
                // has any.
                Gadget lastGadget = gadgetList.list[gadgetList.size-1];
                parent = lastGadget.parent;
                insertIndex = parent.indexOfChild(lastGadget) + 1;
            }

            break;
        }

        gadgetList.removeAll();
        childView.getGadgets(gadgetList, nodeListenerId);
        if (gadgetList.size == 0) {
            return null;
        }

        if (parent instanceof ParagraphVP) {
            // A block child cannot live inside a paragraph, so it is placed beside the paragraph
            // instead.
            if (childView instanceof DisplayedView &&
                ! ((DisplayedView)childView).isInlineDisplay()) {
                ParagraphVP paragraph = (ParagraphVP) parent;
                GadgetContainer grandParent;
                GadgetContainer container;

                // This paragraph is the view's top gadget, so there is no container of this view
                // to hold a sibling block, and a division is created around it.
                if (paragraph == viewGadget) {
                    // Insert the new division between viewGadget and
                    // viewGadget's parent.

                    Style style = paragraph.getStyle();
                    Division division = createDivision(style, this, 1);

                    // The box moves to the new division, and the wrapped paragraph keeps a
                    // box-less copy.
                    Style style2 = style.copy();
                    style2.resetBox();
                    paragraph.setStyle(getViewFactory(nodeListenerId).
                        shareStyle(style2));

                    grandParent = paragraph.parent;
                    if (grandParent != null) {
                        grandParent.replaceChild(paragraph, division);
                    }

                    division.addChild(paragraph);
                    // Causes insertGadgets() below to insert its
                    // gadgets next to paragraph (re-parented as a child of
                    // division).
                    container = division;

                    viewGadget = division;
                } else {
                    grandParent = container = paragraph.parent;
                }

                int paragraphIndex = container.indexOfChild(paragraph);
                int paragraphNChildren = paragraph.getChildCount();

                // For example, with paragraph children [x, y, z] and insertIndex 1, x stays, y and
                // z move to paragraph2 right after, and the new gadgets are inserted between the
                // two paragraphs.
                if (paragraphNChildren == 0) {
                    // Replace the empty paragraph.

                    container.removeChild(paragraphIndex);
                    insertGadgets(container, paragraphIndex, gadgetList);
                } else if (insertIndex == 0) {
                    // Insert before the paragraph.

                    insertGadgets(container, paragraphIndex, gadgetList);
                } else if (insertIndex == paragraphNChildren) {
                    // Insert after the paragraph.

                    insertGadgets(container, paragraphIndex+1, gadgetList);
                } else {
                    // Split the paragraph!

                    ParagraphVP paragraph2 = new ParagraphVP(paragraph.getStyle(),
                        this, 1);
                    Gadget[] children = paragraph.getChildren();

                    for (int i = insertIndex; i < paragraphNChildren; ++i) {
                        paragraph.removeChild(children[i]);
                        paragraph2.addChild(children[i]);
                    }

                    container.insertChild(paragraphIndex+1, paragraph2);
                    insertGadgets(container, paragraphIndex+1, gadgetList);
                }

                return grandParent;
            }

            // An inline child goes straight into the paragraph at the computed index.
            insertGadgets(parent, insertIndex, gadgetList);
        } else if (childView instanceof DisplayedView &&
            ! ((DisplayedView)childView).isInlineDisplay()) {
            insertGadgets(parent, insertIndex, gadgetList);
        } else {
            // Wrap the inline gadgets in a new anonymous paragraph.

            Style style = ((Styled) parent).getStyle().copy();
            style.resetBox();
            Style style2 = getViewFactory(nodeListenerId).shareStyle(
                style);

            ParagraphVP paragraph = new ParagraphVP(style2, this, 1);
            insertGadgets(paragraph, 0, gadgetList);

            parent.insertChild(insertIndex, paragraph);

            // See if some anonymous paragraphs can be merged together.
            sweepAnonymousParagraphs();
        }

        return parent;
    }

    protected Division createDivision(
        Style style, StyledElementView view, int role)
    {
        return new DivisionVP(style, view, role);
    }

    /**
     * Iterating the list backwards at a fixed index leaves the gadgets in list order.
     */
    protected static final void insertGadgets(GadgetContainer parent, int index,
                                              GadgetListImpl gadgetList)
    {
        for (int i = gadgetList.size-1; i >= 0; --i) {
            parent.insertChild(index, gadgetList.list[i]);
        }
    }

    /**
     * Each gadget of childView is detached from its current parent, so every gadget returned must
     * have one.
     */
    public Gadget removeChildViewGadgets(NodeView childView, int nodeListenerId)
    {
        GadgetListImpl gadgetList = new GadgetListImpl();
        childView.getGadgets(gadgetList, nodeListenerId);

        for (int i = 0; i < gadgetList.size; ++i) {
            Gadget gadget = gadgetList.list[i];
            gadget.parent.removeChild(gadget);
        }

        // Inside a paragraph, removing the gadgets is enough; no restructuring is needed.
        if (viewGadget instanceof ParagraphVP) {
            return viewGadget;
        }

        // viewGadget is a division.

        sweepAnonymousParagraphs();

        // A division left with one anonymous paragraph of this view is unwrapped. The paragraph
        // takes the division's style, box included, and takes its place in the parent.
        Division division = (Division) viewGadget;
        if (division.getChildCount() != 1) {
            return division;
        }

        Gadget child = division.getChild(0);
        if (! ((child instanceof ParagraphVP) &&
	    (((ParagraphVP) child).getView() == this) &&
            (((ParagraphVP) child).getRole() == 1))) {
            return division;
        }

        ParagraphVP paragraph = (ParagraphVP) child;
        paragraph.setStyle(division.getStyle());

        GadgetContainer parent = division.parent;
        if (parent != null) {
            parent.replaceChild(division, paragraph);
        }

        viewGadget = paragraph;
        return parent;
    }

    // Removes the empty anonymous paragraphs contained in viewGadget and
    // merges each anonymous paragraph with the preceding one (also
    // anonymous).

    private void sweepAnonymousParagraphs()
    {
        // Assumes viewGadget is a container; callers only reach this when it is a division.
        GadgetContainer division = (GadgetContainer) viewGadget;
        Gadget[] children = division.getChildren();

        ParagraphVP previous = null;
        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            if (! ((child instanceof ParagraphVP) && 
		(((ParagraphVP) child).getView() == this) && 
                (((ParagraphVP) child).getRole() == 1))) {
                // Any other child breaks the chain, so anonymous paragraphs on either side of it
                // stay separate.
                previous = null;
                continue;
            }

            ParagraphVP paragraph = (ParagraphVP) child;
            Gadget[] paragraphChildren = paragraph.getChildren();

            // An empty paragraph is removed without resetting previous, so [P1, empty, P2] ends as
            // P1 holding the children of both.
            if (paragraphChildren.length == 0) {
                division.removeChild(paragraph);
                continue;
            }

            if (previous == null) {
                previous = paragraph;
            } else {
                for (int j = 0; j < paragraphChildren.length; ++j) {
                    paragraph.removeChild(paragraphChildren[j]);
                    previous.addChild(paragraphChildren[j]);
                }

                division.removeChild(paragraph);
            }
        }
    }

    public int getDisplay()
    {
        // Reports 59 for an inline block, the same value initView tested to set INLINE_VIEW.
        return (isInlineDisplay()) ? 59 : 47;
    }

    public boolean isInlineDisplay()
    {
        return (flags & INLINE_VIEW) != 0;
    }
}
