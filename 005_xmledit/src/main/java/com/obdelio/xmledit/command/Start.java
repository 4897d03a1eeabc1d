package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

/**
 * Starts a helper application without waiting for it, unlike {@link Run}.
 *
 * <p>Parameter: a command, which may contain <code>helper(<i>type</i>) <i>file</i></code>
 * directives (see {@link HelperApplications#expandCommand(String)}). Without parameter, the
 * default viewer is started on the document.
 */
public class Start extends RecordableCommand
{
    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        if (param != null && param.trim().length() > 0) {
            return true;
        }
        return view.getDocument() != null && view.getDocument().getLocation() != null;
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        boolean started;
        if (param != null && param.trim().length() > 0) {
            started = HelperApplications.invokeCommand(param.trim(), view.getPanel());
        } else {
            URL url = view.getDocument().getLocation();
            started = HelperApplications.invokeDefaultViewer(url, view.getPanel());
        }
        return started ? null : EXECUTION_FAILED;
    }
}
