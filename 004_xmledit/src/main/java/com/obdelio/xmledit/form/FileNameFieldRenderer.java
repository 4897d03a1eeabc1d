/*
 * Adds a browse button to the text-and-button field; the button asks the user for a file and puts
 * the chosen name into the field. The style parameters absolute, directory, save and url set four
 * flags that are passed to BrowseButton.selectFile together with the edited element's location,
 * and a chosen name is committed at once. The icon and the last-selection holder are static and
 * shared by every instance.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.BrowseButton;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Renderer for viewing/editing a file name. A file name selection button is
 * displayed on the right side of the value editor.
 */
public final class FileNameFieldRenderer extends EnhancedFieldRenderer {
    /**
     * Defaults are url mode on and the other three modes off until style parameters say otherwise.
     */
    private boolean absoluteMode = false;
    private boolean directoryMode = false;
    private boolean saveMode = false;
    private boolean urlMode = true;
        
    /**
     * Loaded on first use by getButtonIcon and then shared by all instances.
     */
    private static ImageIcon icon = null;
    
    // Remembers the last selected file.
    private static URL[] lastSelectedURL = new URL[1];
    
    public FileNameFieldRenderer() {
    }
    
    public void setParameters(
        StyleValue[] parameters, 
        Style style, 
        StyledViewFactory factory,
        Element scope, 
        Name scopeBindingName) {
        super.setParameters(parameters, style, factory, scope, scopeBindingName);
                
        // Same pairwise parsing as the superclass, which has already read columns. It stops at the
        // first non-identifier name, and a value that cannot be read as a boolean becomes false.
        int len = (parameters.length/2)*2;
        
        for(int i = 0; i < len; i += 2) {
            StyleValue name = parameters[i];

            if(name.type != StyleValue.TYPE_IDENTIFIER) {
                break;
            }

            String nameStr = name.string;
            StyleValue value = parameters[i + 1];

            if("absolute".equals(nameStr)) {
                absoluteMode = value.booleanValue(scope, false);
            } else if("directory".equals(nameStr)) {
                directoryMode = value.booleanValue(scope, false);
            } else if("save".equals(nameStr)) {
                saveMode = value.booleanValue(scope, false);
            } else if("url".equals(nameStr)) {
                urlMode = value.booleanValue(scope, false);
            }
        }
    }

    public int hashCode() {
        // Each flag is folded in as 0 or 1; equals still compares all four flags one by one.
        return super.hashCode() ^
            (absoluteMode ? 1 : 0) ^
            (directoryMode ? 1 : 0) ^
            (saveMode ? 1 : 0) ^
            (urlMode ? 1 : 0);
    }

    public boolean equals(Object other) {
        final FileNameFieldRenderer tmp;

        if(other == null || !(other instanceof FileNameFieldRenderer)) {
            return false;
        }

        if(!super.equals(other)) {
            return false;
        }

        tmp = (FileNameFieldRenderer)other;
        return absoluteMode == tmp.absoluteMode && 
            directoryMode == tmp.directoryMode &&
            saveMode == tmp.saveMode &&
            urlMode == tmp.urlMode;
    }

    protected int getColumns() {
        // File names get a wider default of 40 columns instead of the superclass's 20.
        if(columns <= 0) {
            return 40;
        }
        return columns;
    }
    
    protected Icon getButtonIcon() {
        if(icon == null) {
            icon = new ImageIcon(
                ImageResource.get(getClass(), "browse.gif"));
        }
        return icon;
    }

    protected void activateButton(
        final ValueEditorVP editor, 
        final JPanel panel,
        final JTextField textField,
        JButton button) {
        button.setToolTipText(Msg.msg("FNFR.browse"));
        button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String fileName = selectFile(editor);
                    // A null result leaves the field and the stored value untouched. Otherwise the
                    // name is written and committed right away, so no Enter or focus change is
                    // needed.
                    if(fileName != null) {        
                        textField.setText(fileName);
                        commit(editor, panel, true);
                    }
                }
            });
    }
    
    private String selectFile(ValueEditorVP editor) {
        // Passes the location of the element being edited along with the mode flags and the static
        // one-element holder shared by all instances.
        URL documentURL = editor.getElementView().getElement().getLocation();
        
        return BrowseButton.selectFile(editor.getPanel(),
            absoluteMode, directoryMode, saveMode, urlMode, 
            documentURL, lastSelectedURL);
    }
}
