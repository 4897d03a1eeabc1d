/*
 * A month-view date picker: a row of navigation buttons and two popup-menu buttons for month and
 * year sits above a table showing one month as a grid of weeks. All state lives in one shared
 * Calendar; buttons, popup items, key bindings on the table and a mouse click on a cell change it
 * and then call refresh, which relabels the month and year buttons, makes MonthTableModel rebuild
 * its grid and selects the current day's cell. Registered ChangeListeners are told after each such
 * change. DayRenderer reads the positions the model records to grey out days of the neighbouring
 * months and to outline the current day.
 */
package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SetDatePane
    extends    JPanel
    implements ActionListener
{   
    /**
     * Starts from the current time in the default time zone, with default-locale month and weekday
     * names.
     */
    public SetDatePane()
    {
        this(Calendar.getInstance(), Locale.getDefault());
    }
    
    /**
     * The calendar is kept, not copied, so navigation changes the caller's object; the locale only
     * picks month and weekday names, while the first day of the week comes from the calendar.
     */
    public SetDatePane(Calendar calendar, Locale locale) 
    {
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Both fields must be set before createMonthTable runs, because the MonthTableModel
        // constructor reads dp.calendar and dp.dateFormatSymbols.
        this.calendar = calendar;
        dateFormatSymbols = new DateFormatSymbols(locale);
        listenerList = new EventListenerList();
        
        JPanel northPanel = new JPanel(new GridBagLayout());
        add(northPanel, BorderLayout.NORTH);
        
        JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.setBorder(BorderFactory.createEtchedBorder());
        add(centerPanel, BorderLayout.CENTER);        
        
        monthTable = createMonthTable();
        
        // The table is not inside a JScrollPane, so its header has to be placed by hand at the top
        // of centerPanel.
        JTableHeader th = monthTable.getTableHeader();
        Font font = th.getFont();
        font = new Font(font.getFamily(), Font.BOLD, font.getSize());
        th.setFont(font);
        
        centerPanel.add(th, BorderLayout.NORTH);
        centerPanel.add(monthTable, BorderLayout.CENTER);        
        
        GridBagConstraints gc = new GridBagConstraints();
        // The same constraints object is reused for every button; the layout keeps its own copy on
        // add, so changing gridx and the left inset afterwards only affects later buttons, and the
        // 8-pixel gaps split the row into groups.
        gc.insets.top = 2;
        gc.insets.left = 2;
        gc.insets.bottom = 2;
        
        // Buttons must keep their default size and stay centered when their
        // container is resized.
        
        previousYearButton = new JButton(new ImageIcon(ImageResource.get(
            SetDatePane.class, "previousYear.gif")));
        DialogUtil.setIconic(previousYearButton);
        // The key and modifiers given here are the ones bound to the same command in
        // createMonthTable, so the tooltip shows the real shortcut.
        previousYearButton.setToolTipText(
            toolTip(Msg.msg("SDP.previousYear"), KeyEvent.VK_LEFT,
                MODIFIER | InputEvent.SHIFT_MASK));
        previousYearButton.setRolloverEnabled(true);
        previousYearButton.addActionListener(this);
        previousYearButton.setActionCommand("previousYear");
        
        gc.gridx = 0;
        northPanel.add(previousYearButton, gc);

        previousMonthButton = new JButton(new ImageIcon(ImageResource.get(
            SetDatePane.class, "previousMonth.gif")));
        DialogUtil.setIconic(previousMonthButton);
        previousMonthButton.setToolTipText(
            toolTip(Msg.msg("SDP.previousMonth"), KeyEvent.VK_LEFT,
                MODIFIER));
        previousMonthButton.setRolloverEnabled(true);
        previousMonthButton.addActionListener(this);
        previousMonthButton.setActionCommand("previousMonth");
        
        gc.gridx++;
        northPanel.add(previousMonthButton, gc);

        //
        // Month combo.
        //        
            
        String[] s = dateFormatSymbols.getMonths();
        
        setMonthMenu = new JPopupMenu();
        
        // Each menu item carries "month_" plus its index into getMonths, which actionPerformed
        // parses back into a 0-based month.
        for (int i = 0; i < s.length; ++i) {
            JMenuItem mi = new JMenuItem(s[i]);
            mi.addActionListener(this);
            mi.setActionCommand("month_" + i);
            setMonthMenu.add(mi);
        }
        
        // Calendar.MONTH is 0-based, the same indexing as getMonths, so s[month] is the current
        // month's name.
        int month = calendar.get(Calendar.MONTH);
        String m = s[month];
        
        setMonthButton = new JButton(m, new ImageIcon(ImageResource.get(
            SetDatePane.class, "combo.gif")));
        setMonthButton.setHorizontalTextPosition(SwingConstants.LEADING);
        setMonthButton.setRolloverEnabled(true);
        // The width is fixed to fit the widest month name, so the header does not shift when the
        // label changes.
        setFixedWidth(setMonthButton, s, month);
        setMonthButton.addActionListener(this);
        setMonthButton.setActionCommand("setMonth");
        
        gc.gridx++;
        gc.insets.left = 8;
        northPanel.add(setMonthButton, gc);
        addPopupMenu(setMonthButton, setMonthMenu);
        
        //
        // Year combo.
        //
        
        // -10/+10
        int year = calendar.get(Calendar.YEAR);

        setYearMenu = new JPopupMenu();
        
        // The menu holds 21 years, from ten before to ten after the year at construction; refresh
        // does not rebuild it, so this range stays fixed while the user navigates.
        for (int i = year - 10; i <= year + 10; ++i) {
            JMenuItem mi = new JMenuItem(Integer.toString(i));
            mi.addActionListener(this);
            mi.setActionCommand("year_" + i);
            setYearMenu.add(mi);
        }
        
        String y = Integer.toString(year);
        
        setYearButton = new JButton(y, new ImageIcon(ImageResource.get(
            SetDatePane.class, "combo.gif")));
        setYearButton.setHorizontalTextPosition(SwingConstants.LEADING);
        // Index 0 is the year now shown, and the six-character "-99999" is the width allowance, so
        // the button grows by the pixel difference between the two strings.
        setFixedWidth(setYearButton, 
            new String[] { y, Integer.toString(-99999) }, 0);
        setYearButton.setRolloverEnabled(true);
        setYearButton.addActionListener(this);
        setYearButton.setActionCommand("setYear");
        
        gc.gridx++;
        gc.insets.left = 2;
        northPanel.add(setYearButton, gc);
        addPopupMenu(setYearButton, setYearMenu);
                        
        nextMonthButton = new JButton(new ImageIcon(ImageResource.get(
            SetDatePane.class, "nextMonth.gif")));
        DialogUtil.setIconic(nextMonthButton);
        nextMonthButton.setToolTipText(
            toolTip(Msg.msg("SDP.nextMonth"), KeyEvent.VK_RIGHT, 
                MODIFIER));
        nextMonthButton.setRolloverEnabled(true);
        nextMonthButton.addActionListener(this);
        nextMonthButton.setActionCommand("nextMonth");
        
        gc.gridx++;
        gc.insets.left = 8;
        northPanel.add(nextMonthButton, gc);
        
        nextYearButton = new JButton(new ImageIcon(ImageResource.get(
            SetDatePane.class, "nextYear.gif")));
        DialogUtil.setIconic(nextYearButton);
        nextYearButton.setToolTipText(
            toolTip(Msg.msg("SDP.nextYear"), KeyEvent.VK_RIGHT, 
                MODIFIER | InputEvent.SHIFT_MASK));
        nextYearButton.setRolloverEnabled(true);
        nextYearButton.addActionListener(this);
        nextYearButton.setActionCommand("nextYear");
        
        gc.gridx++;
        gc.insets.left = 2;
        northPanel.add(nextYearButton, gc);        

        todayButton = new JButton(new ImageIcon(ImageResource.get(
            SetDatePane.class, "today.gif")));
        DialogUtil.setIconic(todayButton);
        todayButton.setToolTipText(
            toolTip(Msg.msg("SDP.today"), KeyEvent.VK_HOME, 0));
        todayButton.setRolloverEnabled(true);
        todayButton.addActionListener(this);
        todayButton.setActionCommand("today");
        
        gc.gridx++;
        gc.insets.left = 8;
        gc.insets.right = 2;
        northPanel.add(todayButton, gc);
        
        // This needs the month and year buttons created above, since refresh writes their labels;
        // it also selects the current day's cell.
        refresh();
    }

    /**
     * E.g., "Previous month [Ctrl-Left]".
     */
    protected static final String toolTip(String text, 
        int vk, int modifiers)
    {
        // Produces "text [Modifiers-Key]"; with modifiers 0, as for the today button, only the key
        // name appears inside the brackets.
        StringBuffer sbuf = new StringBuffer(text);

        sbuf.append(" [");
        
        if (modifiers != 0) {
            // E.g., vk = 44 (presumably, ',') and modifiers = CTRL_MASK  
            // ==> "Ctrl-,".
            sbuf.append(KeyEvent.getKeyModifiersText(modifiers));
            sbuf.append('-');
        }
        sbuf.append(KeyEvent.getKeyText(vk));
        
        sbuf.append(']');
        
        return sbuf.toString();
    }
    
    /**
     * The button's preferred width already covers the text it shows, which must be
     * choices[selected], plus icon and insets; adding the widest width minus the selected width
     * makes every choice fit. For example, preferred width 100, selected text 40 and widest 60
     * give 120. Setting minimum, preferred and maximum to the same size pins it in the
     * GridBagLayout.
     */
    protected static final void setFixedWidth(JButton button, 
        String[] choices, int selected)
    {
        Dimension d = button.getPreferredSize();
        FontMetrics fm = button.getFontMetrics(button.getFont());
        
        int selectedWidth = 0;
        int maxWidth = 0;
        
        for (int i = 0; i < choices.length; ++i) {
            int n = fm.stringWidth(choices[i]);
            
            if (i == selected) {
                selectedWidth = n;
            }
            if (n > maxWidth) {
                maxWidth = n;
            }
        }
        
        d.width += (maxWidth - selectedWidth);
        
        button.setPreferredSize(d);
        button.setMinimumSize(d);
        button.setMaximumSize(d);
    }
    
    protected void addPopupMenu(final JButton button, final JPopupMenu menu)
    {
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events is the trigger; an ordinary click still reaches actionPerformed
        // through the "setMonth" or "setYear" command.
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                showMenu(ev);
            }
            
            public void mouseReleased(MouseEvent ev) {
                showMenu(ev);
            }
            
            private void showMenu(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    DialogUtil.showMenu(menu, button);
                }
            }
        });
    }
    
    /**
     * Builds a single-cell-selection table over MonthTableModel with equal, non-resizable columns,
     * installs the shared DayRenderer, and binds keys and clicks to the same commands that
     * actionPerformed handles.
     */
    protected JTable createMonthTable()
    {
        MonthTableModel model = new MonthTableModel(this);
                
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(true);
        table.setDragEnabled(false);
        
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        TableColumnModel tcm = table.getColumnModel();
        
        // Ensure that minimum cell width allows numbers like 23 to be fully 
        // displayed.
        
        FontMetrics fm = table.getFontMetrics(table.getFont());
        
        // Two widths of '9' are enough for any two-digit day number.
        int minCellWidth = 2 * fm.charWidth('9');
        
        String[] columnName = model.getColumnNames();
        int columnCount = model.getColumnCount();
        
        // The widest need over all columns, header width plus 8 or the two-digit minimum, is
        // applied to every column. For example, with a 7-pixel '9' the minimum is 14, and a
        // 24-pixel header needs 32.
        int cellWidth = 0;
        
        for (int col = 0; col < columnCount; ++col) {
            int n = fm.stringWidth(columnName[col]);
            n += 8;
            int w = Math.max(n, minCellWidth);
            if (w > cellWidth) {
                cellWidth = w;
            }
        } 

        // One renderer instance draws every cell; it reads the model's first, last and current day
        // positions.
        DayRenderer dayRenderer = new DayRenderer(this, table);

        for (int col = 0; col < columnCount; ++col) {
            TableColumn tc = tcm.getColumn(col);
            tc.setHeaderValue(columnName[col]);
            tc.setPreferredWidth(cellWidth);
            tc.setResizable(false);
            tc.setCellRenderer(dayRenderer);
        }
        
        // Bind table's input map and action map.
        
        InputMap inputMap = 
            table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT is the map that holds JTable's own key bindings, so
        // entries put here replace them.
        ActionMap actionMap = table.getActionMap();
        
        // Unbind some default actions.
                                                    
        KeyStroke[] ks = {
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
        };
        
        for (int i = 0; i < ks.length; ++i) {
            // "no-op" has no entry in the action map, so these keys now do nothing instead of
            // starting JTable's edit or cancel actions.
            inputMap.put(ks[i], "no-op");
        }
    
        // Bind new actions.
        
        ks = new KeyStroke[] {
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
            
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 
                MODIFIER | InputEvent.SHIFT_MASK),
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MODIFIER), 
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MODIFIER),
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 
                MODIFIER | InputEvent.SHIFT_MASK),

            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
        };

        // These commands pair with the keystrokes above by index, so both arrays must keep the
        // same order and length.
        String[] commands = {
            "setDay",
            
            "previousYear",            
            "previousMonth",
            "nextMonth",
            "nextYear",
            
            "today", 
        };
        
        for (int i = 0; i < ks.length; ++i) {
            String command = commands[i];
            
            inputMap.put(ks[i], command);
            
            // Each key action forwards to actionPerformed; the ACTION_COMMAND_KEY value set below
            // becomes the event's action command, so the same command strings are dispatched as
            // for the buttons.
            Action action = new AbstractAction() {
                    public void actionPerformed(ActionEvent ev) {
                        SetDatePane.this.actionPerformed(ev);
                    }
                };
                
            action.putValue(Action.ACTION_COMMAND_KEY, command);
            
            actionMap.put(command, action);
        }
        
        // Mouse.
        
        table.addMouseListener(new MouseAdapter() {
                // JTable's own handler has already selected the clicked cell on mouse press, so
                // setDay reads the cell that was clicked.
                public void mouseClicked(MouseEvent ev) {
                    if (ev.getClickCount() == 1) {
                        setDay();
                    }
                }
            });
        
        return table;
    }

    /**
     * Commands that only show a menu return early; all others change the calendar and then share
     * one refresh, refocus and notify sequence. "setDay" returns early because setDay does that
     * sequence itself.
     */
    public void actionPerformed(ActionEvent ev)
    {
        // Returns without acting while refresh is running.
        if (refreshing) {
            return;
        }
            
        String command = ev.getActionCommand();
        
        if ("setDay".equals(command)) {
            setDay();
            return;
        } else if ("setMonth".equals(command)) {
            DialogUtil.showMenu(setMonthMenu, setMonthButton);
            return;
        } else if ("setYear".equals(command)) {
            DialogUtil.showMenu(setYearMenu, setYearButton);
            return;
        }
        
        // Modify calendar and refresh table.
        
        if ("previousYear".equals(command)) {
            // Calendar.add carries a month pushed out of range into the year and keeps the day
            // within the new month. For example, month 0 minus 1 becomes December of the
            // previous year.
            calendar.add(Calendar.YEAR, -1); 
        } else if ("previousMonth".equals(command)) {
            calendar.add(Calendar.MONTH, -1); 
        } else if (command.startsWith("month_")) {
            // substring(6) drops the six-character "month_" prefix. Adding the difference rather
            // than setting MONTH keeps the day within the target month: January 31 with "month_1"
            // becomes the last day of February.
            int m = Integer.parseInt(command.substring(6));
            calendar.add(Calendar.MONTH, m - calendar.get(Calendar.MONTH));
        } else if (command.startsWith("year_")) {
            // substring(5) drops "year_"; adding the difference turns February 29 into February 28
            // when the chosen year is not a leap year.
            int y = Integer.parseInt(command.substring(5));
            calendar.add(Calendar.YEAR, y - calendar.get(Calendar.YEAR));
        } else if ("nextMonth".equals(command)) {
            calendar.add(Calendar.MONTH, 1); 
        } else if ("nextYear".equals(command)) {
            calendar.add(Calendar.YEAR, 1); 
        } else if ("today".equals(command)) {
            today();
        }
        
        refresh();
        // Focus goes back to the table so that its key bindings keep working after a button or
        // menu was clicked.
        monthTable.requestFocus();
        notifyChangeListeners();
    }

    /**
     * The cell's stored time can belong to the previous or next month (the greyed cells), so
     * choosing one moves the calendar to that month. With nothing selected the method returns
     * without notifying.
     */
    protected void setDay()
    {
        int row = monthTable.getSelectedRow();
        int col = monthTable.getSelectedColumn();
            
        if (row < 0 || col < 0) {
            return;
        }

        // The clone shares the calendar's time zone and time of day, so copying only year, month
        // and day leaves the other fields unchanged.
        Calendar tempCalendar = (Calendar) calendar.clone();
        tempCalendar.setTimeInMillis(
            ((MonthTableModel) monthTable.getModel()).getDate(row, col));

        // Calendar recomputes only at the next get, so the three sets take effect together; going
        // from January 31 to February 28 does not pass through an invalid February 31.
        calendar.set(Calendar.YEAR, tempCalendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, tempCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, tempCalendar.get(Calendar.DAY_OF_MONTH));        
        
        refresh();
        monthTable.requestFocus();
        notifyChangeListeners();
        
        return;
    }
    
    /**
     * Moves the calendar to today's date while keeping its time-of-day fields; it neither
     * refreshes nor notifies, which actionPerformed does after calling it.
     */
    protected void today()
    {
        Calendar tempCalendar = (Calendar) calendar.clone();
        tempCalendar.setTimeInMillis(System.currentTimeMillis());
        
        calendar.set(Calendar.YEAR, tempCalendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, tempCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, tempCalendar.get(Calendar.DAY_OF_MONTH));        
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        listenerList.add(ChangeListener.class, listener);
    }
    
    public void removeChangeListener(ChangeListener listener)
    {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * The listener list stores class and listener in alternating slots, hence the step of 2; one
     * ChangeEvent is created lazily and shared by all listeners.
     */
    protected void notifyChangeListeners()
    {
        ChangeEvent ev = null;

        // Guaranteed to return a non-null array.
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (ev == null) {
                    ev = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(ev);
            }
        }
    }
    
    public void focusForm()
    {
        monthTable.requestFocus();
    }
    
    /**
     * Returns the live calendar that this pane mutates, not a copy.
     */
    public Calendar getCalendar()
    {
        return calendar;
    }
    
    public void refresh()
    {
        // Set for the whole rebuild so that actionPerformed ignores any command fired meanwhile.
        refreshing = true;
        
        int m = calendar.get(Calendar.MONTH);
        
        String[] s = dateFormatSymbols.getMonths();
        String month = s[m];
        setMonthButton.setText(month);
        
        int y = calendar.get(Calendar.YEAR);
        setYearButton.setText(Integer.toString(y));

        // The model reads the calendar again on each refresh, so the grid and the current-day
        // position below reflect its latest value.
        MonthTableModel model = (MonthTableModel) monthTable.getModel();
        model.refresh();
        
        // Focus on current day. 
        
        monthTable.setRowSelectionInterval(model.rowOfCurrentDay, 
            model.rowOfCurrentDay);
        monthTable.setColumnSelectionInterval(model.columnOfCurrentDay, 
            model.columnOfCurrentDay);
        
        refreshing = false;
    }
    
    public void setCalendar(Calendar calendar)
    {
        // Only the reference is replaced: the model's column names, week start and row count stay
        // as they were computed from the first calendar, and the year menu keeps its range.
        this.calendar = calendar;
        refresh();
    }

    protected Calendar           calendar;

    protected DateFormatSymbols  dateFormatSymbols;

    protected EventListenerList  listenerList;

    protected JButton            previousYearButton;
    protected JButton            previousMonthButton;
    protected JPopupMenu         setMonthMenu;
    protected JButton            setMonthButton;
    protected JPopupMenu         setYearMenu;
    protected JButton            setYearButton;
    protected JButton            nextMonthButton;
    protected JButton            nextYearButton;
    protected JButton            todayButton;

    protected JTable             monthTable;
    
    protected boolean            refreshing;

    // Command key on Mac OS, Ctrl key elsewhere.
    protected final static int   MODIFIER = 
        PlatformUtil.IS_MAC_OS ? InputEvent.META_MASK : 
            InputEvent.CTRL_MASK;
            
    /**
     * Greys out cells outside the displayed month and outlines the current day in red, or the
     * focused cell in a darker selection colour.
     */
    protected static class DayRenderer 
        extends DefaultTableCellRenderer
    {
        public DayRenderer(SetDatePane pane, JTable table)
        {
            tableModel = (MonthTableModel) table.getModel();
            
            normalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            focusBorder = BorderFactory.createLineBorder(
                table.getSelectionBackground().darker());

            currentDayBorder = BorderFactory.createLineBorder(Color.RED);
                    
            setBorder(normalBorder);
            
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
        
        public Component getTableCellRendererComponent(JTable table, 
            Object value, boolean isSelected, boolean hasFocus, 
            int row, int col)
        {
            super.getTableCellRendererComponent(table, value, isSelected, 
                hasFocus, row, col);

            // A cell is enabled when, in row-major order, it lies between the first and last day
            // of the month. For example, with the 1st at row 1, column 3, the cell at row 1,
            // column 2 is disabled and the one at column 3 is enabled.
            setEnabled((row >= tableModel.rowOfFirstDay && 
                (row != tableModel.rowOfFirstDay || 
                 col >= tableModel.columnOfFirstDay)) &&
                (row <= tableModel.rowOfLastDay &&
                 (row != tableModel.rowOfLastDay ||
                  col <= tableModel.columnOfLastDay)));
            
            // The current day's border wins over the focus border, so the red outline stays
            // visible while that cell has focus.
            if (row == tableModel.rowOfCurrentDay && 
                col == tableModel.columnOfCurrentDay) 
            {
                setBorder(currentDayBorder);
            } else if (hasFocus) {
                setBorder(focusBorder);
            } else {
                setBorder(normalBorder);
            }
            
            return this;
        }
        
        private MonthTableModel tableModel;
        private Border normalBorder;
        private Border focusBorder;
        private Border currentDayBorder;
    }
            
    protected static class MonthTableModel 
        extends AbstractTableModel
    {
        /**
         * Column names and grid size are fixed here from the pane's calendar and symbols, and the
         * value and date arrays are allocated once and reused on every refresh.
         */
        public MonthTableModel(SetDatePane dp)
        {
            this.dp = dp;

            //
            // Initialize column names.
            //
            
            String[] s = dp.dateFormatSymbols.getShortWeekdays();
            
            // MONDAY, TUESDAY, etc = 2,... 
            firstDayOfWeek = dp.calendar.getFirstDayOfWeek();
            
            // For the Gregorian calendar this gives 7 columns, from maximum 7 minus minimum 1 plus
            // 1.
            columnCount = dp.calendar.getMaximum(Calendar.DAY_OF_WEEK) -
                dp.calendar.getMinimum(Calendar.DAY_OF_WEEK) + 1;

            columnNames = new String[columnCount];
            // getShortWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7), so the index
            // wraps back to 1 at the array's end. With firstDayOfWeek 2 the names run from Monday
            // to Saturday and then Sunday.
            for (int i = 0, j = firstDayOfWeek; i < columnCount; ++i) {
                if (j == s.length) {
                    j = 1;
                }
                columnNames[i] = s[j++];
            }
            
            //
            // Initialize rowCount.
            //
            
            rowCount = dp.calendar.getMaximum(Calendar.DAY_OF_MONTH) -
                dp.calendar.getMinimum(Calendar.DAY_OF_MONTH) + 1;
            // This is a ceiling division: 31 days over 7 columns gives 5. The extra row is needed
            // because doRefresh can start up to a full week before the 1st; an offset of 7 plus 31
            // days fits in 6 rows of 42 cells.
            rowCount = (rowCount + (columnCount - 1)) / columnCount;
            ++rowCount;
            
            values = new Integer[rowCount][];
            for (int row = 0; row < rowCount; ++row) {
                values[row] = new Integer[columnCount];
            }
            
            dates = new long[rowCount][];
            for (int row = 0; row < rowCount; ++row) {
                dates[row] = new long[columnCount];
            }
            
            doRefresh();
        }
        
        public String[] getColumnNames()
        {
            return columnNames;
        }
            
        public void refresh()
        {
            doRefresh();
            fireTableDataChanged();
        }

        /**
         * Fills the grid with consecutive days starting at the first day of the week on or before
         * the 1st, and records where the first, last and current days of the month fall.
         */
        private void doRefresh()
        {
            // Works on a clone so the pane's calendar keeps its date.
            Calendar c = (Calendar) dp.calendar.clone();
            int minDay = c.getActualMinimum(Calendar.DAY_OF_MONTH);
            int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            
            c.set(Calendar.DAY_OF_MONTH, minDay);

            // Adjust to the beginning of a week.
            int col = dayToCol(c.get(Calendar.DAY_OF_WEEK));
            // If the 1st already falls in column 0, the grid starts a whole week earlier, so the
            // first row always shows days of the previous month. For example, a month starting on
            // a Wednesday, with Sunday as the first day of the week, gives column 3 and steps back
            // 3 days.
            if (col > 0) {
                c.add(Calendar.DAY_OF_MONTH, -col);
            } else {
                c.add(Calendar.DAY_OF_MONTH, -columnCount);
            }
            
            // The positions are reset to -1 so that values from the previous month do not survive.
            rowOfFirstDay = -1;
            columnOfFirstDay = -1;
            rowOfLastDay = -1;
            columnOfLastDay = -1;
            rowOfCurrentDay = -1;
            columnOfCurrentDay = -1;
                
            for (int row = 0; row < rowCount; ++row) {
                Integer[] items = values[row];
                long[] dates = this.dates[row];
                
                for (col = 0; col < columnCount; ++col) {
                    int d = c.get(Calendar.DAY_OF_MONTH);
                    int m = c.get(Calendar.MONTH);
                        
                    items[col] = new Integer(d);
                    dates[col] = c.getTimeInMillis();
                        
                    // Positions are recorded only for days of the displayed month, so a
                    // neighbouring month's 1st or 30th in the same grid cannot overwrite them.
                    if (m == month) {
                        if (d == minDay) {
                            rowOfFirstDay = row;
                            columnOfFirstDay = col;
                        }
                        if (d == maxDay) {
                            rowOfLastDay = row;
                            columnOfLastDay = col;
                        }
                        if (d == day) {
                            rowOfCurrentDay = row;
                            columnOfCurrentDay = col;
                        }
                    }
                        
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
        
        /**
         * From Calendar.DAY_OF_WEEK to [0 ... columnCount-1].
         */
        private int dayToCol(int d)
        {
            // MONDAY, TUESDAY, etc = 2,... 
            d -= firstDayOfWeek;
            // Days before firstDayOfWeek wrap to the end of the row: with firstDayOfWeek 2
            // (Monday), Sunday (1) gives -1 + 7 = 6.
            if (d < 0) {
                d += columnCount;
            }
            
            return d;
        }
        
        public long getDate(int row, int col)
        {
            // The value is the cell's time in milliseconds, carrying the calendar's time of day;
            // setDay turns it back into a date.
            return dates[row][col];
        }
        
        public int getRowCount()
        {
            return rowCount;
        }
        
        public int getColumnCount()
        {
            return columnCount;
        }
        
        public Object getValueAt(int row, int col)
        {
            return values[row][col];
        }
        
        public String getColumnName(int col)
        {
            // Out-of-range columns get an empty name rather than an exception.
            return (col >= 0 && col < columnNames.length) ? columnNames[col] : "";
        }
            
        public int firstDayOfWeek; // SUNDAY, MONDAY, ...
        public String[] columnNames;
        public int rowCount;
        public int columnCount;
        public Integer[][] values;        
        public long[][] dates;

        /**
         * These positions are public because DayRenderer and refresh read them directly after each
         * doRefresh.
         */
        public int rowOfFirstDay;
        public int columnOfFirstDay;
        public int rowOfLastDay;
        public int columnOfLastDay;
        public int rowOfCurrentDay;
        public int columnOfCurrentDay;
        
        private final SetDatePane dp;
    }
}
