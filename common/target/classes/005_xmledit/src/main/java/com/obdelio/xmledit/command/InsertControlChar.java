package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

/**
   Insert a control character.

   <p>The dot must be inside a TextNode with which a TextNodeView is
   associated. If mark is set, it must coincide with dot. The TextNode
   must be editable.
*/
public class InsertControlChar
   extends RecordableCommand
{
   public boolean prepareCommand(
      Gadget gadget, String string,
      int x, int y)
   {
      if(string == null) {
         return false;
      }
      // else string != null
      
      DocumentView view = (DocumentView) gadget;
      MarkManager marks = view.getMarkManager();

      if(marks == null) {
         return false;
      }

      TextLocation dot = marks.getDot();
      if(dot == null) {
         return false;
      }
      
      TextLocation mark = marks.getMark();
      // A mark placed anywhere other than the dot means a selection. The character is inserted
      // only at a plain caret.
      if((mark != null) &&
         ((mark.getTextNode() != dot.getTextNode()) ||
          (mark.getOffset() != dot.getOffset()))) {
         // selection
         return false;
      }

      TextNode textNode = dot.getTextNode();
      if(!textNode.isEditable()) {
         return false;
      }

      TextNodeView textNodeView = (TextNodeView) view.getNodeView(textNode);
      if(textNodeView == null) {
         return false;
      }

      // A single character is taken as is. A longer string must unescape to exactly one character.
      if(string.length() == 1) {
         inserted = string;
      } else {
         inserted = StringUtil.unescape(string);
         if(inserted.length() != 1) {
            return false;
         }
      }

      char controlChar = inserted.charAt(0);

      return textNodeView.acceptsControlChar(controlChar);
   }
    
   // inserted != null
   protected Object doExecuteCommand(
      DocumentView view, String string, int x, int y)
   {
      // inserted is set by prepareCommand, which must succeed before this runs.
      view.insertString(inserted);
      return null;
   }

   private String inserted;
}
