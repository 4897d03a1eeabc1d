package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.TextModel;

/**
 * Représente une position dans le document XML. C'est un objet léger contenant:
 * <ul>
 *  <li>une référence au texte en cours: {@link #getText}
 *  <li>un offset relatif au début du texte: {@link #getOffset}
 *  <li>un indicateur "cursor": {@link #setCursor}
 *  <li>une référence au gestionnaire {@link TextLocations}: 
 *      {@link #getManager}
 * </ul>
 *
 * <p> La position est initialement non définie cad la méthode {@link #getText}
 * retourne null et la méthode {@link #getOffset} retourne 0. On peut utiliser
 * la méthode {@link #moveTo} ou bien les méthodes de déplacement
 * pour affecter la position. 
 *
 * <p> Une position non définie ne peut pas se déplacer (les méthodes de
 * déplacement retournent false), sauf par {@link #moveTo} et par
 * {@link #moveToDocumentBegin}/{@link #moveToDocumentEnd}.
 *
 * <p> Chaque position est caractérisée par l'objet <code>id</code> utilisé par 
 * {@link TextLocations#add} pour la créer:
 * 
 * <pre>
 * TextLocation loc = textLocations.add(id);
 * </pre> 
 * 
 * {@link #getManager} retourne le gestionnaire et {@link #getId} l'objet
 * <code>id</code> sous lequel la position est enregistrée.
 *
 * <p> Quand le document change, {@link TextLocations} déplace la position ou
 * bien la supprime si elle n'est pas un curseur.
 */
public class TextLocation
{
  // Gestionnaire de position
  private TextLocations manager;
  // Reconnaissance de la position
  private Object id;

  // Défini la position
  private TextModel text = null;
  /**
   * Stays between 0 and the text length because moveTo clamps it. It is 0 whenever text is null.
   */
  private int offset = 0;
  
  // Cursor indication
  private boolean cursor = false;

  public TextLocations getManager() {
    return manager;
  }

  public Object getId() {
    return id;
  }
  
  /**
   * 返回当前关联的Document对象
   */
  public DocumentModel getDocument() {
    // After unsetManager this returns null, so moveToDocumentBegin and moveToDocumentEnd then
    // return false.
    return (manager == null) ? null : manager.getDocument();
  }

  /**
   * Déplace la position au début du document.
   * @return false if (getDocument() == null).
   */
  public boolean moveToDocumentBegin()
  {
    DocumentModel doc = getDocument();
    if (doc == null) {
      return false;
    }

    // premier texte
    TextModel newText = (TextModel) Traversal.traverse(doc.getRootElement(),
                                                       Traversal.textFinder);
    // Null when the document holds no text node at all.
    if (newText == null) {
      // On ne sait jamais!
      return false;
    }

    return moveTo(newText, 0);
  }

  /**
   * Déplace la position à la fin du document.
   * @return false if (getDocument() == null).
   */
  public boolean moveToDocumentEnd()
  {
    DocumentModel doc = getDocument();
    if (doc == null) {
      return false;
    }

    // dernier texte
    TextModel newText = (TextModel) Traversal.traverseBackward(doc.getRootElement(),
                                                               Traversal.textFinder);
    if (newText == null) {
      // On ne sait jamais!
      return false;
    }

    // The end position is the text length, which is after the last character, not on it.
    return moveTo(newText, newText.getTextLength());
  }

  /**
   * Déplace la position au début de l'élément précédent.
   * @return false if (getText() == null).
   */
  public boolean moveToPreviousElement()
  {
    if (text == null) {
      return false;
    }
    
    // text précédant l'élément courant
    TextModel newText = (TextModel)
      Traversal.traverseBefore(text.getParentElement(), Traversal.textFinder);

    // First finds a text before the current parent element, then moves to the first text of that
    // text's own parent.
    if (newText == null) {
      // pas de text avant, impossible
      return false;
    }

    // trouver le premier text dans l'element parent de ce text
    newText = (TextModel) 
      Traversal.traverse(newText.getParentElement(), Traversal.textFinder);
    if (newText == null) {
      // hum, hum! inconcevable
      return false;
    }

    return moveTo(newText, 0);
  }

