package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Implementation detail of StyledView classes.
 */
public class ComponentUtil
{
    /**
     * Gives the baseline of text centred vertically in c. Example: height 20, ascent 12 and
     * descent 4 give delta 4 and baseline 14. A component shorter than its text gives a negative
     * delta and a baseline less than the ascent.
     */
    static final public int getFirstBaseLine(Component c)
    {
        int height = c.getHeight();
        FontMetrics fm = c.getFontMetrics(c.getFont());
        int ascent = fm.getAscent();
        int delta = height - (ascent + fm.getDescent());
        return (delta / 2) + ascent;
    }

    /**
     * Causes the specified element to become (again) the SELECTED mark
     * when Component <kbd>n</kbd> or one of <kbd>n</kbd>'s descendants
     * gets focus.
     *
     * @param n A Component or a Container of Components.
     * @param element The element edited by the Components.
     * @param viewFactory The ViewFactory giving access to the DocumentView.
     */
    static public final void addFocusGainedListener(
        Component n, final Element element, final ViewFactory viewFactory)
    {
        final DocumentView documentView = viewFactory.getDocumentView();

        FocusAdapter focusListener = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // A temporary focus change, a detached element, a missing mark manager or an
                // element that is already selected leaves the marks untouched.
                if (e.isTemporary())
                    return;

                if (element.getDocument() == null)
                    return;

                MarkManager markManager = documentView.getMarkManager();
                if (markManager == null)
                    return;

                NodeMark mark = markManager.getSelected();
                if (mark != null && mark.getNode() == element)
                    return;

                // The removals, the new SELECTED mark and the dot move all happen between
                // beginBatchMarking and endBatchMarking, so they form one batch.
                markManager.beginBatchMarking();
                markManager.remove("SELECTED2");
                markManager.remove("MARK");
                markManager.set("SELECTED", element);

                // Make sure the dot is inside the element.
                documentView.ensureDotIsInside(element);

                markManager.endBatchMarking();
            }
        };

        doAddFocusGainedListener(n, focusListener);
    }

    // Recursively add focusListener to the component and its descendants.
    //
    static private final void doAddFocusGainedListener(
        Component n, FocusAdapter focusListener)
    {
        // The whole tree shares the same listener instance. Only components present now receive
        // it; children added later do not.
        n.addFocusListener(focusListener);

        if (n instanceof Container) {
            Container c = (Container) n;

            int count = c.getComponentCount();
            for (int i = 0; i < count; ++i) {
                Component n2 = c.getComponent(i);
                doAddFocusGainedListener(n2, focusListener);
            }
        }
    }
}
