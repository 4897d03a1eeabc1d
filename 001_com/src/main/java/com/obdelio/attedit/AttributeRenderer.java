/*
 * Draws the cells of the two-column attribute table, where every cell's value is an Attribute.
 * Column 0 shows the name and column 1 shows the value. The font marks the attribute's presence
 * kind, an icon marks list-chosen types, and the cell is dimmed when no explicit value is set.
 * Fonts and the icon are derived once from the first cell drawn and are then cached on the
 * instance.
 */
package com.obdelio.attedit;

import com.obdelio.xmledit.guiutil.Bitmap;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AttributeRenderer extends DefaultTableCellRenderer
{
    public AttributeRenderer()
    {
        setHorizontalTextPosition(LEADING);
        setIconTextGap(2);
    }

    /**
     * Expects value to be an Attribute and casts it without a check. The super call resets colors
     * and font from the table, and its setValue call is silenced below, so the text is chosen
     * here.
     */
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected,
            hasFocus, row, column);

        Attribute attr = (Attribute) value;
        String text;

        // The renderer is one shared component, so the alignment must be reset here; otherwise a
        // centered "-" cell would leave later cells centered.
        setHorizontalAlignment(LEADING);

        ImageIcon icon = null;
        if (column == 1 && attr.definition != null) {
            // Attribute types whose values are picked from a list.
            switch (attr.definition.getAttributeType()) {
            case 2:
            case 4:
            case 8:
            case 9:
                // The icon is built once, tinted with the foreground color in effect on its first
                // use, and reused for every later cell.
                if (dropdownIcon == null) {
                    dropdownIcon = new ImageIcon(
                        dropdownBitmap.getImage(getForeground()));
                }
                icon = dropdownIcon;
                break;
            }
        }
        setIcon(icon);

        // A row with no explicit value is drawn disabled unless it is selected or focused, so
        // default and absent values look greyed.
        setEnabled(attr.value != null || isSelected || hasFocus);

        if (column == 0) {
            if (attr.definition != null) {
                switch (attr.definition.getAttributePresence()) {
                // Presence 3 flips italic on the base font, so a font that is already italic
                // becomes plain. The super call restores the table font for other rows.
                case 3:
                    if (fixedAttributeFont == null) {
                        Font font = getFont();
                        fixedAttributeFont = new Font(
                            font.getFamily(),
                            (font.isItalic() ? Font.PLAIN : Font.ITALIC),
                            font.getSize());
                    }
                    setFont(fixedAttributeFont);
                    break;
                // Presence 1 flips bold in the same way.
                case 1:
                    if (requiredAttributeFont == null) {
                        Font font = getFont();
                        requiredAttributeFont = new Font(
                            font.getFamily(),
                            (font.isBold() ? Font.PLAIN : Font.BOLD),
                            font.getSize());
                    }
                    setFont(requiredAttributeFont);
                    break;
                }
            }

            text = attr.name;
        } else {
            text = attr.value;
            if (text == null) {
                // With no explicit value, the declared default is shown, dimmed by the disabled
                // state set above.
                if (attr.definition != null) { 
                    text = attr.definition.getAttributeDefaultValue();
                }
                if (text == null) {
                    text = "-";
                    setHorizontalAlignment(CENTER);
                }
            }
        }

        setText(text);

        return this;
    }

    /**
     * A no-op, so that the super call does not set the text from value.toString(); setText below
     * is the only text source.
     */
    protected void setValue(Object value)
    {
    }

    private Font requiredAttributeFont = null;
    private Font fixedAttributeFont = null;
    private ImageIcon dropdownIcon = null;

    /**
     * A 7x7 bitmap that supplies the shape of the dropdown icon.
     */
    private final static Bitmap dropdownBitmap = new Bitmap(7, 7, new byte[] {
        (byte)0,
        (byte)0,
        (byte)127,
        (byte)62,
        (byte)28,
        (byte)8,
        (byte)0
    });
}
