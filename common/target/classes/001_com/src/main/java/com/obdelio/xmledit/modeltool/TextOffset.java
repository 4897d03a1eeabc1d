package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.TextModel;

/**
 * Associe une position caret à un noeud texte.
 *
 */
public class TextOffset
{
  /**
   * Noeud texte source.
   */
  public TextModel text;
  
  /**
   * position caret.
   */
  public int offset;

  /**
   * Construit une instance non initialisée d'un offset d'un élément.
   * @see #text
   * @see #offset
   */
  public TextOffset()
  {
  }
  
  /**
   * Construit un offset d'un élément de texte.
   * @param text Noeud texte source.
   * @param offset position caret 
   */
  public TextOffset(TextModel text, int offset)
  {
    // No range check is made on the offset.
    this.text = text;
    this.offset = offset;
  }

  /**
   * Retourner une chaine de la forme "text:offset".
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    // Throws NullPointerException when text is null, as after the no-argument constructor.
    buffer.append(text.toString());
    buffer.append(':');
    buffer.append(offset);

    return buffer.toString();
  }
}
