package com.obdelio.xmleditapp.docbook;

import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Asks which XSL stylesheets the conversions of DocBook documents use: XHTML rather than HTML,
 * and stylesheets that filter the document by its profiling attributes.
 */
public class ConversionPreferencesDialog
{
    public static class Options
    {
        public boolean generateXHTML;
        public boolean useProfiling;
    }

    private final Component parent;
    private final String title;

    public ConversionPreferencesDialog(Component parent, String title)
    {
        this.parent = parent;
        this.title = title;
    }

    /**
     * Shows the options in a modal dialog and returns those chosen, or null if cancelled. With
     * newConfig, the configuration cannot be customized, which the dialog only tells.
     */
    public Options getOptions(Options initial, boolean newConfig)
    {
        if (newConfig) {
            JOptionPane.showMessageDialog(parent, Msg.msg("cannotCustomize"), title,
                                          JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        JCheckBox xhtml = new JCheckBox(Msg.msg("generateXHTML"), initial.generateXHTML);
        JCheckBox profiling = new JCheckBox(Msg.msg("useProfiling"), initial.useProfiling);
        if (JOptionPane.showConfirmDialog(parent, new Object[] { xhtml, profiling }, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        Options options = new Options();
        options.generateXHTML = xhtml.isSelected();
        options.useProfiling = profiling.isSelected();
        return options;
    }
}