  /**
   * Déplace la position au début de l'élément suivant.
   * @return false if (getText() == null).
   */
  public boolean moveToNextElement()
  {
    if (text == null) {
      return false;
    }

    TextModel newText = (TextModel)
      Traversal.traverseAfter(text.getParentElement(), Traversal.textFinder);

    if (newText == null) {
      // no text after, impossible
      return false;
    }
    
    return moveTo(newText, 0);
  }

  /**
   * Déplace la position au début de l'élément courant.
   * @return false if (getText() == null).
   */
  public boolean moveToElementBegin()
  {
    if (text == null) {
      return false;
    }

    TextModel newText = (TextModel)
      Traversal.traverse(text.getParentElement(), Traversal.textFinder);
    if (newText == null) {
      // hum, hum! inconcevable
      return false;
    }

    return moveTo(newText, 0);
  }
  
  /**
   * Déplace la position à la fin de l'élément courant.
   * @return false if (getText() == null).
   */
  public boolean moveToElementEnd()
  {
    if (text == null) {
      return false;
    }

    TextModel newText = (TextModel)
      Traversal.traverseBackward(text.getParentElement(), Traversal.textFinder);
    if (newText == null) {
      // hum, hum! inconcevable
      return false;
    }

    return moveTo(newText, newText.getTextLength());
  }


  /**
   * Déplace la position au Text précédent et à la position 0.
   * @return false if (getText() == null).
   */
  public boolean moveToPreviousText()
  {
    return moveToPreviousText(false);
  }
  
  /**
   * When end is true the location lands after the last character of the previous text; otherwise
   * it lands at offset 0.
   */
  private boolean moveToPreviousText(boolean end)
  {
    if (text == null) {
      return false;
    }

    TextModel newText = (TextModel) 
      Traversal.traverseBefore(text, Traversal.textFinder);
    
    if (newText == null) {
      // pas de text précédent
      return false;
    }

    return moveTo(newText, (end ? newText.getTextLength () : 0));
  }

  /**
   * Déplace la position au Text suivant et à la position 0.
   * @return false if (getText() == null).
   */
  public boolean moveToNextText()
  {
    if (text == null) {
      return false;
    }


    TextModel newText = (TextModel)
      Traversal.traverseAfter(text, Traversal.textFinder);

    if (newText == null) {
      // pas de text suivant
      return false;
    }

    return moveTo(newText, 0);
  }

  /**
   * Déplace à la position 0 de Text.
   * @return false if (getText() == null).
   */
  public boolean moveToTextBegin()
  {
    if (text == null) {
      return false;
    }
    
    // Already at offset 0, so this reports no move, just as moveTo would.
    if (offset == 0) {
      return false;
    }

    return moveTo(text, 0);
  }

  /**
   * Déplace à la position "fin du texte".
   *
   * @return false si getText()==null
   */
  public boolean moveToTextEnd()
  {
    if (text == null) {
      return false;
    }
    
    int end = text.getTextLength();
    if (offset == end) {
      return false;
    }

    return moveTo(text, end);
  }
  
  /**
   * Déplace la position au caractère précédent.
   * Quand c'est nécessaire les limites de Text sont traversées.
   *
   * @return false si getText() == null
   */
  public boolean moveToPreviousChar()
  {
    if (text == null) {
      return false;
    }

    // Crossing to the previous text lands after its last character, at the same visual spot. From
    // texts "ab" and "cd", at "cd":0 this moves to "ab":2, not "ab":1.
    if (offset == 0) {
      // moveToPreviousText(true) = fin du text précédent
      return moveToPreviousText(true);
    } else {
      return moveTo(text, offset - 1);
    }
  }

  /**
   * Déplace la position au caractère suivant.
   * Quand c'est nécessaire les limites de Text sont traversées.
   *
   * @return false si getText() == null
   */
  public boolean moveToNextChar()
  {
    if (text == null) {
      return false;
    }

    // At the end of the text, this moves to offset 0 of the next text.
    if (offset == text.getTextLength()) {
      // moveToNextText() = premier caractère in next text
      return moveToNextText();
    } else {
      return moveTo(text, offset + 1);
    }
  }

