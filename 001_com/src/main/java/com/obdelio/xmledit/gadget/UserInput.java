package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;

/**
 * One user input triggering a binding: a key (key code and modifiers, or a typed char) or a
 * mouse event (button, modifiers, event id and click count). The AWT modifier masks of
 * InputEvent.getModifiers() are used.
 */
public final class UserInput
{
    /**
     * Mouse event id of a keyboard input.
     */
    public static final int KEY = 508;

    private static final String[] MOUSE_EVENTS = {
        "Clicked", "Pressed", "Released", "Moved", "Entered", "Exited", "Dragged"
    };

    private int keyCode;
    private char keyChar;
    private int modifiers;
    private int mouseButton;
    private int mouseEventId;
    private int mouseClickCount;

    private UserInput(int keyCode, char keyChar, int modifiers,
                      int mouseButton, int mouseEventId, int mouseClickCount)
    {
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.modifiers = modifiers;
        this.mouseButton = mouseButton;
        this.mouseEventId = mouseEventId;
        this.mouseClickCount = mouseClickCount;
    }

    /**
     * A mouse input with a click count of 1.
     *
     * @param mouseButton InputEvent.BUTTON1_MASK, BUTTON2_MASK or BUTTON3_MASK
     * @param modifiers SHIFT_MASK, CTRL_MASK, ... or 0
     * @param mouseEventId MouseEvent.MOUSE_PRESSED, MOUSE_CLICKED, ...
     */
    public static UserInput get(int mouseButton, int modifiers, int mouseEventId)
    {
        return get(mouseButton, modifiers, mouseEventId, 1);
    }

    public static UserInput get(int mouseButton, int modifiers, int mouseEventId,
                                int mouseClickCount)
    {
        return new UserInput(0, KeyEvent.CHAR_UNDEFINED, modifiers,
                             mouseButton, mouseEventId, mouseClickCount);
    }

    /**
     * A key pressed with these modifiers.
     */
    public static UserInput getKey(int keyCode, int modifiers)
    {
        return new UserInput(keyCode, KeyEvent.CHAR_UNDEFINED, modifiers, 0, KEY, 0);
    }

    /**
     * A typed character, whatever the modifiers.
     */
    public static UserInput getChar(char keyChar)
    {
        return new UserInput(0, keyChar, 0, 0, KEY, 0);
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    /**
     * KeyEvent.CHAR_UNDEFINED unless this input is a typed character.
     */
    public char getKeyChar()
    {
        return keyChar;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public int getMouseButton()
    {
        return mouseButton;
    }

    /**
     * {@link #KEY} for a keyboard input.
     */
    public int getMouseEventId()
    {
        return mouseEventId;
    }

    public int getMouseClickCount()
    {
        return mouseClickCount;
    }

    public int hashCode()
    {
        return (keyCode << 16) ^ keyChar ^ (modifiers << 8) ^ (mouseButton << 4)
            ^ mouseEventId ^ (mouseClickCount << 24);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof UserInput)) {
            return false;
        }
        UserInput u = (UserInput) o;
        return keyCode == u.keyCode && keyChar == u.keyChar && modifiers == u.modifiers &&
            mouseButton == u.mouseButton && mouseEventId == u.mouseEventId &&
            mouseClickCount == u.mouseClickCount;
    }

    /**
     * For example "Ctrl+Shift+Left", "'a'", "Button1 Pressed" or "Ctrl+Button1 Clicked 2".
     */
    public String toString()
    {
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            return "'" + keyChar + "'";
        }
        String mods = KeyEvent.getKeyModifiersText(modifiers);
        if (mods.length() > 0) {
            mods += "+";
        }
        if (mouseEventId == KEY) {
            return mods + KeyEvent.getKeyText(keyCode);
        }
        int button = (mouseButton & 16) != 0 ? 1 : (mouseButton & 8) != 0 ? 2 : 3;
        String s = mods + "Button" + button + " " + MOUSE_EVENTS[mouseEventId - 500];
        return mouseClickCount > 1 ? s + " " + mouseClickCount : s;
    }
}
