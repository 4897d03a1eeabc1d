package com.obdelio.xmledit.command;

import com.obdelio.xmledit.util.PlatformUtil;

/**
 * Waits for the process output off the UI thread, then sets process to null to signal completion.
 */
class CaptureThread extends Thread {
  private final Run owner;

  CaptureThread(Run owner) {
    this.owner = owner;
  }

  public void run() {
    try {
      owner.processStatus = PlatformUtil.captureOutput(owner.process,
						       owner.capture);
    } catch (InterruptedException e) {
      // Interrupted: status is -1.
      owner.processStatus = -1;
    }

    owner.process = null;
  }
}
