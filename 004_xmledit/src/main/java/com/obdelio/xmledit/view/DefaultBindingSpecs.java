/*
 * Builds the static ALL array of default bindings from three flat tables. Each MOVES pair yields
 * two specs: moveDotTo without modifier and selectTo with Shift. Each KEYS row of four yields one
 * key spec, and each MOUSE row of five yields one mouse spec. The specs hold command names only,
 * and BindingSpec.toBinding resolves them later.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.UserInput;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The bindings a {@link DocumentView} starts with. Every command they name must be registered
 * (e.g. by command.RegisterAll) before the first DocumentView is created.
 */
public final class DefaultBindingSpecs
{
    /**
     * Modifier masks used in the tables below; 0 means no modifier.
     */
    private static final int SHIFT = InputEvent.SHIFT_MASK;
    private static final int CTRL = InputEvent.CTRL_MASK;
    private static final int BUTTON1 = InputEvent.BUTTON1_MASK;
    private static final int BUTTON3 = InputEvent.BUTTON3_MASK;

    /**
     * Pairs of key code and moveDotTo/selectTo parameter: without modifier, the key moves the
     * dot; with Shift, it extends the text selection.
     */
    private static final Object[] MOVES = {
        KeyEvent.VK_LEFT, "previousChar",
        KeyEvent.VK_RIGHT, "nextChar",
        KeyEvent.VK_UP, "previousLine",
        KeyEvent.VK_DOWN, "nextLine",
        KeyEvent.VK_HOME, "lineBegin",
        KeyEvent.VK_END, "lineEnd",
        KeyEvent.VK_PAGE_UP, "previousPage",
        KeyEvent.VK_PAGE_DOWN, "nextPage",
    };

    /**
     * Key code, modifiers, command name and parameter.
     */
    private static final Object[] KEYS = {
        KeyEvent.VK_LEFT, CTRL, "moveDotTo", "previousWord",
        KeyEvent.VK_RIGHT, CTRL, "moveDotTo", "nextWord",
        KeyEvent.VK_HOME, CTRL, "moveDotTo", "fileBegin",
        KeyEvent.VK_END, CTRL, "moveDotTo", "fileEnd",
        KeyEvent.VK_UP, CTRL, "selectNode", "parent",
        KeyEvent.VK_DOWN, CTRL, "selectNode", "child",
        KeyEvent.VK_BACK_SPACE, 0, "deleteSelectionOrDeleteChar", "backwards",
        KeyEvent.VK_DELETE, 0, "deleteSelectionOrDeleteChar", null,
        KeyEvent.VK_ENTER, 0, "insertControlCharOrSplit", "\n",
        KeyEvent.VK_TAB, 0, "insertControlChar", "\t",
        KeyEvent.VK_INSERT, 0, "overwriteMode", "toggle",
        KeyEvent.VK_ESCAPE, 0, "cancelSelection", null,
        KeyEvent.VK_X, CTRL, "cut", null,
        KeyEvent.VK_C, CTRL, "copy", null,
        KeyEvent.VK_V, CTRL, "paste", "toOrInto",
        KeyEvent.VK_Z, CTRL, "undo", null,
        KeyEvent.VK_Y, CTRL, "redo", null,
        KeyEvent.VK_I, CTRL, "insert", "after[implicitElement]",
        KeyEvent.VK_T, CTRL, "convert", null,
        KeyEvent.VK_J, CTRL, "join", "[implicitElement]",
        KeyEvent.VK_F, CTRL, "search", null,
        KeyEvent.VK_R, CTRL, "searchReplace", null,
        KeyEvent.VK_F10, SHIFT, "editMenu", null,
        KeyEvent.VK_F1, 0, "listBindings", null,
        KeyEvent.VK_F2, 0, "execute", null,
        KeyEvent.VK_F5, 0, "refresh", "[implicitDocument]",
        KeyEvent.VK_F9, 0, "checkValidity", null,
    };

    /**
     * Button, modifiers, mouse event id, command name and parameter.
     */
    private static final Object[] MOUSE = {
        BUTTON1, 0, MouseEvent.MOUSE_PRESSED, "selectAt", "begin",
        BUTTON1, 0, MouseEvent.MOUSE_DRAGGED, "selectAt", "extend",
        BUTTON1, 0, MouseEvent.MOUSE_RELEASED, "selectAt", "end",
        BUTTON1, SHIFT, MouseEvent.MOUSE_PRESSED, "selectAt", null,
        BUTTON1, CTRL, MouseEvent.MOUSE_PRESSED, "selectNodeAt", null,
        BUTTON3, 0, MouseEvent.MOUSE_PRESSED, "editMenu", null,
    };

    /**
     * The tables must keep their exact stride. A missing entry shifts every later row and makes
     * the casts in the static block throw ClassCastException, or leaves trailing slots of ALL
     * null.
     */
    public static final BindingSpec[] ALL;

    static {
        // With 16 MOVES entries, 27 KEYS rows and 6 MOUSE rows, ALL holds 2*8 + 27 + 6 = 49 specs.
        int moves = MOVES.length/2, keys = KEYS.length/4, mouse = MOUSE.length/5;
        ALL = new BindingSpec[2*moves + keys + mouse];
        int n = 0;
        for (int i = 0; i < MOVES.length; i += 2) {
            // The table holds boxed Integers; the cast unboxes the key code so that the same code
            // serves both specs.
            int keyCode = (Integer) MOVES[i];
            // The unmodified key moves the dot and the Shift variant just below extends the
            // selection, both with the same parameter.
            ALL[n++] = new BindingSpec(UserInput.getKey(keyCode, 0), "moveDotTo",
                                       (String) MOVES[i+1]);
            ALL[n++] = new BindingSpec(UserInput.getKey(keyCode, SHIFT), "selectTo",
                                       (String) MOVES[i+1]);
        }
        // n continues from where the MOVES loop stopped, so the key specs follow the move specs in
        // ALL.
        for (int i = 0; i < KEYS.length; i += 4) {
            ALL[n++] = new BindingSpec(UserInput.getKey((Integer) KEYS[i], (Integer) KEYS[i+1]),
                                       (String) KEYS[i+2], (String) KEYS[i+3]);
        }
        for (int i = 0; i < MOUSE.length; i += 5) {
            // UserInput.get receives the button mask, the modifiers and the mouse event id, in
            // that order.
            ALL[n++] = new BindingSpec(UserInput.get((Integer) MOUSE[i], (Integer) MOUSE[i+1],
                                                     (Integer) MOUSE[i+2]),
                                       (String) MOUSE[i+3], (String) MOUSE[i+4]);
        }
    }

    /**
     * Holds only static data, so it is never instantiated.
     */
    private DefaultBindingSpecs()
    {
    }
}
