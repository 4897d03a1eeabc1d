package fr.bravitec.util;

/**
 * An observer of an operation which takes time.
 */
public interface WorkInProgressObserver
{
    /**
     * @param worker the object doing the work; e.g., a structured format.
     * @param beginning true when worker is about to begin; false, when
     * worker is stopping/has stopped.
     */ 
    boolean workInProgress(Object worker, boolean beginning);
}
