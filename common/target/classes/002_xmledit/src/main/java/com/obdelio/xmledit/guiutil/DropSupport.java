package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.Reader;

/**
 * Utility class which can be used to add support for drop actions to
 * javax.swing.JComponent's.
 */
public abstract class DropSupport implements DropTargetListener {
    /**
     * Receives the object built by createDroppedObject and the drop location; its return value is
     * what drop reports to the source through dropComplete.
     */
    public interface Handler {
        boolean handleDrop(Object data, Point p);
    }

    protected Handler handler;
    protected DropTarget dropTarget;

    /**
     * Registers this listener on comp through a new, active DropTarget.
     */
    protected DropSupport(Handler h, Component comp) {
        handler = h;

        dropTarget = new DropTarget(comp, this);
        dropTarget.setActive(true);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        dragging(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde) {
        dragging(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dragging(dtde);
    }

    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * A drag is refused when no action can be accepted or no flavor fits. acceptFlavors is asked
     * with full=false, so it can stop at the first acceptable flavor. acceptDrag is called only
     * when the requested action had to be changed, which is the move-to-copy or move-to-link case.
     */
    private void dragging(DropTargetDragEvent dtde) {
        int currentAction = dtde.getDropAction();
        int action = acceptedAction(currentAction, dtde.getSourceActions());

        if (action == DnDConstants.ACTION_NONE ||
            acceptFlavors(dtde.getCurrentDataFlavors(), false) == null) {
            // reject the drag (here: data has not yet been transferred)
            dtde.rejectDrag();
            return;
        }

        if (action != currentAction) {
            dtde.acceptDrag(action);
        }
    }

    /**
     * A move becomes a copy if the source allows copying, otherwise a link if it allows linking,
     * otherwise ACTION_NONE. For example, MOVE with source actions COPY_OR_MOVE gives COPY, and
     * MOVE with source actions MOVE only gives NONE. Any other action, NONE included, is returned
     * as is.
     */
    private static final int acceptedAction(int dropAction, int sourceActions) {
        int action = DnDConstants.ACTION_NONE;

        if (dropAction == DnDConstants.ACTION_MOVE) {
            // Moves are not supported: turn them into copies or links.

            if ((sourceActions & DnDConstants.ACTION_COPY) != 0) {
                action = DnDConstants.ACTION_COPY;
            } else if ((sourceActions & DnDConstants.ACTION_REFERENCE) != 0) {
                action = DnDConstants.ACTION_REFERENCE;
            }
        } else {
            action = dropAction;
        }

        return action;
    }

    /**
     * The order matters: the action check and a full flavor search happen before acceptDrop. Once
     * the drop is accepted, dropComplete is always called, and it gets false when no object could
     * be built or the handler refused it.
     */
    public void drop(DropTargetDropEvent dtde) {
        int action = acceptedAction(dtde.getDropAction(),
                                    dtde.getSourceActions());
        if (action == DnDConstants.ACTION_NONE) {
            dtde.rejectDrop();
            return;
        }

        DataFlavor[] flavors = 
            acceptFlavors(dtde.getCurrentDataFlavors(), true);
        if (flavors == null) {
            // reject the drop (here: data has NOT been transferred yet)
            dtde.rejectDrop();
            return;
        }

        // The drop must be accepted before the transferable is read in createDroppedObject.
        dtde.acceptDrop(action);

        Object droppedObject = 
            createDroppedObject(flavors, dtde.getTransferable());

        boolean completed = false;

        if (droppedObject == null) {
            // createDroppedObject has reported an error.
        } else {
            completed = invokeHandler(handler, droppedObject, 
                                      dtde.getLocation());
        }

        dtde.dropComplete(completed);
    }

    /**
     * Hook so subclasses can wrap or replace the call to the handler.
     */
    protected boolean invokeHandler(Handler handler, Object data, Point p) {
        return handler.handleDrop(data, p);
    }

    /**
     * Determine which flavors are acceptable.
     *
     * @param sourceFlavors flavors supported by the source.
     *
     * @param full if false, then acceptFlavors can return as soon as
     * it finds one acceptable flavor. Otherwise it must keep searching
     * for a better match, in order of "most preferred" to "least
     * preferred".
     *
     * @return an array containing one or more acceptable flavors.
     * <br>
     * NOTE: Each entry of this array can be null.
     * <br>
     * Can return null if no acceptable flavor has been found.
     */
    protected abstract DataFlavor[] acceptFlavors(DataFlavor[] sourceFlavors, 
                                                  boolean full);

    /**
     * Create an object out of the data present in transferable using 
     * one of the flavors contained in the flavors array.<br>
     * <br>
     * This method has been called after having decided to accept the 
     * drop (the time is now).<br>
     * <br>
     * NOTE: An error occuring in this method should be signaled
     * to the user by means of a modal alert containing the error message
     * and by returning null.
     *
     * @param flavors the array of acceptable flavors previously
     * returned by acceptFlavors.
     *
     * @return an object which will be passed to the handler registered
     * in this DropSupport.<br>
     * Can return null if no such object could be created.
     */
    protected abstract Object createDroppedObject(DataFlavor[] flavors,
                                                  Transferable transferable);

    /**
     * Reads all characters from reader and stores them in returned
     * String.
     */
    protected static final String loadString(Reader r) throws IOException {
        // Reads until read returns -1 and skips zero-length reads. An empty reader gives "". The
        // reader is not closed here.
        StringBuffer s = new StringBuffer();
        char[] buf = new char[1024];
        int n;

        while ((n = r.read(buf, 0, buf.length)) != -1) {
            if (n > 0) {
                s.append(buf, 0, n);
            }
        }

        return s.toString();
    }
}
