package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Remove an attribute.

   @see PutAttribute
*/
public class RemoveAttribute extends EditAttribute
{
   /**
    * Set by prepareCommand() from the parameter prefix.
    */
   private boolean force;
   {
      force = false;
   }

   public RemoveAttribute()
   {
   }

   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      force = false;

      // For example, "[force] title" becomes "title" with force set. force only skips the
      // canRemoveAttribute() check, so the attribute must still exist.
      if (param != null && param.startsWith("[force]")) {
         force = true;
         param = param.substring("[force]".length()).trim();
      }

      DocumentView docView = (DocumentView) gadget;

      ElementEditor elemEd = doPrepareCommand(docView, param);
      if (elemEd == null) {
         return false;
      }

      // The parameter must name an attribute only; if doPrepareCommand() parsed any value, the
      // command is disabled.
      if (attributeValue != null || otherValue != 0) {
         return false;
      }

      if (!elemEd.hasAttribute(attributeName)) {
         return false;
      }

      return (force || elemEd.canRemoveAttribute(attributeName));
   }

   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      ElementEditor elemEd = docView.getElementEditor();

      Element elem = elemEd.getEditedElement();
      // The undo description shows the attribute name formatted against the edited element.
      String title = Msg.msg("RA.title",
                             attributeName.format(true, elem));

      elemEd.removeAttribute(attributeName);

      docView.describeUndo(title);

      docView.notifyContextChangeListeners();

      return null;
   }
}
// end RemoveAttribute
