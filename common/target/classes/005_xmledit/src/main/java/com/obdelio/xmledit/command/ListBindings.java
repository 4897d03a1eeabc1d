package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Lists bound user inputs and the corresponding commands in a window.
 *
 * <p>Output: <em>none</em></p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class ListBindings extends RecordableCommand
{
    /**
     * Returns <code>false</code> if no document is currently being edited.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
        DocumentView docv = (DocumentView)gadget;
        
        // Do not list bindings if no document exists.
        if (docv.getDocument() == null) {
            return false;
        }

        return true;
    }

    /**
     * Lists bound user inputs, the corresponding commands and their
     * parameters in an HTML table displayed in an information window.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        StringBuffer b = new StringBuffer();
        b.append("<html><body><table border='1'>\n");
        b.append("<tr><th nowrap='nowrap'>" + Msg.msg("LB.userInput") + "</th>\n");
        b.append("<th nowrap='nowrap'>" + Msg.msg("LB.command") + "</th>\n");
        b.append("<th nowrap='nowrap'>" + Msg.msg("LB.parameter") + "</th></tr>\n");

        // Each row holds the user input, the command and the parameter. All three are XML-escaped
        // before being written into the HTML.
        String descriptions[][] = Commands.getDescriptions(docv.getBindings());
        for (int i = 0; i < descriptions.length; ++i) {
            String row[] = descriptions[i];

            b.append("<tr><td nowrap='nowrap'>");
            XMLUtil.escapeXML(row[0], b);
            b.append("</td><td nowrap='nowrap'>");
            XMLUtil.escapeXML(row[1], b);

            b.append("</td><td nowrap='nowrap'>");
            // An empty parameter is written as a non-breaking space so that the cell is never
            // empty.
            if (row[2].length() == 0) {
                b.append("&nbsp;");
            } else {
                XMLUtil.escapeXML(row[2], b);
            }

            b.append("</td></tr>\n");
        }

        b.append("</table></body></html>\n");

        Alert.showInfoHTML(docv.getPanel(), Msg.msg("LB.bindings"), b.toString(), 
            650, 450);

        return null;
    }
}
