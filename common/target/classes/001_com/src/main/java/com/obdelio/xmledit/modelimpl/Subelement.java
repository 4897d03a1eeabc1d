package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;

/*
  Base class of the nodes contained in an element,
  linked to their parent element and to their siblings.
*/
public abstract class Subelement implements SubelementModel
{
   /* Protected Fields
      --------------------------------------------------------------------*/

   protected int type;
   protected Object[] listenerData; // holds DocumentListener data
   protected Element  parent;
   protected Subelement previous;
   protected Subelement next;

   /**
    * A count of zero or less leaves listenerData null until listenerAdded runs, so the
    * listener-data accessors below need a positive count or an earlier listenerAdded.
    */
   public Subelement(int type, int listeners)
   {
      this.type = type;
      if (listeners > 0) {
         listenerData = new Object[listeners];
      }
   }

   /* SubelementModel Implementation
      --------------------------------------------------------------------*/

   public int getSubelementType()
   {
      return type;
   }

   abstract public DocumentModel getDocument();

   public ElementModel getParentElement()
   {
      return parent;
   }

   public SubelementModel getPreviousSubelement()
   {
      return previous;
   }

   public SubelementModel getNextSubelement()
   {
      return next;
   }

   public void setDocumentListenerData(int listenerIndex, Object data)
   {
      listenerData[listenerIndex] = data;
   }

   public Object getDocumentListenerData(int listenerIndex)
   {
      return listenerData[listenerIndex];
   }

   /**
    * Compares stored data by identity, not equals, and returns -1 when no slot holds that exact
    * object.
    */
   public int documentListenerIndex(Object listener)
   {
      for (int i = 0; i < listenerData.length; ++i) {
         if (listenerData[i] == listener) {
            return i;
         }
      }

      return -1;
   }

   /* Basic (Subelement-package) Methods
      --------------------------------------------------------------------*/

   void setPrevious(Subelement previous)
   {
      this.previous = previous;
   }

   Subelement getPrevious()
   {
      return previous;
   }

   void setNext(Subelement next)
   {
      this.next = next;
   }

   Subelement getNext()
   {
      return next;
   }

   /**
    * Only this node's own links are set; the parent and the sibling nodes must be relinked by the
    * caller.
    */
   void setAttached(Element parent, Subelement previous, Subelement next)
   {
      this.parent   = parent;
      this.previous = previous;
      this.next     = next;
   }

   void setDetached()
   {
      parent   = null;
      previous = null;
      next     = null;
   }

   /**
    * Detached only when all three links are null; a lone child still has its parent set.
    */
   boolean isDetached()
   {
      return (parent == null && next == null && previous == null);
   }

   /**
    * Adds one null slot at the end, so existing data keeps its index.
    */
   void listenerAdded()
   {
      if (listenerData == null) {
         listenerData = new Object[1];
      } else {
         Object[] newData = new Object[listenerData.length+1];
         System.arraycopy(
            listenerData, 0, newData, 0, listenerData.length);
         listenerData = newData;
      }
   }

   /**
    * Drops slot index and shifts later slots down; e.g. length 3, index 1: slot 0 stays and slot 2
    * moves to 1. Removing the last slot leaves the array null.
    */
   void listenerRemoved(int index)
   {
      if (listenerData.length == 1) {
         listenerData = null;
      } else {
         Object[] newData = new Object[listenerData.length-1];
         if (index > 0) {
            System.arraycopy(listenerData, 0, newData, 0, index);
         }
         int tail = index+1;
         int count = listenerData.length - tail;
         if (count > 0) {
            System.arraycopy(listenerData, tail, newData, index, count);
         }
         listenerData = newData;
      }
   }
}
