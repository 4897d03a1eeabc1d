/*
 * Shows the 65,536 char values of the Basic Multilingual Plane in a 16-column JTable whose model
 * computes each cell as row * 16 + column, leaving control, surrogate and undefined values blank.
 * Changes to either the row or the column selection update a label with the code and Unicode name.
 * Insert or a double click sends the selected character to the DocumentView through
 * executeCommand. The code field parses its text with parseChar and passes the result to
 * setFirstDisplayedChar, which scrolls to it and selects it.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The characters of the Basic Multilingual Plane, 16 a row. The selected character is inserted
 * at the caret of the document view by the Insert button or a double click. Typing a character or
 * its code in the field above the table shows that character.
 */
public class CharacterPane extends JPanel
{
    /**
     * Cells per row; the table has 0x10000 / 16 = 4096 rows.
     */
    private static final int COLUMNS = 16;

    private DocumentView docView;
    private JTable table;
    private JTextField codeField = new JTextField(8);
    private JLabel nameLabel = new JLabel(" ");

    public CharacterPane()
    {
        super(new BorderLayout(0, 4));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        String text = Msg.msg("CP.character");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        label.setLabelFor(codeField);
        top.add(label);
        top.add(codeField);
        top.add(nameLabel);
        codeField.addActionListener(e -> {
            // parseChar yields -1 for anything it can't read; the field is then marked and an
            // error shown, and the table doesn't move.
            int c = parseChar(codeField.getText().trim());
            if (c < 0) {
                DialogUtil.badField(codeField);
                Alert.showError(this, Msg.msg("CP.badChar", codeField.getText()));
            } else {
                setFirstDisplayedChar((char) c);
            }
        });
        add(top, BorderLayout.NORTH);

        table = new JTable(new AbstractTableModel() {
            public int getRowCount() { return 0x10000 / COLUMNS; }

            public int getColumnCount() { return COLUMNS; }

            public String getColumnName(int column) { return Integer.toHexString(column); }

            public Object getValueAt(int row, int column)
            {
                // Example: row 14, column 9 gives 14 * 16 + 9 = 233, that is U+00E9.
                char c = (char) (row * COLUMNS + column);
                return isShown(c) ? String.valueOf(c) : "";
            }
        });
        table.setCellSelectionEnabled(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        table.setDefaultRenderer(Object.class, renderer);
        table.setRowHeight(table.getRowHeight() + 8);
        // Both selection models are watched, because moving within a row changes only the column
        // selection.
        table.getSelectionModel().addListSelectionListener(e -> showSelected());
        table.getColumnModel().getSelectionModel().addListSelectionListener(e -> showSelected());
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2) {
                    insert();
                }
            }
        });
        JScrollPane scroll = new JScrollPane(table);
        // About 30 pixels a column and ten rows tall.
        scroll.setPreferredSize(new Dimension(COLUMNS * 30, 10 * table.getRowHeight()));
        add(scroll, BorderLayout.CENTER);

        text = Msg.msg("CP.insert");
        JButton insert = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(insert, text);
        insert.addActionListener(e -> insert());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bottom.add(insert);
        add(bottom, BorderLayout.SOUTH);

        // Starts at 0xA0 = 160, row 10, column 0, the first code after the controls 0x7F to 0x9F.
        setFirstDisplayedChar('\u00A0');
    }

    private static boolean isShown(char c)
    {
        // Blank cells and a -1 selection both come from this test, so the table and insertion
        // agree on which codes count.
        return !Character.isISOControl(c) && !Character.isSurrogate(c) && Character.isDefined(c);
    }

    /**
     * The view in which characters are inserted; null inserts nowhere.
     */
    public void setDocumentView(DocumentView docView)
    {
        this.docView = docView;
    }

    /**
     * Scrolls the table to c, in the top row, and selects it.
     */
    public void setFirstDisplayedChar(char c)
    {
        int row = c / COLUMNS;
        // Selects the cell; the lines after it scroll so that its row is at the top.
        table.changeSelection(row, c % COLUMNS, false, false);
        Rectangle r = table.getCellRect(row, 0, true);
        // A rectangle at least as tall as the visible area makes scrolling bring the row to the
        // top instead of merely into view.
        r.height = Math.max(r.height, table.getVisibleRect().height);
        table.scrollRectToVisible(r);
    }

    /**
     * Returns the selected character, or -1.
     */
    private int getSelectedChar()
    {
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        if (row < 0 || column < 0) {
            return -1;
        }
        char c = (char) (row * COLUMNS + column);
        // A selected blank cell counts as no selection.
        return isShown(c) ? c : -1;
    }

    private void showSelected()
    {
        int c = getSelectedChar();
        // Example: 233 shows as U+00E9 followed by its Unicode name; with no selection a single
        // space keeps the label's height.
        nameLabel.setText((c < 0) ? " " : String.format("U+%04X %s", c, Character.getName(c)));
    }

    private void insert()
    {
        int c = getSelectedChar();
        // Beeps when nothing usable is selected, when no view is set, or when the view refuses the
        // insertString command.
        if (c < 0 || docView == null ||
            !docView.executeCommand("insertString", String.valueOf((char) c), -1, -1)) {
            getToolkit().beep();
        }
    }

    /**
     * Returns the character s stands for: a single character, or a code written U+00E9, 0xE9,
     * &amp;#xE9;, #xE9 or 233; -1 if s is none of these or is beyond U+FFFF.
     */
    public static int parseChar(String s)
    {
        // A single character stands for itself, so 5 means the digit five, not code 5.
        if (s.length() == 1) {
            return s.charAt(0);
        }
        String digits = s;
        int radix = 10;
        // Example: &#xE9; loses &# and ; to leave xE9, which the x branch below reads in base 16;
        // &#233; leaves 233, read in base 10.
        if (digits.startsWith("&#") && digits.endsWith(";")) {
            digits = digits.substring(2, digits.length() - 1);
        } else if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        // U+ and 0x are matched in either case.
        if (digits.regionMatches(true, 0, "U+", 0, 2) ||
            digits.regionMatches(true, 0, "0x", 0, 2)) {
            digits = digits.substring(2);
            radix = 16;
        } else if (digits.startsWith("x")) {
            digits = digits.substring(1);
            radix = 16;
        }
        // Requiring a letter or digit first rejects signs, such as in -5 or +5, which parseInt
        // would otherwise accept.
        if (digits.isEmpty() || !Character.isLetterOrDigit(digits.charAt(0))) {
            return -1;
        }
        try {
            int c = Integer.parseInt(digits, radix);
            // Codes above U+FFFF don't fit in a char and give -1; 0x41 gives 65.
            return (c <= 0xFFFF) ? c : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
