package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.model.TextModel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Une collection de {@link TextLocation} liée à un {@link DocumentModel}
 * particulier.  Quand un document change les locations sont automatiquement
 * déplacées ou supprimées:
 *
 * <ul>
 *   <li> si le text d'une position est modifié, la position est décalée;
 *        si elle se trouvait dans la zone supprimée, elle est supprimée
 *        de la collection sauf si c'est un "curseur", qui est déplacé au
 *        début de la zone modifiée.
 *   <li> si le text d'une position est retiré du document, la position est
 *        supprimée de la collection sauf si c'est un "curseur", qui est
 *        déplacé à la fin du text précédent.
 *   <li> un "curseur" sans text est placé au début du premier text
 *        d'un élément inséré.
 * </ul>
 *
 * <p> By default a TextLocations object is not connected to a DocumentModel.
 *
 * <p> Quand un TextLocations objet est connecté il s'enregistre
 * (avec Document.addDocumentListener) comme un listener.
 * Pour le déconnecter appeler setDocument(null);
 * pour le connecter à un autre document appeler setDocument(newDocument).
 *
 * <p> Toutes les positions sont supprimées quand le document est déconnecté.
 *
 */
public class TextLocations implements DocumentListener
{
  private DocumentModel doc = null;
  private Hashtable locations = new Hashtable();
  /**
   * Cached snapshot of the table values. It is reset to null whenever add or remove changes
   * membership and rebuilt by getAll.
   */
  private TextLocation[] locationList = null;

  // Listeners.
  private TextLocationListener [] listeners = new TextLocationListener[0];

  // Event pour notifier les listeners.
  private TextLocationEvent textLocationEvent = new TextLocationEvent();

  // Edition en masse
  private boolean batchEditing = false;
  /**
   * Keyed by location id, so it holds at most one pending event per location.
   */
  private Hashtable eventBatch = new Hashtable();

  /**
   * Reused for every search; searchedText is set before each traversal.
   */
  private Traversal.TextMatcher textMatcher = new Traversal.TextMatcher();

  /**
   * Construit la collection non liée à aucun document.
   */
  public TextLocations()
  {
    this(null);
  }

  /**
   * Construit une collection liée à une structure document.
   * @param document est DocumentModel ou null.
   */
  public TextLocations(DocumentModel document)
  {
    setDocument(document);
  }

  /**
   * Un document est disconnected si <code>document</code> est null.
   */
  public void setDocument(DocumentModel document)
  {
    // Every location is removed, each firing LOCATION_REMOVED, before the listener is
    // unregistered.
    if (doc != null) {
      removeAll();
      doc.removeDocumentListener(this);
      doc = null;
    }

    if (document != null) {
      doc = document;
      document.addDocumentListener(this, false);
    }
  }

  public DocumentModel getDocument()
  {
    return doc;
  }

  /**
   * Retourne la position enregistrée sous <code>id</code> ou bien la crée
   * si elle n'existe pas.  Une nouvelle position est initialement non définie
   * (textless and offset 0.)
   * 
   * @param id identifiant de la position. NotNull.
   * @return la position, avec <code>location.getId() == id</code>
   */
  public TextLocation add(Object id)
  {
    // Hashtable rejects a null key. An existing id returns the same location without a new event.
    TextLocation location = (TextLocation) locations.get(id);
    if (location == null) {
      location = new TextLocation(this, id);
      locations.put(id, location);
      // LOCATION_ADDED is never queued, so it reaches listeners at once, even during batch
      // editing.
      locationList = null;

      // not batch editing
      notifyTextLocationListeners(location,
                                  TextLocationEvent.LOCATION_ADDED,
                                  null, 0);
    }

    return location;
  }
  
  /**
   * enlève une position.
   *
   * @return <code>true</code>  s'il a été enlevé
   */
  public boolean remove(TextLocation location)
  {
    // enlevé comme un location.getId
    return remove(location.getId());
  }

  /**
   * enlève une position de son identifiant.
   *
   * @return <code>true</code>  s'il a été enlevé
   */
  public boolean remove(Object id)
  {
    TextLocation removed = (TextLocation) locations.remove(id);
    if (removed == null) {
      return false;
    }
    
    // The location is detached first, so clearing it below emits no LOCATION_MOVED. The REMOVED
    // event carries the position captured just above.
    locationList = null;

    // notify listeners
    TextModel prevText = removed.getText();
    int prevOffset = removed.getOffset();
    removed.unsetManager();
    removed.moveTo(null, 0);
    
    notifyTextLocationListeners(removed,
                                TextLocationEvent.LOCATION_REMOVED,
                                prevText, prevOffset);
    return true;
  }
  
