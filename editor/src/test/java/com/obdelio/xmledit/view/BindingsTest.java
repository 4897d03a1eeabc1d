package com.obdelio.xmledit.view;

import static org.junit.Assert.*;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.UserInput;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.JPanel;
import org.junit.Test;

public class BindingsTest
{
    /**
     * Remembers the parameter of its last execution.
     */
    static final class Recorder implements Command
    {
        String last;

        public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
        {
            return true;
        }

        public Object executeCommand(Gadget gadget, String parameter, int x, int y)
        {
            last = parameter;
            return null;
        }
    }

    /**
     * Registers a Recorder for each command of the default bindings that is not registered, so
     * that a DocumentView can be created.
     */
    static void registerDefaultCommands()
    {
        for (int i = 0; i < DefaultBindingSpecs.ALL.length; ++i) {
            String name = DefaultBindingSpecs.ALL[i].command;
            if (Commands.getCommand(name) == null) {
                Commands.register(name, new Recorder());
            }
        }
    }

    private static final JPanel SOURCE = new JPanel();
    private static final int CTRL = InputEvent.CTRL_MASK;

    private static boolean press(Bindings b, int keyCode, int modifiers, char c)
    {
        boolean handled = b.handleKeyEvent(
            new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, c));
        if (c != KeyEvent.CHAR_UNDEFINED) {
            b.handleKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0, modifiers,
                                          KeyEvent.VK_UNDEFINED, c));
        }
        return handled;
    }

    private static Binding binding(Command c, String parameter, UserInput... inputs)
    {
        return new Binding(inputs, null, c, parameter, null);
    }

    @Test
    public void keysCharsSequencesAndMouse()
    {
        Recorder r = new Recorder();
        Gadget gadget = new Gadget() {
                public void layout(int w, int h, boolean recursive) {}
                public void paint(Graphics g) {}
            };
        Bindings b = new Bindings(gadget, new Binding[] {
            binding(r, "left", UserInput.getKey(KeyEvent.VK_LEFT, 0)),
            binding(r, "selectLeft", UserInput.getKey(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK)),
            binding(r, "save", UserInput.getKey(KeyEvent.VK_X, CTRL),
                    UserInput.getKey(KeyEvent.VK_S, CTRL)),
            binding(r, "percent", UserInput.getChar('%')),
            binding(r, "click2", UserInput.get(InputEvent.BUTTON1_MASK, 0,
                                               MouseEvent.MOUSE_CLICKED, 2)),
        });

        press(b, KeyEvent.VK_LEFT, 0, KeyEvent.CHAR_UNDEFINED);
        assertEquals("left", r.last);
        press(b, KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK, KeyEvent.CHAR_UNDEFINED);
        assertEquals("selectLeft", r.last);

        // A sequence runs only when complete; a wrong second key cancels it.
        r.last = null;
        assertTrue(press(b, KeyEvent.VK_X, CTRL, KeyEvent.CHAR_UNDEFINED));
        assertNull(r.last);
        assertFalse(press(b, KeyEvent.VK_A, CTRL, KeyEvent.CHAR_UNDEFINED));
        press(b, KeyEvent.VK_S, CTRL, KeyEvent.CHAR_UNDEFINED);
        assertNull(r.last);
        press(b, KeyEvent.VK_X, CTRL, KeyEvent.CHAR_UNDEFINED);
        press(b, KeyEvent.VK_S, CTRL, KeyEvent.CHAR_UNDEFINED);
        assertEquals("save", r.last);

        // A char binding runs after its KEY_TYPED; an unbound char is not handled.
        press(b, KeyEvent.VK_5, InputEvent.SHIFT_MASK, '%');
        assertEquals("percent", r.last);
        assertFalse(press(b, KeyEvent.VK_A, 0, 'a'));

        // Mouse: the button is grabbed, the click count must match.
        MouseEvent click = new MouseEvent(SOURCE, MouseEvent.MOUSE_CLICKED, 0,
                                          InputEvent.BUTTON1_MASK, 5, 5, 1, false);
        assertTrue(b.grabsMouseButton(click));
        r.last = null;
        b.handleMouseEvent(click);
        assertNull(r.last);
        b.handleMouseEvent(new MouseEvent(SOURCE, MouseEvent.MOUSE_CLICKED, 0,
                                          InputEvent.BUTTON1_MASK, 5, 5, 2, false));
        assertEquals("click2", r.last);
        assertFalse(b.grabsMouseButton(new MouseEvent(SOURCE, MouseEvent.MOUSE_PRESSED, 0,
                                                      InputEvent.BUTTON3_MASK, 5, 5, 1, false)));
    }

    @Test
    public void documentViewAddsReplacesAndRemovesBindings()
    {
        registerDefaultCommands();
        Recorder a = new Recorder(), b = new Recorder();
        Commands.register("test.a", a);
        Commands.register("test.b", b);
        DocumentView view = new DocumentPane().getDocumentView();
        UserInput f12 = UserInput.getKey(KeyEvent.VK_F12, 0);

        view.addBindings(new BindingSpec[] { new BindingSpec(f12, "test.a", "1") });
        view.addBindings(new BindingSpec[] { new BindingSpec(f12, "test.b", "2") });
        assertNotNull(view.findBinding(a, "1"));
        assertNull(view.findBinding(b, "2"));

        view.replaceBindings(new BindingSpec[] { new BindingSpec(f12, "test.b", "2") });
        assertNull(view.findBinding(a, "1"));
        view.handleKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0,
                                         KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
        assertEquals("2", b.last);

        view.removeBindings(new BindingSpec[] { new BindingSpec(f12, "test.a", null) });
        assertNull(view.findBinding(b, "2"));

        try {
            view.addBindings(new BindingSpec[] { new BindingSpec(f12, "test.none", null) });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
