package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;

/**
 * A processing instruction.
 *
 * <p>When a processing instruction whose target starts with
 * <code>{@link StandardProperty#XXE_PI_TARGET_PREFIX xxe-}</code> is added
 * to a document or has its target changed, the document listeners are
 * notified.
 *
 * <p>This class provides parsing support for processing instructions whose
 * content looks like pseudo-attributes.
 */
public final class ProcessingInstruction extends TextNode
{
   /**
    * Target.
    */
   private String target;

   /**
    * Transient, so a deserialized instance is editable again unless the flag is set anew; copy()
    * carries the flag over.
    */
   private transient boolean readOnly;

   /**
    * Creates a processing instruction.
    *
    * @param target the target of this PI.
    */
   public ProcessingInstruction(String target)
   {
      this(target, "");
   }

   /**
    * Creates a processing instruction.
    *
    * @param target the target of this PI.
    * @param text initial value.
    */
   public ProcessingInstruction(String target, String text)
   {
      super(text);
      this.target = target;
   }

   /**
    * Creates a processing instruction, optimized variant (internal).
    *
    * @param target the target of this PI.
    * @param chars array holding the content.
    * @param offset index of the first character to store.
    * @param length number of characters to store.
    */
   public ProcessingInstruction(String target, char[] chars,
                                int offset, int length)
   {
      super(chars, offset, length);
      this.target = target;
   }

   /*****************************************************************************
    * Read-only booleans.
    *****************************************************************************/

   /**
    * Sets the <code>readOnly</code> toggle of this processing instruction. By
    * default, <code>readOnly</code> is <code>false</code>.
    *
    * @param readOnly whether this processing instruction is marked readOnly.
    */
   public void setReadOnly(boolean readOnly)
   {
      this.readOnly = readOnly;
   }

   /**
    * Specifies whether this processing instruction is marked
    * <code>readOnly</code>.
    *
    * @return <code>true</code> if this processing instruction is marked
    *         <code>readOnly</code>; <code>false</code> otherwise.
    */
   public boolean isReadOnly()
   {
      return readOnly;
   }

   /**
    * {@inheritDoc}
    * This implementation overrides the <code>Node</code> class's
    * <code>isEditable</code> method in order to handle this processing
    * instruction's <code>readOnly</code> toggle.
    */
   public boolean isEditable()
   {
      if (readOnly) {
         return false;
      } else {
         return super.isEditable();
      }
   }

   public Node copy()
   {
      // The copy keeps the target and the read-only flag but is a new node attached to no
      // document.
      ProcessingInstruction pi =
         new ProcessingInstruction(this.target, chars, 0, chars.length);
      pi.readOnly = readOnly;
      return pi;
   }

   public int getNodeType()
   {
      return 2;
   }

   /**
    * Changes the target of this PI.
    *
    * @param target the new target. Nothing is done if it equals the
    * current one.
    */
   public void setTarget(String target)
   {
      // A null target throws NullPointerException here. An equal target returns early and sends no
      // notification at all.
      if (target.equals(this.target)) {
         return;
      }

      String old = this.target;
      // The field changes before listeners hear of it, so they see the new target alongside the
      // old one passed in.
      this.target = target;

      Document doc = getDocument();
      if (doc != null) {
         doc.processingInstructionNotification(this, 30, old);

         // Only the new target is checked, so renaming away from an "xxe-" target sends no XXE
         // event.
         notifyIfXXETarget(doc);
      }
   }

   /**
    * Retrieves the target of this PI.
    *
    * @return the target.
    */
   public String getTarget()
   {
      return target;
   }

   void setDocument(Document doc, int offset)
   {
      super.setDocument(doc, offset);

      // Attaching to a document announces an "xxe-" target; detaching (null) announces nothing.
      if (doc != null) {
         notifyIfXXETarget(doc);
      }
   }

   private void notifyIfXXETarget(Document doc)
   {
      if (!target.startsWith(StandardProperty.XXE_PI_TARGET_PREFIX)) {
         return;
      }

      // One event object serves every instance and is re-initialized before each notification. A
      // listener that keeps it sees it overwritten by the next one.
      if (xxeTargetEvent == null) {
         xxeTargetEvent = new XXETargetEvent();
      }

      xxeTargetEvent.initialize(this);

      doc.notifyDocumentListeners(xxeTargetEvent);
   }

   private static XXETargetEvent xxeTargetEvent = null;

   /*******************************************************************************
    * Pseudo-attributes.
    *******************************************************************************/

   /**
    * Retrieves the pseudo-attributes which make up the content of this PI.
    *
    * @return an array holding the (0 or more) name-value pairs, if the content
    * of this PI contains properly formatted pseudo-attributes; <code>null</code>
    * otherwise.
    *
    * @see #parsePseudoAttributes
    */
   public String[] getPseudoAttributes()
   {
      return parsePseudoAttributes(getText());
   }