  /**
   * enlève toutes les positions.
   */
  public void removeAll()
  {
    // Iterates over a snapshot, since each remove resets locationList. The array held here stays
    // unchanged.
    TextLocation[] list = getAll();
    for (int i = 0; i < list.length; ++i) {
      remove(list[i]);
    }
  }

  /**
   * retrouve une position de son identifiant utilisateur
   * 
   * @return l'instance de <code>TextLocation</code>
   * ou rien si inconnu.
   */
  public TextLocation get(Object id)
  {
    return (TextLocation) locations.get(id);
  }
  
  /**
   * Retourne le nombre de positions
   */
  public int size()
  {
    return (locationList == null) ? locations.size() : locationList.length;
  }

  /**
   * Retourne un tableau d'instances des positions <code>TextLocation</code>.
   * La liste ne doit pas être modifiée.
   * @see #locations
   */
  public TextLocation [] getAll()
  {
    // Array order follows the Hashtable enumeration, not the order of creation.
    if (locationList == null) {
      locationList = new TextLocation[locations.size()];
      int i = 0;

      for (Enumeration iter = locations.elements(); iter.hasMoreElements();) {
        locationList[i++] = (TextLocation) iter.nextElement();
      }
    }

    return locationList;
  }
  
  /**
   * Retourne un itérateur sur les <code>TextLocation</code>.
   */
  public Enumeration locations()
  {
    return locations.elements();
  }

  /**
   * Enregistre un listener de <code>TextLocation</code>.
   */
  public void addTextLocationListener(TextLocationListener listener)
  {
    // Listeners are compared by identity, and duplicates are ignored. The array is replaced on
    // each change, never edited in place.
    if (indexOfTextLocationListener(listener) >= 0) {
      return;
    }

    // ajoute un element

    TextLocationListener[] newListeners =
      new TextLocationListener[listeners.length + 1];

    if (listeners.length > 0) {
      System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
    }
    newListeners[listeners.length] = listener;

    listeners = newListeners;
  }
  
  /**
   * Supprime un listener de <code>TextLocation</code>.
   */
  public void removeTextLocationListener(TextLocationListener listener)
  {
    int listenerIndex = indexOfTextLocationListener(listener);
    if (listenerIndex < 0) {
      return;
    }
    
    TextLocationListener[] newListeners = 
        new TextLocationListener[listeners.length - 1];
    if (listenerIndex > 0) {
      System.arraycopy(listeners, 0, newListeners, 0, listenerIndex);
    }

    int first = listenerIndex + 1;

    // Example: with 3 listeners, removing index 1 copies index 0, then tail = 3 - 2 = 1 element
    // from index 2 into index 1.
    int tail = listeners.length - first;
    if (tail > 0) {
      // there are still listeners after listener to be removed
      System.arraycopy(listeners, first, newListeners, listenerIndex, tail);
    }

    listeners = newListeners;
  }

  private int indexOfTextLocationListener(TextLocationListener listener) 
  {
    for (int i = 0; i < listeners.length; ++i) {
      if (listeners[i] == listener) {
        return i;
      }
    }
    return -1;
  }

  public void batchEditingStarted(BatchEditingEvent event, int listenerIndex)
  {
    batchEditing = true;
  }

  public void batchEditingCompleted(BatchEditingEvent event, int listenerIndex)
  {
    // Cleared before the flush, so moves triggered while flushing go straight to listeners.
    batchEditing = false;

    int eventCount = eventBatch.size();
    if (eventCount > 0) {
      TextLocationEvent[] batch = new TextLocationEvent[eventCount];
      int i = 0;
      for (Enumeration iter = eventBatch.elements(); iter.hasMoreElements();) {
        batch[i++] = (TextLocationEvent) iter.nextElement();
      }

      // REMOVED, puis MOVED, puis ADDED
      for (int j = TextLocationEvent.LOCATION_REMOVED;
           j >= TextLocationEvent.LOCATION_ADDED; --j) {
        for (i = 0; i < eventCount; ++i) {
          TextLocationEvent e = batch[i];
          if (e.getId() == j) {
            // Delivery order is REMOVED, then MOVED, then ADDED.
            notifyTextLocationListeners(e);
          }
        }
      }

      // Emptied only after every queued event is delivered.
      eventBatch.clear();
    }
  }

