package com.obdelio.swingutil;

import javax.swing.SwingUtilities;

/**
 * Abstract class which represents a command which cannot complete 
 * instantly: exec runs in a worker thread, then finish runs in the
 * event dispatch thread.
 **/
public abstract class AsyncCommand implements Runnable {
    private boolean doExec;
    private Thread worker;

    public AsyncCommand() {
    }

    public boolean start() {
	if (!init())
	    return false;

	doExec = true;

	worker = new Thread(this);
	worker.start();

	return true;
    }

    /**
     * This object runs twice. On the worker thread doExec is true, so exec runs. invokeLater then
     * runs it again on the event dispatch thread, where finish runs.
     */
    public void run() {
	if (doExec) {
	    doExec = false;

	    // An exception from exec is only printed, so finish is still scheduled after exec fails.
	    try {
		exec();
	    } catch (Exception e) {
		System.err.println("internal error in " +
		    getClass().getName());
		e.printStackTrace();
	    }

	    SwingUtilities.invokeLater(this);
	} else {
	    finish();
	}
    }

    /**
     * Waits until exec has ended in the worker thread.
     */
    protected void join() throws InterruptedException {
	worker.join();
    }

    // Abstract methods.

    protected abstract boolean init();
    protected abstract void exec();
    protected abstract void finish();
}
