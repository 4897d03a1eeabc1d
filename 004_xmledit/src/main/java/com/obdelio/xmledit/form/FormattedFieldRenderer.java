/*
 * Base for single text fields that show a stored value in a formatted display form. Subclasses
 * turn stored text into display text with format and turn it back with parse. Style parameters
 * give a pattern, locale parts and a data type name, and the data type falls back to
 * getDefaultDataType. The locale parts build the Locale returned by getLocale. setValue raises a
 * "settingValue" client property on the field while it writes text.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTextField;

public abstract class FormattedFieldRenderer extends TextFieldRenderer {
    public String pattern = null;    
    public String language = null;
    public String country = null;
    public String variant = null;
    public String dataType = null;

    /**
     * Marks columns as not given; it is set in the constructor so getColumns can tell it apart
     * from an explicit value.
     */
    protected static final int AUTO = Integer.MAX_VALUE;
    
    public FormattedFieldRenderer() {
        columns = AUTO;
    }
    
    public void setParameters(
        StyleValue[] parameters, 
        Style style, 
        StyledViewFactory factory,
        Element scope, 
        Name scopeBindingName) {
        super.setParameters(parameters, style, factory, scope, scopeBindingName);

        // Parsing stops at the first non-identifier name, and a trailing unpaired parameter is
        // ignored.
        int len = (parameters.length/2)*2;
        
        for(int i = 0; i < len; i += 2) {
            StyleValue name = parameters[i];

            if(name.type != StyleValue.TYPE_IDENTIFIER) {
                break;
            }

            String nameStr = name.string;
            StyleValue value = parameters[i + 1];

            if("pattern".equals(nameStr)) {
                pattern = value.stringValue(scope);
            } else if("language".equals(nameStr)) {
                language = value.stringValue(scope);
            } else if("country".equals(nameStr)) {
                country = value.stringValue(scope);
            } else if("variant".equals(nameStr)) {
                variant = value.stringValue(scope);
            } else if("data-type".equals(nameStr)) {
                dataType = value.stringValue(scope);
            }
        }
        
        // Applied when no "data-type" parameter was given or its value had no string form.
        if(dataType == null) {
            dataType = getDefaultDataType();
        }
    }

    protected abstract String getDefaultDataType();

    public int hashCode() {
        // Each non-null string is XORed in and null fields leave the hash as it is, which fits
        // equals comparing them with MiscUtil.eq.
        int h = super.hashCode();

        if(pattern != null) {
            h ^= pattern.hashCode();
        }

        if(language != null) {
            h ^= language.hashCode();
        }

        if(country != null) {
            h ^= country.hashCode();
        }

        if(variant != null) {
            h ^= variant.hashCode();
        }

        if(dataType != null) {
            h ^= dataType.hashCode();
        }

        return h;
    }

    public boolean equals(Object other) {
        final FormattedFieldRenderer tmp;

        if(other == null || !(other instanceof FormattedFieldRenderer)) {
            return false;
        }

        if(!super.equals(other)) {
            return false;
        }

        tmp = (FormattedFieldRenderer)other;
        return MiscUtil.eq(pattern, tmp.pattern) &&
            MiscUtil.eq(language, tmp.language) &&
            MiscUtil.eq(country, tmp.country) &&
            MiscUtil.eq(variant, tmp.variant) &&
            MiscUtil.eq(dataType, tmp.dataType);
    }

    /**
     * Here comp is the text field itself, not a panel. A null value is formatted as an empty
     * string, and the flag is raised only while setText runs.
     */
    protected boolean setValue(ValueEditorVP editor, Component comp, String value) {
        JTextField textField = (JTextField)comp;
        textField.putClientProperty("settingValue", Boolean.TRUE);

        if(value == null) {
            value = "";
        }
        textField.setText(format(value));

        textField.putClientProperty("settingValue", Boolean.FALSE);
        return true;
    }

    protected String getValue(ValueEditorVP editor, Component comp) {
        JTextField textField = (JTextField)comp;
        // Returns the parsed form of what the user typed, the inverse of format in setValue.
        return parse(textField.getText());
    }
    
    protected abstract String format(String value);

    protected abstract String parse(String value);
    
    protected int getColumns() {
        // AUTO and non-positive values both fall back to 20 columns; any other positive value is
        // used as it is.
        return (columns > 0 && columns != AUTO) ? columns : 20;
    }

    protected Locale getLocale() {
        Locale locale = null;
        
        // Country is used only together with a language, and variant only together with both; for
        // example, language "fr" with only a variant gives Locale("fr"). With no language, the JVM
        // default locale is returned.
        if(language != null) {
            if(country != null) {
                if(variant != null) {
                    locale = new Locale(language, country, variant);
                } else {
                    locale = new Locale(language, country);
                }
            } else {
                locale = new Locale(language);
            }
        }

        if(locale == null) {
            locale = Locale.getDefault();
        }
        
        return locale;
    }
}
