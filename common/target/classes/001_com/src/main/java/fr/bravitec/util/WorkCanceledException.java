package fr.bravitec.util;

/**
 * Unchecked, so it can pass through code that does not declare it. It keeps the worker given to
 * the constructor.
 */
public class WorkCanceledException extends RuntimeException
{
    private Object worker;

    public WorkCanceledException(Object worker)
    {
        this.worker = worker;
    }

    public Object getWorker()
    {
        return worker;
    }
}