  /**
   * Déplace la position au début du mot précédent.
   *<p>
   * Les caractères de séparation sont Espace("#x20"),
   * Tabulation("#x9"), Retour chariot("#xD") et Changement de Ligne("#xA").
   * Quand c'est nécessaire les limites de Text sont traversées.
   *
   * @return false si (getText() == null) ou si un mot n'est pas trouvé
   */
  public boolean moveToPreviousWord()
  {
    if (text == null) {
      return false;
    }

    TextModel tmpText = text;
    int tmpOffset = offset;

    char[] chars = tmpText.getTextChars();
    int len = tmpText.getTextLength();

    // tmpOffset becomes the index of the whitespace before the current word, or -1. Past the end
    // it starts on the last character, which is -1 for an empty text.
    if (tmpOffset >= len) {
      // après la fin du text
      tmpOffset = len - 1;
    } else {
      // au milieu de mot, sauter au début du mot
      while (tmpOffset >= 0) {
        if (isXMLSpace(chars[tmpOffset])) {
          break;
        }
        tmpOffset--;
      }
    }

    // Negative means there is nothing left to read here, so step into earlier texts. Empty texts
    // give -1 again and are skipped.
    while (tmpOffset < 0) {
      // jusqu'à la fin du Text précédent
      tmpText = (TextModel) Traversal.traverseBefore(tmpText, Traversal.textFinder);
      if (tmpText == null) {
        return false;
      }

      tmpOffset = tmpText.getTextLength() - 1;
      chars = tmpText.getTextChars();
    }

    /* Remonte dans le Text jusqu'au début du mot.
     * Ignorer les espaces.
     */

    // les espaces ...
    while (true) {
      if (! isXMLSpace(chars[tmpOffset])) {
        // dans le mot, sauter au début du mot
        while (tmpOffset >= 0) {
          if (isXMLSpace(chars[tmpOffset])) {
            break;
          }
          tmpOffset--;
        }
        break;
      }

      tmpOffset--;
      if (tmpOffset < 0) {
        while (tmpOffset < 0) {
          // jusqu'à la fin du Text précédent
          tmpText = (TextModel) Traversal.traverseBefore(tmpText, Traversal.textFinder);
          if (tmpText == null) {
            return false;
          }

          tmpOffset = tmpText.getTextLength() - 1;
          chars = tmpText.getTextChars();
        }
      }
    }

    // tmpOffset is one before the first character of the word.
    return moveTo(tmpText, tmpOffset + 1);
  }

  /**
   * Déplace la position au début du mot suivant.
   * Quand c'est nécessaire les limites de Text sont traversées.
   * @return false si (getText() == null) ou si un mot n'est pas trouvé
   */
  public boolean moveToNextWord()
  {
    if (text == null) {
      return false;
    }

    TextModel tmpText = text;
    int tmpOffset = offset;

    char[] chars = tmpText.getTextChars();
    int len = tmpText.getTextLength();

    // sauter à la fin du mot courant
    while (tmpOffset < len) {
      if (isXMLSpace(chars[tmpOffset])) {
        break;
      }
      tmpOffset++;
    }
    
    while (true) {
      if (tmpOffset >= len) {
        while (tmpOffset >= len) {
          // dans le Text suivant
          tmpText = (TextModel) Traversal.traverseAfter(tmpText, Traversal.textFinder);
          if (tmpText == null){
            return false;
          }

          len = tmpText.getTextLength();
          tmpOffset = 0;
          chars = tmpText.getTextChars();
        }
      } else if (! isXMLSpace(chars[tmpOffset])) {
        break;
      } else {
        // les espaces précédant le mot suivant
        tmpOffset++;
      }
    }

    return moveTo(tmpText, tmpOffset);
  }

  /**
   * Déplace la position au début du mot courant.
   *
   * @return false si (getText() == null) ou si un mot n'est pas trouvé
   */
  public boolean moveToWordBegin()
  {
    if (text == null) {
      return false;
    }

    char[] chars = text.getTextChars();
    int len = text.getTextLength();

    int tmpOffset = offset;

    // Looks only inside the current text. Returns false when only whitespace lies before the
    // offset. Example: "foo bar" at offset 3 (the space) moves to 0.
    if (tmpOffset >= len) {
      // after end of text
      tmpOffset = len - 1;
    }

    /* trouver le début du mot */

    // les espaces ...
    while (tmpOffset >= 0) {
      if (! isXMLSpace(chars[tmpOffset])) {
        // dans le mot, trouver le début du mot
        break;
      }
      tmpOffset--;
    }

    if (tmpOffset < 0) {
      return false;
    }

    int startWord = -1;

    // sauter au début du mot
    while (tmpOffset >= 0) {
      if (isXMLSpace(chars[tmpOffset])) {
        break;
      }
      startWord = tmpOffset;
      tmpOffset--;
    }

    if (startWord < 0) {
      // pas trouvé un caractère non blanc
      return false;
    }
    
    return moveTo(text, startWord);
  }

