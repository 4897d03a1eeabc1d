package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.guiutil.Bitmap;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for the table cells which contain the attribute name or value.
 */

class AttributeCellRenderer extends DefaultTableCellRenderer
{
    public AttributeCellRenderer()
    {
        // The icon is drawn after the text, with a 2-pixel gap.
        setHorizontalTextPosition(SwingConstants.LEADING);
        setIconTextGap(2);
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        // The superclass call resets colors and the font to the table's font. Plain attributes
        // therefore need no setFont of their own.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        AttributeInfo attrInfo = (AttributeInfo) value;
        // Attributes without an explicit value are drawn greyed, unless the cell is selected or
        // focused.
        setEnabled(attrInfo.value != null || isSelected || hasFocus);

        // Column 0 shows the name. Required attributes are bold, fixed ones italic, and both bold
        // italic.
        if(column == 0)
        {
            if(attrInfo.required)
            {
                if(attrInfo.type.getAttributeFixedValue() != null)
                {
                    setFont(getFixedRequiredAttributeFont());
                }
                else
                {
                    setFont(getRequiredAttributeFont());
                }
            }
            else
            {
                if(attrInfo.type.getAttributeFixedValue() != null)
                {
                    setFont(getFixedAttributeFont());
                }
            }

            setText(attrInfo.label);
            setHorizontalAlignment(SwingConstants.LEADING);
            setIcon(null);
        }
        else
        {
            DataType attrDataType =
                attrInfo.type.getAttributeDataType();
            boolean isBinary =
                (attrDataType instanceof Base64BinaryType) ||
                (attrDataType instanceof HexBinaryType);

            String str = attrInfo.value;

            // When there is no explicit value, the fixed value is shown, or else the default
            // value, formatted against the edited element.
            if(str == null)
            {
                Data data =
                    attrInfo.type.getAttributeFixedValue();
                if(data==null)
                {
                    data = attrInfo.type.getAttributeDefaultValue();
                }

                if(data != null)
                {
                    str = data.formatData(
                        ((AttributeTableModel) table.getModel())
                        .getElement());
                }
            }

            // Binary values are never shown as text, only by their icon.
            if(str == null)
            {
                if(isBinary)
                {
                    setText(null);
                }
                else
                {
                    setText("-");
                }

                setHorizontalAlignment(SwingConstants.CENTER);
            }
            else
            {
                if(isBinary)
                {
                    setText(null);
                }
                else
                {
                    setText(str);
                }

                setHorizontalAlignment(SwingConstants.LEADING);
            }

            if(attrDataType.getEnumeratedValues() != null)
            {
                if(dropdownIcon == null)
                {
                    // Colored with the foreground of the first cell rendered, then cached.
                    dropdownIcon = new ImageIcon(
                       dropdownBitmap.getImage(getForeground()));
                }
                setIcon(dropdownIcon);
            }
            else if(isBinary)
            {
                if(binaryIcon == null)
                {
                    binaryIcon = new ImageIcon(
                       binaryBitmap.getImage(getForeground()));
                }

                setIcon(binaryIcon);
            }
            else
            {
                setIcon(null);
            }
        }

        return this;
    }

    /**
     * Built once from the first font seen. The style is toggled against that font, so it still
     * differs when the default is already bold. For example, plain 12pt becomes bold 12pt, and
     * bold 12pt becomes plain.
     */
    private Font getRequiredAttributeFont()
    {
        if(requiredAttributeFont == null)
        {
            Font defaultFont = getFont();
            requiredAttributeFont = new Font(
                defaultFont.getFamily(), defaultFont.isBold() ? Font.PLAIN : Font.BOLD, defaultFont.getSize());
        }

        return requiredAttributeFont;
    }

    private Font getFixedAttributeFont()
    {
        if(fixedAttributeFont == null)
        {
            Font defaultFont = getFont();
            fixedAttributeFont = new Font(
                defaultFont.getFamily(), defaultFont.isItalic() ? Font.PLAIN : Font.ITALIC, defaultFont.getSize());
        }

        return fixedAttributeFont;
    }

    /**
     * If the default font is already bold italic, the result is plain.
     */
    private Font getFixedRequiredAttributeFont()
    {
        if(fixedRequiredAttributeFont == null)
        {
            Font defaultFont = getFont();
            fixedRequiredAttributeFont = new Font(
                defaultFont.getFamily(),
                (defaultFont.isBold() && defaultFont.isItalic()) ?
                 Font.PLAIN : (Font.BOLD | Font.ITALIC),
                defaultFont.getSize());
        }

        return fixedRequiredAttributeFont;
    }

    // Text is set in getTableCellRendererComponent.
    protected void setValue(Object value)
    {
        ;
    }

    private Font requiredAttributeFont = null;
    private Font fixedAttributeFont = null;
    private Font fixedRequiredAttributeFont = null;

    private ImageIcon dropdownIcon = null;
    private ImageIcon binaryIcon = null;

    private static final Bitmap dropdownBitmap = new Bitmap(
        7, 7,
        new byte[] {
	    (byte)0x00,
	    (byte)0x00,
	    (byte)0x7F,
	    (byte)0x3E,
	    (byte)0x1C,
	    (byte)0x08,
	    (byte)0x00
        });

    private static final Bitmap binaryBitmap = new Bitmap(
        29, 9,
        new byte[] {
	    (byte)0xFF,
	    (byte)0xFF,
	    (byte)0xFF,
	    (byte)0x03,
	    (byte)0x01,
	    (byte)0x00,
	    (byte)0x00,
	    (byte)0x02,
	    (byte)0x41,
	    (byte)0x44,
	    (byte)0x44,
	    (byte)0x04,
	    (byte)0x62,
	    (byte)0x6A,
	    (byte)0xA6,
	    (byte)0x04,
	    (byte)0x42,
	    (byte)0x4A,
	    (byte)0xA4,
	    (byte)0x08,
	    (byte)0x44,
	    (byte)0x4A,
	    (byte)0xA4,
	    (byte)0x08,
	    (byte)0xE4,
	    (byte)0xE4,
	    (byte)0x4E,
	    (byte)0x10,
	    (byte)0x08,
	    (byte)0x00,
	    (byte)0x00,
	    (byte)0x10,
	    (byte)0xF8,
	    (byte)0xFF,
	    (byte)0xFF,
	    (byte)0x1F
        });
}
