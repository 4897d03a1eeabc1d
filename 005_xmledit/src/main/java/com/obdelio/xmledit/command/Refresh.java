/*
 * Refreshes or rebuilds the view of one node that prepareCommand chooses and stores in a field for
 * doExecuteCommand, so the two must run in that order on the same instance. A selection takes
 * priority: the selected node, or its parent element when a second selected mark exists. With
 * nothing selected, the parameter suffix picks the text node at the dot, its parent element, or
 * the root element, and the text selection must be empty for the first two.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;

/**
   Refresh (or, with a parameter starting with "rebuild", rebuild) the
   view of the selected node, or of the node implied by the
   [implicitDocument], [implicitElement] or [implicitNode] parameter
   suffix.
*/
public class Refresh extends RecordableCommand
{
   /**
    * Node chosen by prepareCommand and cleared after use in doExecuteCommand.
    */
   private Node refreshed;
   {
      refreshed = null;
   }

   public Refresh()
   {
   }

   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      // Reset so that a failed prepare leaves no node from an earlier call.
      refreshed = null;

      DocumentView docView = (DocumentView) gadget;

      MarkManager markMgr = docView.getMarkManager();
      if (markMgr == null) {
         return false;
      }

      NodeMark mark = markMgr.getSelected();
      if (mark != null) {
         refreshed = mark.getNode();

         // Several nodes are selected: refresh their parent element.

         if (markMgr.getSelected2() != null) {
            refreshed = refreshed.getParentElement();
         }
      } else {
         if (param == null) {
            return false;
         }

         // The root element is chosen without looking at the dot or the text selection.
         if (param.endsWith("[implicitDocument]")) {
            refreshed = docView.getDocument().getRootElement();
            return true;
         }

         TextLocation dot = markMgr.getDot();
         if (dot == null) {
            return false;
         }

         TextLocation mark2 = markMgr.getMark();
         if (mark2 != null) {
            if (mark2.getTextNode() != dot.getTextNode() ||
                mark2.getOffset() != dot.getOffset()) {
               // Not an empty selection.
               return false;
            }
         }

         // Any other suffix gives false, so a parameter such as "rebuild" alone works only when a
         // node is selected.
         if (param.endsWith("[implicitNode]")) {
            refreshed = dot.getTextNode();
         } else if (param.endsWith("[implicitElement]")) {
            refreshed = dot.getTextNode().getParentElement();
            if (refreshed == null) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      // The prefix and the suffix are read separately, so "rebuild[implicitElement]" rebuilds the
      // parent element of the text node at the dot while "[implicitElement]" only refreshes it.
      if (param != null && param.startsWith("rebuild")) {
         docView.rebuildView(refreshed);
         ShowStatus.showStatus(Msg.msg("RV.rebuilt",
                                       refreshed));
      } else {
         docView.refreshView(refreshed);
         ShowStatus.showStatus(Msg.msg("RV.refreshed",
                                       refreshed));
      }

      // To allow gc.
      refreshed = null;

      return null;
   }
}
// end Refresh
