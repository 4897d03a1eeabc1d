package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

/**
 * Every traversal stops at the first non-null value a handler returns and hands that value back to
 * the caller; null means "go on".
 */
public class Traversal
{
    // -----------------------------------------------------------------------
    // Traversal interface
    // -----------------------------------------------------------------------

    public static interface Handler
    {
        /**
         * Returning non-null from any method ends the whole traversal with that value;
         * enterElement may also return LEAVE_ELEMENT.
         */
        public abstract Object processText(TextModel text);
        public abstract Object enterElement(ElementModel element);
        public abstract Object leaveElement(ElementModel element);
    }

    // -----------------------------------------------------------------------
    // HandlerBase class
    // -----------------------------------------------------------------------

    public static class HandlerBase implements Handler
    {
        public Object processText(TextModel text)
        {
            return null;
        }

        public Object enterElement(ElementModel element)
        {
            return null;
        }

        public Object leaveElement(ElementModel element)
        {
            return null;
        }
    }

    // Handler which returns the first text encountered.
    public static class TextFinder extends HandlerBase
    {
        public Object processText(TextModel text)
        {
            return text;
        }
    }

    /**
     * Shared instance; TextFinder has no fields, so one instance can serve every caller.
     */
    public static final TextFinder textFinder = new TextFinder();

    // When returned by enterElement, the traverse methods skip the content
    // of this element.
    public static final Object LEAVE_ELEMENT = new Object();

    // Find a given TextModel in a DocumentModel.
    public static class TextMatcher extends HandlerBase
    {
        /**
         * Compared by identity; must be set before traversing.
         */
        public TextModel searchedText;

        public Object processText(TextModel text)
        {
            return (text == searchedText) ? text : null;
        }
    }

    public static class TextGrabber extends HandlerBase
    {
        /**
         * Accumulates across traversals until replaced; processText always returns null so the
         * whole tree is visited.
         */
        public StringBuffer grabbed;

        public TextGrabber()
        {
            grabbed = new StringBuffer();
        }

        public Object processText(TextModel text)
        {
            grabbed.append(text.getText());
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Public static methods
    // -----------------------------------------------------------------------

    // Visit a SubelementModel (if this SubelementModel is an ElementModel,
    // its content is traversed too) in forward order.
    public static Object traverse(SubelementModel node, Handler handler)
    {
        // Only types 0 and 1 are visited; any other subelement yields null and the traversal
        // continues.
        switch (node.getSubelementType()) {
        case 0: // text
        {
            return handler.processText((TextModel) node);
        }

        case 1: // element
        {
            ElementModel element = (ElementModel) node;
            Object result = handler.enterElement(element);

            if (result != null) {
                // LEAVE_ELEMENT skips both the children and leaveElement, and becomes null so the
                // caller carries on with the next sibling.
                return (result == LEAVE_ELEMENT) ? null : result;
            }

            for (SubelementModel child = element.getFirstSubelement();
                 child != null;
                 child = child.getNextSubelement())
            {
                result = traverse(child, handler);

                if (result != null) {
                    return result;
                }
            }

            // Reached only if no child stopped the traversal.
            result = handler.leaveElement(element);

            if (result != null) {
                return result;
            }

            break;
        }

        default:
            break;
        }

        return null;
    }

    // Similar to the above except it's a backward traversal.
    public static Object traverseBackward(SubelementModel node,
        Handler handler)
    {
        switch (node.getSubelementType()) {
        case 0: // text
        {
            return handler.processText((TextModel) node);
        }

        case 1: // element
        {
            ElementModel element = (ElementModel) node;
            Object result = handler.enterElement(element);

            if (result != null) {
                return (result == LEAVE_ELEMENT) ? null : result;
            }

            for (SubelementModel child = element.getLastSubelement();
                 child != null;
                 child = child.getPreviousSubelement())
            {
                result = traverseBackward(child, handler);

                if (result != null) {
                    return result;
                }
            }

            result = handler.leaveElement(element);

            if (result != null) {
                return result;
            }

            break;
        }

        default:
            break;
        }

        return null;
    }

    // Visit what follows node in forward order.
    public static Object traverseAfter(SubelementModel node, Handler handler)
    {
        // The node itself is not visited, only its following siblings with their content.
        for (SubelementModel sibling = node.getNextSubelement();
             sibling != null;
             sibling = sibling.getNextSubelement())
        {
            Object result = traverse(sibling, handler);

            if (result != null) {
                return result;
            }
        }

        // Go up.

        for (;;) {
            // Climbs until an ancestor has a next sibling. Ancestors are never entered or left
            // again, because their content was already partly visited.
            ElementModel parent = node.getParentElement();

            if (parent == null) {
                break;
            }

            SubelementModel from = parent.getNextSubelement();

            if (from != null) {
                // traverseFrom continues from that sibling and does the rest of the climbing
                // itself. Recursion depth therefore grows with the number of ancestor levels.
                return traverseFrom(from, handler);
            }

            node = parent;
        }

        return null;
    }

    // Visit node and what follows it in forward order.
    public static Object traverseFrom(SubelementModel node, Handler handler)
    {
        for (SubelementModel sibling = node;
             sibling != null;
             sibling = sibling.getNextSubelement())
        {
            Object result = traverse(sibling, handler);

            if (result != null) {
                return result;
            }
        }

        for (;;) {
            // Climbing starts from node's parent, as in traverseAfter.
            ElementModel parent = node.getParentElement();

            if (parent == null) {
                break;
            }

            SubelementModel from = parent.getNextSubelement();

            if (from != null) {
                return traverseFrom(from, handler);
            }

            node = parent;
        }

        return null;
    }

    // Visit what preceeds node in backward order.
    public static Object traverseBefore(SubelementModel node, Handler handler)
    {
        // Uses traverseBackward, so children are visited last to first. enterElement is still
        // called before an element's children and leaveElement after them.
        for (SubelementModel sibling = node.getPreviousSubelement();
             sibling != null;
             sibling = sibling.getPreviousSubelement())
        {
            Object result = traverseBackward(sibling, handler);

            if (result != null) {
                return result;
            }
        }

        // Go up.

        for (;;) {
            ElementModel parent = node.getParentElement();

            if (parent == null) {
                break;
            }

            SubelementModel from = parent.getPreviousSubelement();

            if (from != null) {
                // traverseBackwardFrom finishes the climb, mirroring traverseAfter.
                return traverseBackwardFrom(from, handler);
            }

            node = parent;
        }

        return null;
    }

    // Visit node and what preceeds it in backward order.
    public static Object traverseBackwardFrom(SubelementModel node,
        Handler handler)
    {
        for (SubelementModel sibling = node;
             sibling != null;
             sibling = sibling.getPreviousSubelement())
        {
            Object result = traverseBackward(sibling, handler);

            if (result != null) {
                return result;
            }
        }

        for (;;) {
            ElementModel parent = node.getParentElement();

            if (parent == null) {
                break;
            }

            SubelementModel from = parent.getPreviousSubelement();

            if (from != null) {
                return traverseBackwardFrom(from, handler);
            }

            node = parent;
        }

        return null;
    }
}
