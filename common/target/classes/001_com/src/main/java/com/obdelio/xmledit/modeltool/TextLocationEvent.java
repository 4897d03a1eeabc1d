package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.TextModel;

/**
 * A <code>TextLocationEvent</code> is notified every time a location is added,
 * moved or removed from a {@link TextLocations} manager.
 *
 * <p> The same TextLocationEvent instance is reused to notify listeners;
 * therefore this instance can be used by these listeners only when the notification
 * occurs (usually for copying the information they are interested in). Do not
 * save this instance.
 *
 */
public class TextLocationEvent
{
  /**
   * Type d'événement: une position a été créée.
   */
  public static final int LOCATION_ADDED = 0;

  /**
   * Type d'événement: une position a été déplacée.
   */
  public static final int LOCATION_MOVED = 1;
  
  /**
   * Type d'événement: Une position a été supprimée.
   */
  public static final int LOCATION_REMOVED = 2;
  
  // ---------- Instance fields -----------------------------------

  /**
   * Position de la source.
   */
  private TextLocation source;
  
  // type de l'événement
  private int id;
  
  /**
   * Previous <code>text</code> position
   */
  private TextModel previousText;
  
  /**
   * Previous <code>offset</code> position
   */
  private int previousOffset;

  /**
   * Construit un événement non initialisé.
   */
  public TextLocationEvent()
  {
  }
  
  /**
   * Construct an <code>TextLocationEvent</code> object with the specified
   * source object and type.
   * @param source position source.
   * @param id type de l'événement.
   */
  public TextLocationEvent(TextLocation source, int id,
                           TextModel previousText, int previousOffset)
  {
    // Same as the no-argument constructor followed by initialize.
    initialize(source, id, previousText, previousOffset);
  }
  
  // ---------- Instance methods -----------------------------------
  
  /**
   * Affecte les propriétés d'un événement TextLocationEvent.
   */
  public void initialize(TextLocation source, int id,
                         TextModel previousText, int previousOffset)
  {
    // All four fields are overwritten. The manager reuses one instance, so a listener sees only
    // the values of the notification in progress.
    this.source = source;
    this.id = id;
    this.previousText = previousText;
    this.previousOffset = previousOffset;
  }
  
  /**
   * Retourne la position source.
   */
  public TextLocation getSource()
  {
    return source;
  }

  /**
   * Returns the ID of the event.
   * @see #LOCATION_ADDED
   * @see #LOCATION_MOVED
   * @see #LOCATION_REMOVED
   */
  public int getId()
  {
    return id;
  }

  /**
   * Retourne le précédent Text de la position.
   */
  public TextModel getPreviousText() {
    // Null with offset 0 for LOCATION_ADDED.
    return previousText;
  }
  
  /**
   * Retourne le précédent offset de la position.
   */
  public int getPreviousOffset() {
    return previousOffset;
  }

  /**
   * Retourne le courant text  convenience method for:<pre>
   * TextLocation source = getSource();
   * TextModel newText = source.getText();
   *  </pre> 
   * @see #getSource
   */
  public TextModel getText()
  {
    // Reads the source's state at delivery time, not a snapshot. For LOCATION_REMOVED this is
    // null, because remove clears the location first. For a batched LOCATION_MOVED it is the
    // position at flush time, while getPreviousText is the position before the first move of the
    // batch.
    return source.getText();
  }

  /**
   * Retourne le courant offset. convenience method for:<pre>
   * TextLocation source = getSource();
   * int newOffset = source.getOffset();
   *  </pre> 
   * @see #getSource
   */
  public int getOffset()
  {
    return source.getOffset();
  }
}