  /**
   * Les positions situées à partir de l'offset de la modification sont
   * décalées.  Les positions situées dans le text supprimé sont supprimées
   * excepté celles qui sont un "curseur", qui sont déplacées au début de la
   * zone modifiée.
   */
  public void textChanged(TextEvent event, int listenerIndex)
  {
    TextModel source = event.getTextSource();
    int eventOffset = event.getOffset();

    // Iterates over a snapshot, since remove may be called inside the loop.
    TextLocation[] list = getAll();
    for (int i = 0; i < list.length; ++i) {
      TextLocation location = list[i];
      if (location.getText() != source) {
        continue;
      }

      int offset = location.getOffset();
      // Locations before the change point are untouched. A location exactly at an insertion point
      // is shifted.
      if (offset < eventOffset) {
        continue;
      }

      int inserted = 0;
      int deleted = 0;

      switch (event.getId()) {
      case 0:
        // insertion: les positions à partir du point d'insertion sont décalées
        inserted = event.getNewString().length();
        // Example: location at 5, "abc" inserted at 5, so it moves to 8.
        location.moveTo(source, offset + inserted);
        continue;
        
      case 1:
        // remplacement
        inserted = event.getNewString().length();
        break;
        
      case 2:
        // suppression
        break;

      default:
        continue;
      }

      // DELETION & REPLACEMENT
      // continue with deleted text.

      deleted = event.getOldString().length();

      // Example: 3 characters deleted at 2. A location at 7 moves to 4, and one at 5 (the end of
      // the range) moves to 2. One at 3 is moved to 2 if it is a cursor, otherwise removed. A
      // replacement also adds the inserted length.
      if (eventOffset + deleted <= offset) {
        // hors de la zone modifiée
        location.moveTo(source, offset - deleted + inserted);
      } else if (location.isCursor()) {
        // se déplacer au début de la zone modifiée
        location.moveTo(source, eventOffset + inserted);
      } else {
        remove(location);
      }
    }
  }


  public void elementStructureChanged(ElementStructureEvent event, 
                                      int listenerIndex)
  {
    TextLocation[] list = getAll();

    /*
     * Quand un noeud est inséré, les curseurs sans text sont placés au début
     * de son premier text.  Quand un noeud est supprimé, toutes les
     * positions dans ce noeud sont supprimées (excepté un curseur qui est
     * déplacé).
     */

    switch (event.getId()) {
    case 10:
      TextModel newText = (TextModel)
        Traversal.traverse(event.getNewChild(), Traversal.textFinder);
      if (newText != null) {
        for (int i = 0; i < list.length; ++i) {
          TextLocation location = list[i];
          // Only cursors with no text are placed, at offset 0 of the first text in the inserted
          // child.
          if (location.isCursor() && (location.getText() == null)) {
            location.moveTo(newText, 0);
          }
        }
      }
      break;
      
    case 11:
    case 12:
      SubelementModel oldChild = event.getOldChild();

      for (int i = 0; i < list.length; ++i) {
        TextLocation location = list[i];

        // Only if location was not already deleted.
        TextModel text = location.getText();
        // Skips textless locations, including those removed earlier in this loop.
        if (text != null) {
          textMatcher.searchedText = text;
          // True when the location's text lies inside the old child.
          if (Traversal.traverse(oldChild, textMatcher) != null) {
            if (location.isCursor()) {
              moveCursor(location, event);
            } else {
              remove(location);
            }
          }
        }
      }
      break;
      
    }
  }

  private void moveCursor(TextLocation cursor, 
                          ElementStructureEvent event) 
  {
    ElementModel source = event.getElementSource();
    
    // Déplace le curseur à la fin du text qui précède
    // l'enfant supprimé.

    SubelementModel from = event.getReferenceChild();
    
    TextModel newText;
    // With a reference child, the cursor goes to the end of the text before it. Without one, it
    // searches backward from the last remaining subelement. If the element has no children left,
    // it uses the text before the element.
    if (from == null) {
      from = source.getLastSubelement();
      if (from == null) {
        // l'élément n'a plus d'enfant: text précédant l'élément
        newText = (TextModel) 
          Traversal.traverseBefore(source, Traversal.textFinder);
      } else {
        newText = (TextModel) 
          Traversal.traverseBackwardFrom(from, Traversal.textFinder);
      }
    } else {
      newText = (TextModel) 
        Traversal.traverseBefore(from, Traversal.textFinder);
    }

    int newOffset;
    // Fallback: the first text from the source element, at offset 0. If that is also null, the
    // cursor is cleared.
    if (newText == null) {
      newText = (TextModel) 
        Traversal.traverseFrom(source, Traversal.textFinder);
      newOffset = 0;
    } else {
      newOffset = newText.getTextLength();
    }

    cursor.moveTo(newText, newOffset);
  }

