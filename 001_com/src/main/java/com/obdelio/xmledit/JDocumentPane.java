package com.obdelio.xmledit;

import com.obdelio.xmledit.gadget.JGadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.TextOffset;
import com.obdelio.xmledit.modeltool.TextRange;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.DefaultFocusManager;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * JComponent used by DocumentView. JDocumentPane supports scrolling and
 * cursor (a text cursor by default).
 */
public class JDocumentPane
    extends JGadgetPanel // gadget container and peer
    implements Scrollable {
    /**
     * "before" when given to paste method.
     */
    public static final int PASTE_BEFORE = 0;

    /**
     * "into" when given to paste method.
     */
    public static final int PASTE_INTO = 1;

    /**
     * "after" when given to paste method.
     */
    public static final int PASTE_AFTER = 2;

    /**
     * Scroll units come from the font at construction: one widest character horizontally, one line
     * height vertically. A later setFont does not change them.
     */
    private int horizScrollUnit;
    private int vertScrollUnit;

    /**
     * Constructs a document pane.
     *
     * @see #setDocument
     */
    public JDocumentPane() {
        super();

        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // Autoscrolls makes Swing send synthetic drag events while the mouse is outside the pane
        // during a drag, so a drag-selection can scroll.
        setAutoscrolls(true);

        FontMetrics fMetrics = getFontMetrics(getFont());
        horizScrollUnit = fMetrics.getMaxAdvance();
        vertScrollUnit = fMetrics.getHeight();
    }

    protected RootGadget createRootGadget() {
        // Every cast of root to DocumentView in this class relies on this method; an override must
        // also return a DocumentView.
        return new DocumentView(this);
    }

    /**
     * Sets the DocumentModel associated with this JDocumentPane.
     */
    public void setDocument(DocumentModel doc) {
        ((DocumentView) root).setDocument(doc);
        // The root is refreshed after every document change.
        root.refresh();
    }

    /**
     * Returns the DocumentModel associated with this JDocumentPane.
     */
    public DocumentModel getDocument() {
        return ((DocumentView) root).getDocument();
    }

    /**
     * Returns the ViewFactory associated with this JDocumentPane.
     */
    public ViewFactory getViewFactory() {
        return ((DocumentView) root).getViewFactory();
    }

    // Visual appearance.

    /**
     * Changes value of 'editable' property.
     */
    public void setEditable(boolean editable) {
        ((DocumentView) root).setEditable(editable);
    }

    /**
     * Returns value of 'editable' property.
     */
    public boolean isEditable() {
        return ((DocumentView) root).isEditable();
    }

    // Document editing cycle.

    /**
     * Notifies the underlying DocumentView that some coalesced text changes
     * are about to start.
     *
     * @see DocumentView#beginAction
     */
    public void beginAction() {
        ((DocumentView) root).beginAction();
    }

    /**
     * Notifies the underlying DocumentView that some coalesced text changes
     * are done.
     *
     * @see DocumentView#endAction
     */
    public void endAction() {
        ((DocumentView) root).endAction();
    }

    // Text selection.

    public void selectAll() {
        ((DocumentView) root).selectAll();
    }

    public void selectText(TextRange textRange) {
        ((DocumentView) root).selectText(textRange);
    }

    public void selectText(TextOffset startLocation, TextOffset endLocation) {
        ((DocumentView) root).selectText(startLocation, endLocation);
    }

    public void selectText(TextModel markText, int markOffset,
                           TextModel pointText, int pointOffset) {
        ((DocumentView) root).selectText(markText, markOffset, pointText, pointOffset);
    }

    public void selectSubelement(SubelementModel subelement) {
        ((DocumentView) root).selectSubelement(subelement);
    }

    /**
     * Scrolls the Viewport of this JDocumentPane (if any) so that the caret
     * is visible.
     *
     * @return True if some scrolling occured.
     */
    public boolean ensurePointIsVisible() {
        return ((DocumentView) root).ensurePointIsVisible();
    }

    /**
     * Attempts to move the caret so that it is at a location suitable for
     * insertion text into the specified subelement.
     *
     * @param subelement The specified subelement.
     * @return True if successful.
     */
    public boolean movePointInto(SubelementModel subelement,
                                 boolean selectIfNoText) {
        return ((DocumentView) root).movePointInto(subelement, selectIfNoText);
    }

    /**
     * Cancels current selection.
     */
    public void cancelSelection() {
        ((DocumentView) root).cancelSelection();
    }

    // Context

    public void addContextChangeListener(ContextChangeListener listener) {
        ((DocumentView) root).addContextChangeListener(listener);
    }

    public void removeContextChangeListener(ContextChangeListener listener) {
        ((DocumentView) root).removeContextChangeListener(listener);
    }

    public void getContext(ContextCommandInfo commandInfo) {
        ((DocumentView) root).getContext(commandInfo);
    }

    public void getContextCommandInfo(ContextCommandInfo commandInfo) {
        ((DocumentView) root).getContextCommandInfo(commandInfo);
    }

    // Commands.

    /**
     * See DocumentView for details.
     */
    public void delete() {
        ((DocumentView) root).delete();
    }

    public void cut() {
        ((DocumentView) root).cut();
    }

    public void copy() {
        ((DocumentView) root).copy();
    }

    public void paste() {
        ((DocumentView) root).paste();
    }

    public void pasteBefore() {
        ((DocumentView) root).pasteBefore();
    }

    public void pasteAfter() {
        ((DocumentView) root).pasteAfter();
    }

    public void insert(String elementType) {
        ((DocumentView) root).insert(elementType);
    }

    public void insertBefore(String elementType) {
        ((DocumentView) root).insertBefore(elementType);
    }

    public void insertAfter(String elementType) {
        ((DocumentView) root).insertAfter(elementType);
    }

    public void convert(String elementType) {
        ((DocumentView) root).convert(elementType);
    }

    public void split() {
        ((DocumentView) root).split();
    }

    public void replace(String elementType) {
        ((DocumentView) root).replace(elementType);
    }

    public void join() {
        ((DocumentView) root).join();
    }

    /**
     * @see DocumentView#insertAtSelected
     */
    public boolean insertAtSelected(boolean text, boolean before) {
        return ((DocumentView) root).insertAtSelected(text, before);
    }

    /**
     * @see DocumentView#splitSelected
     */
    public boolean splitSelected() {
        return ((DocumentView) root).splitSelected();
    }

    /**
     * @see DocumentView#pasteAtSelected
     */
    public boolean pasteAtSelected(String clipboard, int mode) {
        // mode is PASTE_BEFORE, PASTE_INTO or PASTE_AFTER.
        return ((DocumentView) root).pasteAtSelected(clipboard, mode);
    }

    /**
     * Visits selected ancestors of caret location in order to refresh their
     * related SubelementViews.
     *
     * @see DocumentView#refreshSelected
     */
    public ElementModel refreshSelected() {
        return ((DocumentView) root).refreshSelected();
    }

    public Caret getCaret() {
        return ((DocumentView) root).getCaret();
    }

    public SubelementSelection getSubelementSelection() {
        return ((DocumentView) root).getSubelementSelection();
    }

    public void refresh() {
        ((DocumentView) root).refresh();
    }

    public DocumentView getDocumentView() {
        return (DocumentView) root;
    }

    /**
     * See JComponent.isFocusTraversable.
     */
    public boolean isFocusTraversable() {
        // A disabled pane cannot take focus by traversal.
        return isEnabled();
    }

    /**
     * See Container.isManagingFocus.
     */
    public boolean isManagingFocus() {
        // Returning true asks Swing to deliver Tab and Shift-Tab to this pane instead of using
        // them to move focus.
        return true;
    }

    /**
     * Has an effect only when installed as the current focus manager.
     */
    public static class FocusManager extends DefaultFocusManager {
        // Tab key events are not used to move focus away from a
        // JDocumentPane.

        public void processKeyEvent(Component focusedComponent,
                                    KeyEvent anEvent) {
            if (anEvent.getKeyCode()==KeyEvent.VK_TAB || anEvent.getKeyChar()=='\t') {
                // A Tab in a JDocumentPane returns without calling the default manager, so focus
                // stays in the pane.
                if (focusedComponent instanceof JDocumentPane) {
                    return;
                } else {
                    // Just process event normally.
                    super.processKeyEvent(focusedComponent, anEvent);
                }
            } else {
                super.processKeyEvent(focusedComponent, anEvent);
            }
        }
    }

    // For Scrollable

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        // One unit is one widest character or one line, as measured in the constructor.
        return (orientation==SwingConstants.HORIZONTAL) ?
            horizScrollUnit : vertScrollUnit;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        // A block is one visible page in the scroll direction.
        return (orientation==SwingConstants.HORIZONTAL) ?
            visibleRect.width : visibleRect.height;
    }

    public boolean getScrollableTracksViewportWidth() {
        // False keeps the pane at its preferred width, so a scroll pane shows a scrollbar instead
        // of squeezing the layout.
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        // False keeps the pane at its preferred height, so vertical scrolling is left to the
        // scroll pane.
        return false;
    }
}
