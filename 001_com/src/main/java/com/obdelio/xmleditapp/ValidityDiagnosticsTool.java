/*
 * Shows element-checker diagnostics as an HTML table in a dialog and lets the user jump to the
 * element each one reports. setDiagnostics stores the array, turning an empty array into null, and
 * redraws only while the dialog is visible. showDiagnostics shows the dialog and rebuilds the
 * HTML, giving each row a link whose href is that diagnostic's array index. hyperlinkUpdate parses
 * the index back and asks the DocumentView to select the element, beeping on a bad or stale link.
 * The close button only hides the dialog, so the attached diagnostics stay until they are
 * replaced.
 */
package com.obdelio.xmleditapp;

import com.obdelio.xmledit.DocumentView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.modeltool.ElementCheckerDiagnostic;
import com.obdelio.xmledit.modeltool.ElementStructureChecker;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A tool showing the latest diagnostics reported by element checkers.
 */
public class ValidityDiagnosticsTool extends Tool 
    implements ActionListener, HyperlinkListener
{        
    private DocumentView docView;
    private JEditorPane htmlPane;
    
    /**
     * Null means nothing to show; setDiagnostics turns an empty array into null, so other methods
     * only need a null test.
     */
    private ElementCheckerDiagnostic[] diagnostics = null;
    
    private static ResourceBundle resourceBundle = null;
    
    /**
     * The bundle is loaded once per class; if it is missing, msg falls back to returning the key
     * itself, such as "title" or "close".
     */
    static
    {
        try
        {
            resourceBundle = ResourceBundle.getBundle(
                "com.obdelio.xmleditapp.ValidityDiagToolRes");
        }
        catch (MissingResourceException x)
        {
            // Leave resourceBundle to null.
        }
    }
    
    /**
     * Any lookup failure returns id unchanged, so a label is never null. This covers a
     * NullPointerException when the bundle failed to load and a MissingResourceException for an
     * absent key.
     */
    private static String msg(String id)
    {
        String key = id;
         String message = null;

         try
         {
             message = resourceBundle.getString(key);
         }
         catch (Exception x)
         {
             message = id;
         }

         return message;
    }
    
    public ValidityDiagnosticsTool(Frame frame, DocumentView docView)
    {
        super(frame, msg("title"), false, true);

        final String CONTENT_TYPE = "text/html";

        this.docView = docView;

        // Lays out one column: row 0 holds the scrolling HTML pane, which takes all extra space,
        // and row 1 holds the close button at its natural size.
        JPanel workArea = (JPanel) getContentPane();
        workArea.setLayout(new GridBagLayout());

        GridBagConstraints cnts = new GridBagConstraints();
        cnts.insets.top = 5;
        cnts.insets.left = 5;
        cnts.insets.right = 5;
        cnts.insets.bottom = 5;

        cnts.gridx = 0;
        cnts.gridy = 0;

        htmlPane = new JEditorPane();
        // Installing the HTML kit makes the later read() in showDiagnostics parse the generated
        // markup as HTML rather than plain text.
        htmlPane.setEditorKit(htmlPane.getEditorKitForContentType(CONTENT_TYPE));                
        // A non-editable pane is needed for link clicks to reach hyperlinkUpdate.
        htmlPane.setEditable(false);            
        htmlPane.addHyperlinkListener(this);

        JScrollPane scroller = new JScrollPane(htmlPane);

        cnts.fill = GridBagConstraints.BOTH;
        cnts.weightx = 1.0;
        cnts.weighty = 1.0;

        workArea.add(scroller, cnts);
        cnts.gridy++;

        JButton closeButton = new JButton(msg("close"));

        // The top inset is zeroed so the gap between scroller and button is 5 pixels (the
        // scroller's bottom inset) rather than 10.
        cnts.insets.top = 0;
        cnts.fill = GridBagConstraints.NONE;
        cnts.weightx = 0.0;
        cnts.weighty = 0.0;

        workArea.add(closeButton, cnts);

        closeButton.addActionListener(this);
        // The mnemonic is the first character of the label; with the fallback label "close" it is
        // 'c'.
        closeButton.setMnemonic(closeButton.getText().charAt(0));

        setSize(450, 300);
        setResizable(true);
    }
    
    // ActionListener.
    
    public void actionPerformed(ActionEvent e)
    {
        // Only hides the dialog; the array and the rendered table are kept for the next
        // showDiagnostics.
        setVisible(false);
    }
    
    // HyperlinkListener
    
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only link clicks act; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
        {
            if (diagnostics == null)
            {
                getToolkit().beep();
                return;
            }            

            int idx;
            
            try
            {
                // The description is the raw href written by showDiagnostics, a zero-based index,
                // so the row labelled [3] gives "2". Non-numeric text becomes -1 and then fails
                // the range check.
                idx = Integer.parseInt(e.getDescription());
            }
            catch (NumberFormatException x)
            {
                idx = -1;
            }            
            
            // Rejects links that no longer match the array, for example an index from a longer
            // list shown before setDiagnostics replaced it.
            if (idx < 0 || idx >= diagnostics.length)
            {
                getToolkit().beep();
                return;
            }            

            ElementModel element = diagnostics[idx].invalidElement;

            // An element that has no owning document is not selected; the user gets a beep
            // instead.
            if (element.getDocument() == null)
            {
                getToolkit().beep();
                return;
            }

            docView.selectSubelement(element);
        }
    }
    
    // -----------------------------------------------------------------------

    /**
     * Attaches diagnostics to this tool. An empty array is treated as null.
     * Refreshes the display if this tool is visible.
     */        
    public void setDiagnostics(ElementCheckerDiagnostic[] diagnostics)
    {
        if (diagnostics != null && diagnostics.length == 0)
        {
            diagnostics = null;
        }

        this.diagnostics = diagnostics;
        
        // While hidden, the array is only stored, and the next showDiagnostics call renders it.
        if (isVisible())
        {
            showDiagnostics();
        }
    }
    
    /**
     * Returns the diagnostics attached to this tool; may be null.
     */        
    public ElementCheckerDiagnostic[] getDiagnostics()
    {
        return diagnostics;        
    }
    
    /**
     * Displays the attached diagnostics in this tool's dialog box.
     */        
    public void showDiagnostics()
    {
        // The dialog is shown first, so it appears even with nothing to list; in that case the
        // pane is emptied.
        showTool();
        
        if (diagnostics != null)
        {
            StringBuffer html = new StringBuffer();

            html.append("<html><body><table border='0' cellspacing='1'>\n");

            for (int i = 0; i < diagnostics.length; ++i)
            {
                ElementCheckerDiagnostic d = diagnostics[i];

                // -----------------------------------------------------------

                String bkgrnd;

                // Picks a row colour: structure-checker diagnostics get #FFC0C0, others with
                // invalidReason 10 or more get #FFFFC0 (for example reason 12), and the rest get
                // #FFE0C0.
                if (d instanceof ElementStructureChecker.Diagnostic)
                {
                    bkgrnd = "#FFC0C0";
                }
                else if (d.invalidReason >= 10)
                {
                    bkgrnd = "#FFFFC0";
                }
                else
                {
                    bkgrnd = "#FFE0C0";
                }

                // -----------------------------------------------------------

                html.append("<tr><td valign='top' bgcolor='");
                html.append(bkgrnd);
                html.append("'><a href='");
                // The href holds the zero-based index that hyperlinkUpdate parses, while the
                // visible label is one-based, so the first row shows [1] and links to "0".
                html.append(i);
                html.append("'><small>[");
                html.append(1 + i);
                html.append("]</small></a></td>");

                html.append("<td valign='top' bgcolor='");
                html.append(bkgrnd);
                html.append("'><small>");
                // Escaping makes characters such as < or & in the message show literally instead
                // of breaking the table markup.
                XMLUtil.escapeXML(d.message, html);
                html.append("</small></td></tr>\n");
            }

            html.append("</table></body></html>");

            try
            {
                // Loads the markup through the installed HTML kit; an IOException from reading
                // this in-memory string is ignored.
                htmlPane.read(new StringReader(html.toString()), null);
            }
            catch (IOException x)
            {

            }
            
            // Scrolls back to the top-left so a refreshed list starts at its first row.
            htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10)); 
        }
        else
        {
            // A fresh empty document clears any table shown earlier.
            htmlPane.setDocument(
                htmlPane.getEditorKit().createDefaultDocument());
        }
    }
}
