/*
 * Inserts a new element, or a text node, relative to the selected node or the dot, according to an
 * operation name optionally followed by a field choice. prepareCommand resets its state, resolves
 * the operation, and finds the insertion point as either a text node plus offset or a child to
 * insert before. It then points the element editor at the parent element and checks whether
 * insertion is possible, parsing any field choice. doExecuteCommand consumes that saved state, so
 * prepareCommand must succeed first, and resetCommand clears the state again. The insertion, undo
 * description, history entry and new selection are all grouped in one batch of mark changes.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/**
   Insert an element or text.

   <p>Supports batch marking.

   <pre>
   Parameters:
     op [fieldChoice]
   Where op is one of:
     "into"
     "before"
     "before[implicitNode]"
     "before[implicitElement]"
     "after"
     "after[implicitNode]"
     "after[implicitElement]"
   </pre>
*/
public class Insert
   extends ChooseFieldCommand
{
   /**
    * Each code equals the index of its name in opNames, and the static block relies on that.
    */
   public static final int INTO = 0;
   public static final int BEFORE = 1;
   public static final int BEFORE_IMPLICIT_NODE = 2;
   public static final int BEFORE_IMPLICIT_ELEMENT = 3;
   public static final int AFTER = 4;
   public static final int AFTER_IMPLICIT_NODE = 5;
   public static final int AFTER_IMPLICIT_ELEMENT = 6;
   
   private static final String[] opNames = {
      "into",
      "before",
      "before[implicitNode]",
      "before[implicitElement]",
      "after",
      "after[implicitNode]",
      "after[implicitElement]"
   };

   /**
    * This array parallels opNames. The implicit variants share the label of plain "before" or
    * "after".
    */
   private static final String[] opLabels = {
      "into",
      "before",
      "before",
      "before",
      "after",
      "after",
      "after"
   };

   private static HashMap ops = new HashMap();

   static {
      // Builds a lookup keyed by the exact operation name, with the array index as the code.
      for(int i = 0; i < opNames.length; ++i) {
         String key = opNames[i];
         Operation op = new Operation(
            key, i, Msg.msg("I." + opLabels[i]));
         ops.put(key, op);
      }
   }
   
   /**
      1) Describe the location where to insert and determine:<br>
        - this.textNode<br>
        - this.textOffset (if textNode != null)<br>
        - this.beforeChild (if textNode == null)<br>
        - element to edit.

      <p>2) if(parameter specifies fieldName) determine field choices.
   */
   public boolean prepareCommand(
      Gadget gadget, String parameter,
      int x, int y)
   {
      // Reset.

      textNode = null;
      // Clearing the state first means a failed prepare cannot leave an earlier location or choice
      // in place.
      textOffset = -1;
      beforeChild = null;

      choice = null;
      // The list is emptied before canInsert fills it again with insertable fields.
      list.clear();

      // 1)
      
      Operation op = null;
      if(parameter != null) {
         op = getOperation(parameter);
      }
      
      // A missing or unknown operation makes the command unusable.
      if(op == null) {
         return false;
      }
      // else parameter specifies a valid operation.
      
      DocumentView view = (DocumentView) gadget;
      MarkManager marks = view.getMarkManager();

      // Insertion is refused when there is no mark manager or while a mark is set.
      if((marks == null) || (marks.getMark() != null)) {
         return false;
      }
      
      NodeMark current = marks.getSelected2();

      // With a second selection present, INTO is refused.
      if((current != null) && (op.code == INTO)) {
         // No way to determine where to insert.
         return false;
      }
      
      Element element = null;
      NodeMark selected = marks.getSelected();
      TextLocation dot = marks.getDot();
         
      switch(op.code) {
         case INTO:
            // Without a selected node, INTO inserts inside the dot's text node at the dot's
            // offset, editing that node's parent element.
            if(selected == null) {
               if(dot == null) {
                  return false;
               }

               // Ok.

               textNode = dot.getTextNode();
               textOffset = dot.getOffset();
               element = textNode.getParentElement();
            } else {
               // Must be empty Element or Text child of selected node.

               Node node = selected.getNode();
               
               // A selected element with no children is filled directly, and textNode and
               // beforeChild stay null.
               if((node.getNodeType() == Node.ELEMENT) &&
                  ((Element) node).hasNoChildren()) {
                  // Ok.

                  element = (Element) node;
               } else {
                  if(dot == null) {
                     return false;
                  }

                  TextNode textNode = dot.getTextNode();
                  this.textNode = textNode;
                  // Otherwise the dot must lie in the selected node itself or in a direct child of
                  // it.
                  if(!((textNode == node) ||
                       (textNode.getParent() == node))) {
                     return false;
                  }

                  // Ok.

                  textOffset = dot.getOffset();
                  element = textNode.getParentElement();
               }
            }
            break;
         case BEFORE:
         case AFTER:
            if(selected == null) {
               return false;
            }
            
            // CommandUtil.whichNode chooses between the selected node and the second selection,
            // according to the before flag.
            Node which = CommandUtil.whichNode(
               (op.code == BEFORE), selected, current);

            element = which.getParentElement();
            // A node without a parent element cannot receive a sibling.
            if(element == null) {
               return false;
            }

            if(op.code == BEFORE) {
               beforeChild = which;
            } else {
               // "After" is expressed as inserting before the next sibling, which is null when the
               // node is the last child.
               beforeChild = which.getNextSibling();
            }
            break;
         case BEFORE_IMPLICIT_NODE:
         case AFTER_IMPLICIT_NODE:
            if(selected == null) {
               if(dot == null) {
                  return false;
               }
               // Without a selection, the implicit node is the dot's text node.
               which = dot.getTextNode();
            } else {
               which = CommandUtil.whichNode(
                  (op.code == BEFORE_IMPLICIT_NODE), selected, current);
            }

            element = which.getParentElement();
            if(element == null) {
               return false;
            }

            // Ok.

            if(op.code == BEFORE_IMPLICIT_NODE) {
               beforeChild = which;
            } else {
               beforeChild = which.getNextSibling();
            }
            break;
         case BEFORE_IMPLICIT_ELEMENT:
         case AFTER_IMPLICIT_ELEMENT:
            if(selected == null) {
               if(dot == null) {
                  return false;
               }
               
               // Without a selection, the implicit element is the element containing the dot. The
               // new node goes beside it inside its own parent, so with the dot in a para inside a
               // section, the node lands before or after that para within the section.
               which = dot.getTextNode().getParentElement();
               if(which == null) {
                  return false;
               }
            } else {
               which = CommandUtil.whichNode(
                  (op.code == BEFORE_IMPLICIT_ELEMENT), selected, current);
            }

            element = which.getParentElement();
            if(element == null) {
               return false;
            }

            // Ok.

            if(op.code == BEFORE_IMPLICIT_ELEMENT) {
               beforeChild = which;
            } else {
               beforeChild = which.getNextSibling();
            }
            break;
      }    

      // 2)

      ElementEditor editor = view.getElementEditor();

      // The editor must be editing the parent before the canInsert queries below.
      editor.editElement(element);

      // Parameter specifies a valid operation.
      
      String operand = getOperand(parameter);
      // An operand that does not name a field choice is ignored, and only the plain insertion
      // check applies.
      if((operand != null) && !CommandUtil.specifiesFieldChoice(operand)) {
         operand = null;
      }

      if(operand == null) {
         // No field to insert. However the insertion operation described
         // by parameter must be possible.

         if(textNode != null) {
            // With no field to insert, only the possibility of inserting at the saved location is
            // checked.
            return editor.canInsert(textNode, textOffset);
         } else {
            return editor.canInsert(beforeChild);
         }
      }

      // parameter specifies fieldName...
      
      int canInsert;
      
      if(textNode != null) {
         canInsert = editor.canInsert(textNode, textOffset, list);
      } else {
         canInsert = editor.canInsert(beforeChild, list);
      }
      
      // A result of 0 means nothing can be inserted. A result of 2 makes parseFieldChoice force
      // the dialog.
      if(canInsert == 0) {
         return false;
      }
         
      boolean forceDialog = (canInsert == 2);

      choice = CommandUtil.parseFieldChoice(
         operand, list, forceDialog, true, element);

      // A null choice means the operand could not be resolved against the insertable fields in
      // list.
      if(choice == null) {
         return false;
      }

      return true;
   }

   private static final Operation getOperation(String parameter)
   {
      // The split is made at the first space, because operation names hold no space. For example,
      // "after[implicitElement] para" gives the operation "after[implicitElement]" and the operand
      // "para".
      int space = parameter.indexOf(' ');
      String opName;
      
      if(space < 0) {
         opName = parameter;
      } else {
         opName = parameter.substring(0, space).trim();
      }

      return (Operation) ops.get(opName); // null if not found.
   }

   /**
    * Examples: "after para" gives "para", and both "after" and "after   " give null.
    */
   private static final String getOperand(String parameter)
   {
      int space = parameter.indexOf(' ');
      if(space < 0) {
         return null;
      }

      String operand = parameter.substring(space+1).trim();
      if(operand.length() == 0) {
         operand = null;
      }

      return operand;
   }

   // Where to insert the new node.
   private TextNode textNode = null;
   /**
    * The offset is -1 whenever textNode is null.
    */
   private int textOffset = -1;
   private Node beforeChild = null;
   
   // Insertion choice corresponding to the parameter command.
   private FieldChoice choice = null;
   // All fields which user can choose to insert.
   private ArrayList list = new ArrayList();

   /**
      @return null if prepareCommand() did not determine the field to
      insert.
   */
   public FieldChoice getPreparedFieldChoice()
   {
      return choice;
   }
   
   /**
    * Recomputes the insertable fields from the location saved by prepareCommand and turns them
    * into choices under the edited element. The parameter is assumed to name a valid operation, as
    * prepareCommand has checked.
    */
   public FieldChoices getFieldChoices(
      DocumentView view, String parameter,
      boolean getPossibleFromFieldCatalog,
      boolean getAllInESD)
   {
      ElementEditor editor = view.getElementEditor();

      int canInsert;
      
      if(textNode != null) {
         canInsert = editor.canInsert(textNode, textOffset, list);
      } else {
         canInsert = editor.canInsert(beforeChild, list);
      }

      Field[] arrayOfFields = (Field[]) list.toArray(NO_FIELDS);

      Element parent = editor.getEditedElement();
      FieldChoice[] choices = FieldChoice.list(
         arrayOfFields,
         (canInsert == 2),
         getPossibleFromFieldCatalog,
         getAllInESD, parent);
      Operation op = getOperation(parameter);
      
      return new FieldChoices(op.description, choices, parent);
   }

   /**
    * The saved location chooses between the text-offset form and the before-child form of insert.
    * The choice chooses among a named field, a new Text, or a template.
    */
   protected void doExecuteCommand(
      DocumentView view, String parameter,
      FieldChoice choice)
   {
      ElementEditor editor = view.getElementEditor();
      Operation op = getOperation(parameter);

      MarkManager marks = view.getMarkManager();
      // Batch marking brackets every mark change made up to endBatchMarking.
      marks.beginBatchMarking();

      Node node;
      
      if(textNode != null) {
         if(choice.name != null) {
            node = editor.insert(textNode, textOffset,
                                 choice.field, choice.name);
         } else if(choice.text) {
            Text text = new Text();
            editor.insert(textNode, textOffset, text);
            node = text;
         } else {
            node = editor.insert(textNode, textOffset,
                                 choice.field, choice.template);
         }
      } else if(choice.name != null) {
         node = editor.insert(beforeChild, choice.field, choice.name);
      } else if(choice.text) {
         Text text = new Text();
         editor.insert(beforeChild, text);
         node = text;
      } else {
         node = editor.insert(beforeChild, choice.field, choice.template);
      }

      // Update history and describe undo.

      view.describeUndo(op.description);
      // The recorded parameter is rebuilt from the operation and the chosen field, so a replay
      // carries an explicit choice.
      view.addToCommandHistory(this, makeParameter(op, choice), op.description);

      // The mark and the second selection are cleared, then the new node becomes the selection and
      // the dot moves into it.
      marks.remove("MARK");
      marks.remove("SELECTED2");
      marks.set("SELECTED", node);
      view.moveDotInto(node);

      marks.endBatchMarking();
   }

   /**
    * Builds the operation name, a single space, and then the formatted field choice.
    */
   private static final String makeParameter(Operation op, FieldChoice choice)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(op.name);
      buffer.append(' ');
      buffer.append(CommandUtil.formatFieldChoice(choice));

      return buffer.toString();
   }
   
   /**
    * Looks the operation up again from the raw parameter before formatting.
    */
   protected String makeParameter(String parameter, FieldChoice choice)
   {
      Operation op = getOperation(parameter);

      return makeParameter(op, choice);
   }

   public void resetCommand()
   {
      // Clears the same state that the start of prepareCommand clears.
      textNode = null;
      textOffset = -1;
      beforeChild = null;

      choice = null;
      list.clear();
   }
}