  public void documentEventHappened(DocumentEvent event, int listenerIndex)
  {
    if (event instanceof TextTransferEvent) {
      TextTransferEvent e = (TextTransferEvent) event;

      // Les curseurs dans le text source suivent les caractères transférés.
           
      TextLocation[] list = getAll();
      for (int i = 0; i <list.length; ++i) {
        TextLocation location = list[i];
        if (! location.isCursor()) {
          continue;
        }

        // The cursor keeps its distance from the transfer start. Example: srcOffset 4, dstOffset
        // 10 and a cursor at 6 gives 12. moveTo clamps results outside the destination text.
        if (location.getText() == e.srcText) {
          if (location.getOffset() >= e.srcOffset) {
            location.moveTo(e.dstText, 
                            e.dstOffset + (location.getOffset() - e.srcOffset));
          }
        } else if (location.getText() == e.dstText) {
          /* Un curseur à la fin de dstText, quand les caractères transférés
           * terminent dstText, est ramené avant ces caractères.
           */
          int endOffset = e.dstText.getTextLength();
          // Example: 3 characters transferred to offset 3, making the destination length 6. A
          // cursor at 6 goes back to 3.
          if (((e.dstOffset + e.charCount) == endOffset) && 
              (location.getOffset() == endOffset)) {
            location.moveTo(e.dstText, e.dstOffset);
          }
        }
      }

      return;
    }
    
  }

  public void elementAttributeChanged(ElementAttributeEvent event,
                                      int listenerIndex)
  {
    // nothing more to do
  }

  /**
   * Notifier les listeners, ou bien accumuler les événements MOVED et
   * REMOVED pendant une édition en masse.
   */

  void notifyTextLocationListeners(TextLocation source, int id,
                                   TextModel previousText, 
                                   int previousOffset) 
  {
    // One shared event is reinitialized for every immediate notification.
    textLocationEvent.initialize(source, id, previousText, previousOffset);
    notifyTextLocationListeners(textLocationEvent);
  }

  private void notifyTextLocationListeners(TextLocationEvent event)
  {
    int i;

    switch (event.getId()) {
    case TextLocationEvent.LOCATION_ADDED:
      for (i = 0; i < listeners.length; ++i) {
        listeners[i].textLocationAdded(event);
      }
      break;

    case TextLocationEvent.LOCATION_MOVED:
      if (batchEditing) {
        TextLocation source = event.getSource();
        Object key = source.getId();
        TextLocationEvent savedEvent =
          (TextLocationEvent) eventBatch.get(key);
        // Only the first move in a batch is recorded, so the previous position stays the one
        // before the batch.
        if (savedEvent == null) {
          savedEvent =
            new TextLocationEvent(source,
                                  TextLocationEvent.LOCATION_MOVED,
                                  event.getPreviousText(),
                                  event.getPreviousOffset());
          eventBatch.put(key, savedEvent);
        }
      } else {
        for (i = 0; i < listeners.length; ++i) {
          listeners[i].textLocationMoved(event);
        }
      }
      break;

    case TextLocationEvent.LOCATION_REMOVED:
      if (batchEditing) {
        TextLocation source = event.getSource();
        Object key = source.getId();
        TextLocationEvent savedEvent =
          (TextLocationEvent) eventBatch.get(key);
        if (savedEvent == null) {
          savedEvent =
            new TextLocationEvent(source,
                                  TextLocationEvent.LOCATION_REMOVED,
                                  event.getPreviousText(),
                                  event.getPreviousOffset());
          eventBatch.put(key, savedEvent);
        } else {
          // LOCATION_REMOVED replaces a pending LOCATION_MOVED but keeps its earliest previous
          // text and offset.
          savedEvent
            .initialize(source, TextLocationEvent.LOCATION_REMOVED,
                        savedEvent.getPreviousText(), 
                        savedEvent.getPreviousOffset());
        }
      } else {
        for (i = 0; i < listeners.length; ++i) {
          listeners[i].textLocationRemoved(event);
        }
      }
      break;
    }
  }

} // TextLocations