   /**
    * Extracts the pseudo-attributes which make up a given String.
    *
    * <p>This implementation assumes that no entity reference for pseudo-attribute
    * values will ever be used.
    *
    * @param text the text to parse.
    *
    * @return an array holding the (0 or more) name-value pairs, if <code>text</code>
    * contains properly formatted pseudo-attributes; <code>null</code> otherwise.
    *
    * @see #getPseudoAttributes
    */
   public static String[] parsePseudoAttributes(String text)
   {
      // Tokens must come in triples of name, "=" and quoted value. For example, href = "a.css"
      // type='text/css' gives {"href", "a.css", "type", "text/css"}. Empty or all-whitespace text
      // gives an empty array, not null, and a null text throws NullPointerException.
      String[] tokens = splitPseudoAttributes(text);

      if (tokens.length % 3 != 0) {
         return null;
      }

      String[] nvpairs = new String[2*(tokens.length/3)];
      int index = 0;

      String name, equal, value;
      char delim;

      for (int i = 0; i < tokens.length; i += 3) {
         name    = tokens[i];
         equal   = tokens[i+1];
         value   = tokens[i+2];

         if (!equal.equals("=")) {
            return null;
         }

         // A lone quote character fails here; an unterminated value such as "abc fails at the
         // closing-quote check.
         if (value.length() < 2) {
            return null;
         }

         delim = value.charAt(0);
         if (delim != '\'' && delim != '"') {
            return null;
         }

         if (value.charAt(value.length()-1) != delim) {
            return null;
         }

         value = value.substring(1, value.length()-1);

         nvpairs[index++] = name;
         nvpairs[index++] = value;
      }

      return nvpairs;
   }

   private static String[] splitPseudoAttributes(String text)
   {
      ArrayList v = new ArrayList();
      StringBuffer b = new StringBuffer();
      int len = text.length();

      // Quote character of the value being read, 0 if none.
      char whitespace = 0;

      // Outside quotes, whitespace and '=' end the current token; inside quotes they are kept. A
      // quote opens a value even mid-token, so a"b c" stays one token. The matching quote closes
      // the token at once, so "x"y splits into "x" and y.
      for (int i = 0; i < len; ++i) {
         char ch = text.charAt(i);

         switch (ch) {
         case '\r':
         case '\n':
         case '\t':
         case ' ':
            if (whitespace != 0) {
               b.append(ch);
            } else {
               if (b.length() > 0) {
                  v.add(b.toString());
                  b = new StringBuffer();
               }
            }
            break;
         case '=':
            if (whitespace != 0) {
               b.append(ch);
            } else {
               if (b.length() > 0) {
                  v.add(b.toString());
                  b = new StringBuffer();
               }

               v.add("=");
            }
            break;
         case '"':
         case '\'':
            if (whitespace == 0) {
               b.append(ch);
               whitespace = ch;
            } else if (whitespace == ch) {
               b.append(ch);
               v.add(b.toString());
               b = new StringBuffer();
               whitespace = 0;
            } else {
               b.append(ch);
            }
            break;
         default:
            b.append(ch);
            break;
         }
      }

      // An unterminated quoted value is still emitted as a token, so the parser can reject it.
      if (b.length() > 0) {
         v.add(b.toString());
      }

      String[] tokens = new String[v.size()];
      v.toArray(tokens);
      return tokens;
   }

   /**
    * Sets the content of this PI from an array holding name-value pairs.
    *
    * <p>This implementation assumes that no entity reference for pseudo-attribute
    * values will ever be used.
    *
    * @param nvpairs array holding the (0 or more) name-value pairs. Names appear
    * at even indices (0, 2, 4, ...) while their associated values appear at odd
    * indices (1, 3, 5, ...).
    *
    * @see #getPseudoAttributes
    * @see #formatPseudoAttributes
    */
   public void setPseudoAttributes(String[] nvpairs)
   {
      setText(formatPseudoAttributes(nvpairs));
   }

   /**
    * Makes up a String holding the pseudo-attributes represented by an array
    * holding name-value pairs.
    *
    * <p>This implementation assumes that no entity reference for pseudo-attribute
    * values will ever be used.
    *
    * @param nvpairs array holding the (0 or more) name-value pairs. Names appear
    * at even indices (0, 2, 4, ...) while their associated values appear at odd
    * indices (1, 3, 5, ...).
    *
    * @return a String holding the pseudo-attributes.
    *
    * @see #parsePseudoAttributes
    * @see #setPseudoAttributes
    */
   public static String formatPseudoAttributes(String[] nvpairs)
   {
      StringBuffer b = new StringBuffer();

      // nvpairs must have even length; an odd one throws ArrayIndexOutOfBoundsException on the
      // missing value. Pairs are joined by single spaces.
      for (int i = 0; i < nvpairs.length; i += 2) {
         if (i > 0) {
            b.append(' ');
         }

         b.append(nvpairs[i]);
         b.append('=');

         // A value holding a double quote is wrapped in single quotes; any other value gets double
         // quotes.
         int delim = (nvpairs[i+1].indexOf('"') < 0)? '"' : '\'';
         b.append((char)delim);
         b.append(nvpairs[i+1]);
         b.append((char)delim);
      }

      return b.toString();
   }

   public Name name()
   {
      return Name.get(target);
   }
}