  /**
   * Déplacer à la fin de mot
   *
   * @return false si (getText()==null) ou si un mot n'est pas trouvé
   */
  public boolean moveToWordEnd()
  {
    if (text == null) {
      return false;
    }

    char[] chars = text.getTextChars();
    int len = text.getTextLength();

    int tmpOffset = offset;

    // Lands after the word's last character. Example: "foo bar" at offset 5 gives endWord 6 and a
    // move to 7; at offset 3 it gives 3.
    if (tmpOffset >= len) {
      // dernier caractère
      tmpOffset = len - 1;
    }

    /* trouver la fin du mot */

    // les espaces ...
    while (tmpOffset >= 0) {
      if (! isXMLSpace(chars[tmpOffset])) {
        // dans le mot
        break;
      }
      tmpOffset--;
    }

    if (tmpOffset < 0) {
      return false;
    }

    int endWord = -1;

    // avancer jusqu'à la fin du mot
    while (tmpOffset < len) {
      if (isXMLSpace(chars[tmpOffset])) {
        break;
      }
      endWord = tmpOffset;
      tmpOffset++;
    }

    if (endWord < 0) {
      // no non-blanks char found!
      return false;
    }
   
    return moveTo(text, endWord + 1);
  }

  /**
   * Tester si un caractère est un espace, une tabulation, un retour chariot
   * ou un changement de ligne.
   */
  private static final boolean isXMLSpace(char ch)
  {
    switch (ch) {
    case ' ': case '\t': case '\n': case '\r':
      return true;
      
    default:
      return false;
    }
  }  
  
  /**
   * Déplace la position à la position offset du texte.
   *
   * @param text a Text.
   * @param offset offset, ramené entre 0 et (text == null ? 0 :
   * text.getTextLength).
   * @return false if (text == getText()) && (offset == getOffset()).
   */
  public boolean moveTo(TextModel text, int offset)
  {
    // A null text allows only offset 0, so moveTo(null, 0) clears the location.
    int len = (text == null) ? 0 : text.getTextLength();
    if (offset < 0) {
      offset = 0;
    } else if (offset > len) {
      offset = len;
    }

    // No change means no LOCATION_MOVED event.
    if ((text == this.text) && (offset == this.offset)) {
      return false;
    }

    TextModel prevText = this.text;
    int prevOffset = this.offset;

    this.text = text;
    this.offset = offset;

    // A location already removed from its manager moves without notifying anyone.
    if (manager != null) {
      manager.notifyTextLocationListeners(this, TextLocationEvent.LOCATION_MOVED,
                                          prevText, prevOffset);
    }

    return true;
  }

  /**
   * Retourne le Text courant ou null si la position n'est pas définie.
   */
  public TextModel getText()
  {
    return text;
  }

  /**
   * Retourne l'offset courant ou 0 si la position n'est pas définie.
   */
  public int getOffset()
  {
    return offset;
  }

  /**
   * Définir la position comme "cursor". Un cursor n'est pas automatiquement
   * supprimé quand son contenu change; il est déplacé à la place.
   */
  public void setCursor(boolean cursorPosition)
  {
    // Turning the flag off leaves the position as it is. Turning it on with no text tries the
    // document start, which does nothing when there is no document.
    if (cursorPosition == cursor) {
      return;
    }
    cursor = cursorPosition;
    
    // un curseur sans position est placé au début du document
    if (cursor && (text == null)) {
      moveToDocumentBegin();
    }
  }

  /**
   * donne un statut indiquant si une position est une position "cursor".
   */
  public boolean isCursor()
  {
    return cursor;
  }

  /**
   * constructeur package-private appelé par TextLocations.add.
   *
   * @param manager le gestionnaire de position.
   * @param id l'objet utilisé pour l'enregistrement.
   */
  TextLocation(TextLocations manager, Object id)
  {
    this.manager = manager;
    this.id = id;
  }

  /**
   * Mettre le gestionnaire à null (quand la position est enlevée)
   */
  void unsetManager()
  {
    manager = null;
  }
}
