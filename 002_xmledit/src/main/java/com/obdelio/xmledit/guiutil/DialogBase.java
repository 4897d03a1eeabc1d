package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.MiscUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Base class for creating dialog boxes in a standard, easy manner.
 *
 * <p>
 * Derived class must:
 * <ul>
 * <li>implement method {@link #createForm}.
 * <li>(optional) implement click button handler, e.g.,
 *   <pre>
 *      public void ok()
 *      {
 *         try
 *         {
 *            // validate and retrieve form data.
 *            dispose();
 *         }
 *         catch(RuntimeException e)
 *            { }
 *         // caution: an exception could be raised by either the "try"
 *         // or the "catch" clause. So do *not* use the usual
 *         // 'try/catch/finally' idiom to invoke 'dispose()'.
 *      }
 *
 *      public void cancel()
 *      {
 *         dispose();
 *      }
 *   </pre>
 *</ul>
 *
 **/
public abstract class DialogBase extends JDialog
   implements ActionListener
{
   /**
    * Bit flags, combined with '|'.
    */
   protected static final int STYLE_MODAL = 1;
   protected static final int STYLE_RESIZABLE = 2;
   protected static final int STYLE_FORM_MARGINS = 4;
   protected static final int STYLE_BUTTONS_VGAP = 8; // <=> extra space
   // above the button panel
   protected static final int STYLE_OK_CANCEL_BUTTONS = 16;
   protected static final int STYLE_CLOSE_BUTTON = 32;
   protected static final int STYLE_HELP_BUTTON = 64;
   protected static final int STYLE_BUTTONS_AT_RIGHT = 128;

   protected Component dialogAnchor;

   protected JButton[] dialogButtons;

   /**
    * Creates the dialog box.
    *
    * @param anchor component used to find an "anchor" frame for the dialog
    * box.
    * @param title dialog box title.
    * @param style combination of <code>STYLE_*</code> constants.
    **/
   protected DialogBase(Dialog anchor, String title, int style)
   {
      // Only the constructors taking an int style build the dialog contents. The boolean variants
      // skip initialize, so a subclass using them must call it itself.
      this(anchor, title, ((style & STYLE_MODAL) != 0));
      initialize(anchor, style);
   }

   /**
    * Creates the dialog box.
    *
    * @param anchor component used to find an "anchor" frame for the dialog
    * box.
    * @param title dialog box title.
    * @param style combination of <code>STYLE_*</code> constants.
    **/
   protected DialogBase(Component anchor, String title, int style)
   {
      this(anchor, title, ((style & STYLE_MODAL) != 0));
      initialize(anchor, style);
   }

   protected DialogBase(Dialog anchor, String title, boolean modal)
   {
      super(anchor, title, modal);
   }

   protected DialogBase(Component anchor, String title, boolean modal)
   {
      // The parent is the frame found from anchor, not the anchor itself.
      super(AWTUtil.getFrame(anchor), title, modal);
   }

   /**
    * Builds the contents of the dialog box.
    **/
   protected void initialize(Component anchor, int style)
   {
      dialogAnchor = AWTUtil.getDialogAnchor(anchor);

      // Do not automatically close the dialog box when the user presses the
      // upper right close button.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      // Closing the window behaves like clicking Cancel, or Close when there are no OK/Cancel
      // buttons. dialogButtons[1] is Cancel because OK is always stored first.
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            Object action = null;
            if((style & STYLE_OK_CANCEL_BUTTONS) != 0)
               action = new ActionEvent(dialogButtons[1],
                                        ActionEvent.ACTION_PERFORMED,
                                        "cancel");
            else
               action = new ActionEvent(dialogButtons[0],
                                        ActionEvent.ACTION_PERFORMED,
                                        "close");
            actionPerformed((ActionEvent) action);
         }
      });

      JPanel contentPane = (JPanel) getContentPane();
      contentPane.setLayout(new GridBagLayout());

      // Escape invokes cancel() when STYLE_OK_CANCEL_BUTTONS is set and close() otherwise.
      contentPane.registerKeyboardAction(this,
         ((style & STYLE_OK_CANCEL_BUTTONS) != 0) ? "cancel" : "close",
         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
         JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      GridBagConstraints gbc = new GridBagConstraints();

      if((style & STYLE_FORM_MARGINS) != 0)
      {
         gbc.insets.top = 5;
         gbc.insets.bottom = 5;
         gbc.insets.left = 5;
         gbc.insets.right = 5;
      }

      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridx = 0;
      gbc.gridy = 0;

      // createForm runs while the superclass is still being constructed, so it must not depend on
      // subclass field initializers.
      contentPane.add(createForm(), gbc);

      //

      int count = 2;

      if((style & STYLE_CLOSE_BUTTON) != 0)
         count = 1;

      dialogButtons = new JButton[count];

      count = dialogButtons.length;

      if((style & STYLE_HELP_BUTTON) != 0)
         ++count;

      int gap = 10;

      if((style & STYLE_BUTTONS_AT_RIGHT) != 0)
         gap = 5;

      JPanel buttonsPanel = new JPanel(new GridLayout(1, count, gap, 0));

      // Reuses the form's constraints, so every inset is reset explicitly.
      if((style & STYLE_BUTTONS_VGAP) != 0)
         gbc.insets.top = 15;
      else
         gbc.insets.top = 0; // restore default value.
      gbc.insets.bottom = 5;
      gbc.insets.left = 5;
      gbc.insets.right = 5;

      if((style & STYLE_BUTTONS_AT_RIGHT) != 0)
         gbc.anchor = GridBagConstraints.EAST;
      // default value: gbc.anchor = GridBagConstraints.CENTER;

      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      ++gbc.gridy;

      contentPane.add(buttonsPanel, gbc);

      count = 0;

      // Buttons are added in the order OK, Help, then Cancel/Close. count ends at 1 after OK, so
      // Cancel lands in dialogButtons[1].
      if((style & STYLE_OK_CANCEL_BUTTONS) != 0)
      {
         dialogButtons[count] = new JButton();
         DialogUtil.setOKText(dialogButtons[count]);
         dialogButtons[count].setActionCommand("ok");
         dialogButtons[count].addActionListener(this);
         buttonsPanel.add(dialogButtons[count]);
         ++count;
      }

      if((style & STYLE_HELP_BUTTON) != 0)
      {
         JButton button = new JButton();
         DialogUtil.setHelpText(button);
         buttonsPanel.add(button);

         String clazz = getClass().getName();
         if(clazz.indexOf('$') >= 0)
            // => call is made on behalf of derived, anonymous class
            // E.g., clazz = "com.obdelio.xmledit.view.Navigator$5"
            clazz = clazz.replace('$','.');
         // The resulting class name is the help identifier.
         DialogUtil.setHelpButton(button, clazz);
      }

      dialogButtons[count] = new JButton();

      if((style & STYLE_OK_CANCEL_BUTTONS) != 0)
      {
         DialogUtil.setCancelText(dialogButtons[count]);
         dialogButtons[count].setActionCommand("cancel");
      }
      else
      {
         DialogUtil.setCloseText(dialogButtons[count]);
         dialogButtons[count].setActionCommand("close");
      }

      dialogButtons[count].addActionListener(this);
      buttonsPanel.add(dialogButtons[count]);

      //

      pack();

      setResizable((style & STYLE_RESIZABLE) != 0);
   }

   /**
    * Create the form displayed by the dialog box.
    **/
   abstract protected Component createForm();

   /**
    * Perform action associated to button (or keystroke) whose identifier
    * (action command) is the name of a public method.
    *
    * @see JButton#setActionCommand
    **/
   public void actionPerformed(ActionEvent e)
   {
      // The action command must name a public no-argument method, which may be inherited.
      // Failures, including exceptions thrown by that method, are printed to System.err and not
      // propagated.
      String command = e.getActionCommand();

      if(command != null && command.length() > 0)
      {
         try
         {
            Method method = getClass().getMethod(command, NO_PARAMETER_TYPES);
            method.setAccessible(true);
            
            method.invoke(this, NO_ARGUMENTS);
         }
         catch(Exception x)
         {
            Throwable cause = x;
            // The method's own exception is reported rather than the reflection wrapper.
            if(x instanceof InvocationTargetException)
               cause = ((InvocationTargetException) x).getCause();

            System.err.println("Dialog box " + getClass().getName() +
               ": cannot invoke command '" + command + "':");
            System.err.println("Caught " + MiscUtil.detailedReason(cause));
         }
      }
   }

   /**
    * May be overridden by subclass. Default implementation throws
    * <code>RuntimeException</code>.
    **/
   public void ok()
   {
      throw new RuntimeException("ok() must be implemented by subclass");
   }
   
   /**
    * May be overridden by subclass. Default implementation throws
    * <code>RuntimeException</code>.
    **/
   public void cancel()
   {
      throw new RuntimeException("cancel() must be implemented by subclass");
   }

   /**
    * May be overridden by subclass. Default implementation throws
    * <code>RuntimeException</code>.
    **/
   public void close()
   {
      throw new RuntimeException("close() must be implemented by subclass");
   }

   private static final Class[] NO_PARAMETER_TYPES = new Class[0];

   private static final Object[] NO_ARGUMENTS = new Object[0];
}
