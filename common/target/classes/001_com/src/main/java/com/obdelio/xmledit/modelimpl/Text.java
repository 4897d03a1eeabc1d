package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.TextModel;

/**
 * Text node whose characters are replaced by a new array on every edit.
 */
public class Text extends Subelement implements TextModel
{
   /* Private Fields
      --------------------------------------------------------------------*/

   private char[] chars = new char[0];

   public Text(String data, int listeners)
   {
      // Type 0 marks a text subelement.
      super(0, listeners); // text subelement type
      this.chars = data.toCharArray();
   }

   /* TextModel Implementation
      --------------------------------------------------------------------*/

   public DocumentModel getDocument()
   {
      return (parent == null) ? null : parent.getDocument();
   }

   /**
    * Always reported as a replacement at offset 0 with the whole old text, even when data is
    * unchanged.
    */
   public void setText(String data)
   {
      String oldData = new String(chars);
      // NOTE: data can be empty, even if not very sensible.

      this.chars = data.toCharArray();

      // Notification happens only when the node is attached to a parent that belongs to a
      // document.
      Document doc = (Document) getDocument();
      if (doc != null) {
         // 1: text replaced
         doc.textNotification(
            this, 1, 0, oldData, data);
      }
   }

   /**
    * offset may equal the length, which appends; empty data returns before any change or
    * notification.
    */
   public void insertText(int offset, String data)
   {
      int n = chars.length;
      if (offset < 0 || offset > n) {
         throw new IllegalArgumentException("invalid offset");
      }

      int count = data.length();
      if (count == 0) {
         return;
      }

      // E.g. "abc" with "XY" at 1: copy "a", write "XY", then move "bc" to 3, giving "aXYbc".
      char[] newChars = new char[n+count];
      if (offset > 0) {
         System.arraycopy(chars, 0, newChars, 0, offset);
      }
      data.getChars(0, count, newChars, offset);
      if (offset < n) {
         System.arraycopy(chars, offset, newChars, offset+count, n-offset);
      }

      this.chars = newChars;

      Document doc = (Document) getDocument();
      if (doc != null) {
         // 0: text inserted
         doc.textNotification(
            this, 0, offset, null, data);
      }
   }

   public void appendText(String data)
   {
      insertText(chars.length, data);
   }

   /**
    * A count of zero returns before data is used, so this never inserts; insertText does that.
    */
   public void replaceText(int offset, int count, String data)
   {
      if (offset < 0) {
         throw new IllegalArgumentException("negative offset");
      }

      int n = chars.length;
      if (count < 0 || offset+count > n) {
         throw new IllegalArgumentException("invalid count");
      }

      if (count == 0) {
         return;
      }

      // Captured before the array is replaced, because the notification needs the removed text.
      String oldData = new String(chars, offset, count);

      int len = data.length();
      char[] newChars = new char[n - count + len];
      if (offset > 0) {
         System.arraycopy(chars, 0, newChars, 0, offset);
      }
      if (len > 0) {
         data.getChars(0, len, newChars, offset);
      }
      int tail = offset+count;
      if (tail < n) {
         System.arraycopy(
            chars, tail, newChars, offset+len, n - tail); 
      }

      this.chars = newChars;

      Document doc = (Document) getDocument();
      if (doc != null) {
         // Empty data is reported as a removal (2) rather than a replacement (1).
         if (len > 0) {
            // 1: text replaced
            doc.textNotification(
               this, 1, offset, oldData, data);
         } else {
            // 2: text removed
            doc.textNotification(
               this, 2, offset, oldData, null);
         }
      }
   }

   public void deleteText(int offset, int count)
   {
      replaceText(offset, count, "");
   }

   public String getText()
   {
      return new String(chars);
   }

   public char[] getTextChars()
   {
      // Returns the live array, so writing into it changes the text without any notification.
      return chars;
   }

   public char getTextChar(int index)
   {
      return chars[index];
   }

   public int getTextLength()
   {
      return chars.length;
   }
}
