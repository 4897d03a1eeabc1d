package com.obdelio.xmledit.modeltool;

/**
 * Le listener des locations en cours.
 *
 */
public interface TextLocationListener
{
  /**
   * un texte de location a été créée
   */
  public void textLocationAdded(TextLocationEvent event);
  
  /**
   * un texte de location a été déplacée
   */
  public void textLocationMoved(TextLocationEvent event);
  
  /**
   * un texte de location a été supprimée
   */
  public void textLocationRemoved(TextLocationEvent event);
}
