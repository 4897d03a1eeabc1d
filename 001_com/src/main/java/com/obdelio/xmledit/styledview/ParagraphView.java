package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;

/**
 * viewGadget is either the ParagraphVP, a DivisionVP that wraps paragraphs of this view, or the
 * sole gadget of a custom view.
 */
public class ParagraphView
    extends ContainerView
{
    private Gadget viewGadget;

    public ParagraphView(ElementModel element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters param,
			 ViewParameters before, Style beforeStyle,
			 ViewParameters after, Style afterStyle,
			 StyledViewFactory vf)
    {
	// A non-null param.content makes this a custom view.
	boolean custom = (param.content != null);

	if (custom) {
	    // A custom view.
	    this.flags |= 1;
	}

	if (param.display == 86) {
	    flags |= 2;
	}

	ParagraphVP paragraph = new ParagraphVP
	    (style, this, (custom ? StyledElementViewPart.ROLE_CUSTOM_VIEW : 
		StyledElementViewPart.ROLE_STANDARD_VIEW));

	// Only labels with display 73 go into the paragraph. Their content is cleared once consumed,
	// before before and after are passed to super.initView.
	if (before != null && before.content != null) {
	    if (before.display == 73) {
		addContent(before.content, StyledElementViewPart.ROLE_START_LABEL,
			   paragraph);
		before.content = null;
	    }
	}

	if (custom) {
	    addContent(param.content, StyledElementViewPart.ROLE_CUSTOM_VIEW, 
		       paragraph);
	    param.content = null;
	}

	if (after != null && after.content != null) {
	    if (after.display == 73) {
		addContent(after.content, StyledElementViewPart.ROLE_END_LABEL,
			   paragraph);
		after.content = null;
	    }
	}

	// A custom view with exactly one gadget and no inline labels uses that gadget as viewGadget,
	// restyled with this view's style. The paragraph is then dropped.
	if (custom && paragraph.getChildCount() == 1) {
	    Gadget viewGadget = paragraph.getChild(0);
	    StyledElementViewPart svp = (StyledElementViewPart) viewGadget;
	    svp.setStyle(this.style);

	    // This is the reverse of the conversion done in addContent.
	    if (viewGadget instanceof ParagraphTextVP) {
		// Transform a text gadget into a styled label.

		ParagraphTextVP paraText = (ParagraphTextVP) viewGadget;
		viewGadget = new TextLabelVP
		    (paraText.getStyle(), paraText.getTextAccess().getText(), 
		     this, StyledElementViewPart.ROLE_CUSTOM_VIEW);
	    }

	    this.viewGadget = viewGadget;
	} else {
	    this.viewGadget = paragraph;
	}

	super.initView(param, before, beforeStyle, after, afterStyle, vf);
    }

    /**
     * Adds content in order. A TextLabelVP becomes a ParagraphTextVP with the given role, owned by
     * this view.
     */
    private void addContent(StyledElementViewPart[] content, int role,
			    GadgetContainer container)
    {
	for (int i = 0; i < content.length; i++) {
	    StyledElementViewPart viewPart = content[i];

	    if (viewPart instanceof TextLabelVP) {
		// A styled label is transformed into a
		// styledview.ParagraphTextVP.

		TextLabelVP label = (TextLabelVP) viewPart;
		viewPart = new ParagraphTextVP
		    (label.getStyle(), label.getText(), this, role);
	    }

	    container.addChild((Gadget) viewPart);
	}
    }

    protected Gadget getViewGadget()
    {
	return viewGadget;
    }

    /**
     * Returns the gadget to refresh, or null when the child view has no gadgets.
     */
    public Gadget addChildViewGadgets(SubelementView childView, int index)
    {
	// Place the new view gadgets which just appeared in the model
	// relatively to other existing view gadgets.

	GadgetListImpl gadgets = new GadgetListImpl();

	SubelementModel model = childView.getModel();
	SubelementView  sibVw = null;

	GadgetContainer container = null;
	int gadgetIndex = -1;

	// Walks back through previous siblings, then up through ancestors. The first view with gadgets
	// fixes the container and the index to insert at.
	for (;;) {
	    SubelementModel sibMdl = model.getPreviousSubelement();

	    if (sibMdl == null) {
		model = model.getParentElement();

		if (model == this.element) {
		    // Insert as 1st child of the innermost standard view
		    // container, after the start labels of this view.

		    container = (GadgetContainer) viewGadget;

		    boolean found = false;
		    gadgetIndex = -1;

		    // Descends through nested standard-view containers of this view. gadgetIndex ends on
		    // the first child that is not one of this view's start labels, or on the child count.
		    search: while (!found) {
			Gadget[] navGadgets = container.getChildren();
			gadgetIndex = navGadgets.length;
			found = true;

			for (int i = 0; i < navGadgets.length; ++i) {
			    Gadget nav = navGadgets[i];

			    if (nav instanceof StyledElementViewPart) {
				StyledElementViewPart svp = 
				    (StyledElementViewPart) nav;

				if (svp.getView() == this) {
				    switch (svp.getRole()) {
				    case StyledElementViewPart.ROLE_STANDARD_VIEW:
					if (nav instanceof GadgetContainer) {
					    container = (GadgetContainer) nav;
					    found = false;
					    continue search;
					}
					gadgetIndex = i;
					continue search;

				    case StyledElementViewPart.ROLE_CUSTOM_VIEW:
				    case StyledElementViewPart.ROLE_END_LABEL:
					gadgetIndex = i;
					continue search;

				    default:
					// Skip start labels.
					continue;
				    }
				}
			    }

			    // A gadget of another view also stops the search at its index.
			    gadgetIndex = i;
			    break;
			}
		    }

		    break;
		}

		// Each ancestor view reached here is cast to GroupView.
		sibVw = (SubelementView) model.getDocumentListenerData(index);

		if (sibVw == null) {
		    // No view for this ancestor.
		    continue;
		}

		// Put new gadgets behind the last start label gadget of
		// the ancestor view.

		gadgets.removeAll();
		((GroupView) sibVw).getStartLabelGadgets(gadgets);

		if (gadgets.size <= 0) {
		    continue;
		}

		Gadget sibNav = gadgets.list[gadgets.size - 1];

		container = sibNav.parent;
		gadgetIndex = container.indexOfChild(sibNav) + 1;
	    } else {
		model = sibMdl;
		sibVw = (SubelementView) model.getDocumentListenerData(index);

		if (sibVw == null) {
		    continue;
		}

		// Put new gadgets behind the previous sibling view's last
		// gadget.

		gadgets.removeAll();
		sibVw.getGadgets(gadgets, index);

		if (gadgets.size <= 0) {
		    continue;
		}

		Gadget sibNav = gadgets.list[gadgets.size - 1];

		container = sibNav.parent;
		gadgetIndex = container.indexOfChild(sibNav) + 1;
	    }

	    break;
	}

	gadgets.removeAll();
	childView.getGadgets(gadgets, index);

	if (gadgets.size == 0) {
	    return null;
	}

	if (container instanceof ParagraphVP) {
	    if (childView instanceof StyledElementView
	      && !((StyledElementView) childView).isInlineView()) {
		// childView is not an inline view => its gadgets cannot
		// be contained in a paragraph.

		ParagraphVP paragraph = (ParagraphVP) container;
		GadgetContainer refreshContainer;

		// The original style moves to the new division. The paragraph keeps a copy with resetBox
		// applied, shared through the view factory.
		if (paragraph == viewGadget) {
		    // paragraph is THE view gadget. Wrap it in a division.

		    Style paragraphStyle = paragraph.getStyle();

		    DivisionVP div = new DivisionVP
			(paragraphStyle, this, StyledElementViewPart.ROLE_STANDARD_VIEW);

		    paragraphStyle = paragraphStyle.duplicate();
		    paragraphStyle.resetBox();
		    paragraphStyle = getViewFactory(index).shareStyle(paragraphStyle);
		    paragraph.setStyle(paragraphStyle);

		    refreshContainer = paragraph.parent;

		    if (refreshContainer != null) {
			refreshContainer.replaceChild(paragraph, div);
		    }

		    div.addChild(paragraph);

		    container = div;
		    viewGadget = div;
		} else {
		    refreshContainer = container = paragraph.parent;
		}

		// Here container == paragraph.parent.

		int paragraphIndex = container.indexOfChild(paragraph);
		int childCount = paragraph.getChildCount();

		// gadgetIndex is an index among the paragraph's children.
		if (childCount == 0) {
		    // Replace empty paragraph with new gadgets.

		    container.removeChild(paragraphIndex);
		    insertGadgets(container, paragraphIndex, gadgets);
		} else if (gadgetIndex == 0) {
		    // Insert new gadgets before the paragraph.

		    insertGadgets(container, paragraphIndex, gadgets);
		} else if (gadgetIndex == childCount) {
		    // Insert new gadgets after the paragraph.

		    insertGadgets(container, paragraphIndex + 1, gadgets);
		} else {
		    // Split the paragraph, form a new paragraph with the
		    // following content and insert new gadgets between the
		    // divided paragraphs.

		    ParagraphVP following = new ParagraphVP
			(paragraph.getStyle(), this, StyledElementViewPart.ROLE_STANDARD_VIEW);

		    // A snapshot is taken before the loop, so removals do not shift the indices it reads.
		    Gadget[] children = paragraph.getChildren();

		    for (int i = gadgetIndex; i < childCount; ++i) {
			paragraph.removeChild(children[i]);
			following.addChild(children[i]);
		    }

		    container.insertChild(paragraphIndex + 1, following);

		    insertGadgets(container, paragraphIndex + 1, gadgets);

		    return refreshContainer;
		}

		return refreshContainer;
	    }

	    // childView is an inline view (or not a styled element view)
	    // => insert gadgets directly in the paragraph.

	    insertGadgets(container, gadgetIndex, gadgets);

	    return container;
	} else {
	    // container is NOT a paragraph.

	    if (childView instanceof StyledElementView
	      && !((StyledElementView) childView).isInlineView()) {
		// Insert new gadgets directly in the container.

		insertGadgets(container, gadgetIndex, gadgets);
	    } else {
		// Create a new paragraph to contain gadgets, which the
		// container (a block) shall then contain.

		Style paragraphStyle = ((Styled) container).getStyle();
		paragraphStyle = paragraphStyle.duplicate();
		paragraphStyle.resetBox();
		paragraphStyle = getViewFactory(index).shareStyle(paragraphStyle);

		ParagraphVP paragraph = new ParagraphVP
		    (paragraphStyle, this, StyledElementViewPart.ROLE_STANDARD_VIEW);

		insertGadgets(paragraph, 0, gadgets);
		container.insertChild(gadgetIndex, paragraph);

		// Merge adjacent anonymous paragraphs and remove empty ones.

		sweepAnonymousParagraphs();
	    }

	    return container;
	}
    }

    /**
     * Example: inserting [a, b] at 2 puts b at 2, then a at 2, leaving a, b in order.
     */
    protected static final void insertGadgets(GadgetContainer container,
					      int index,
					      GadgetListImpl gadgets)
    {
	for (int i = gadgets.size - 1; i >= 0; --i) {
	    // Inserting at the same index in reverse order keeps the
	    // order of the list.
	    
	    container.insertChild(index, gadgets.list[i]);
	}
    }

    /**
     * Each gadget is removed from its own parent, so every gadget must have one.
     */
    public Gadget removeChildViewGadgets(SubelementView childView, int index)
    {
	GadgetListImpl gadgets = new GadgetListImpl();
	childView.getGadgets(gadgets, index);

	for (int i = 0; i < gadgets.size; ++i) {
	    Gadget g = gadgets.list[i];
	    GadgetContainer p = g.parent;
	    p.removeChild(g);
	}

	if (viewGadget instanceof ParagraphVP) {
	    return viewGadget;
	} else {
	    sweepAnonymousParagraphs();

	    DivisionVP div = (DivisionVP) viewGadget;

	    // The division collapses back into a paragraph only when its one child is a paragraph of
	    // this view. This undoes the wrapping done in addChildViewGadgets.
	    if (div.getChildCount() != 1) {
		return div;
	    }

	    // The division contains a sole paragraph of this view.
	    // => Paragraph may replace Division.

	    Gadget childParagraph = div.getChild(0);

	    if (!(childParagraph instanceof ParagraphVP)
	      || ((ParagraphVP) childParagraph).getView() != this) {
		return div;
	    }

	    ParagraphVP paragraph = (ParagraphVP) childParagraph;
	    // The paragraph takes back the division's style.
	    paragraph.setStyle(div.getStyle());
	    GadgetContainer p = div.parent;
	    if (p != null) {
		p.replaceChild(div, paragraph);
	    }
	    viewGadget = paragraph;
	    return p;
	}
    }

    /**
     * Only direct children of viewGadget are swept. An empty paragraph does not break a run: [P1,
     * empty P2, P3, X, P4] leaves P1 holding P3's children, then X, then P4.
     */
    private void sweepAnonymousParagraphs()
    {
	GadgetContainer viewContainerGadget = (GadgetContainer) viewGadget;

	Gadget[] children = viewContainerGadget.getChildren();

	ParagraphVP aStyle_ful_Paragraph = null;
	ParagraphVP paragraph;
	Gadget[] childOfParagraph;

	// Empty paragraphs of this view are removed; the content of a
	// paragraph following another paragraph of this view is moved
	// into the preceding one.

	for (int i = 0; i < children.length; i++) {
	    Gadget child = children[i];

	    if ((child instanceof ParagraphVP)
	      && ((ParagraphVP) child).getView() == this) {
		paragraph = (ParagraphVP) child;
		childOfParagraph = paragraph.getChildren();

		if (childOfParagraph.length == 0) {
		    viewContainerGadget.removeChild(paragraph);
		    continue;
		}

		if (aStyle_ful_Paragraph != null) {

		    for (int j = 0; j < childOfParagraph.length; ++j) {
		        paragraph.removeChild(childOfParagraph[j]);
		        aStyle_ful_Paragraph.addChild(childOfParagraph[j]);
		    }

		    viewContainerGadget.removeChild(paragraph);
		    continue;
		} else {
		    aStyle_ful_Paragraph = paragraph;
		    continue;
		}
	    } else {
		aStyle_ful_Paragraph = null;
		continue;
	    }
	}
    }
}
