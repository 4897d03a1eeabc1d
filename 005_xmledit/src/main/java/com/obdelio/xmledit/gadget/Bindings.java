/*
 * Compiles a gadget's Binding list into three lookup tables and then sends mouse, keyboard and
 * application events to the Command each binding names. The constructor runs the three compile
 * steps once. After that the handlers only read those tables, except that keyboard handling keeps
 * a small state machine in instance fields from one call to the next. Mouse handling needs
 * grabsMouseButton to be called for an event before handleMouseEvent, because the first stores the
 * matching button group that the second searches. All three paths end in executeCommand, which
 * uses the gadget itself when a binding names no command and prints any Exception to System.err
 * instead of passing it on.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;

/**
 * Instances carry state from one event call to the next (activeMouseBinding and the keyboard
 * fields), so what a call does depends on the calls made before it.
 */
public final class Bindings
{
    // ----------------------------------------------------------------------
    // Mouse bindings
    // ----------------------------------------------------------------------
 
    /*
     *  One of the actions bound to a given mouse button + modifiers
     *  combination.
     */
    private static final class MouseActionInfo
    {
        /*
	 *  Id of the mouse event triggering this action.
         */
	public int mouseEventId;

        /*
         *  If mouseEventId is MouseEvent.MOUSE_CLICKED, number
         *  of clicks required to trigger the command.
         */
	public int mouseClickCount;

        /*
         * 1 of 2.
         */
        public Command command;
	/**
	 * Passed to the command as is; a null value is printed as no parameter by reportCommandError.
	 */
	public String parameter;

        /*
         * 2 of 2.
         */
        public MenuSpec menuSpec;

        /**
         * Copies the trigger data from the binding's first user input only; for a mouse binding no
         * later input in the array is read.
         */
        public MouseActionInfo(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            this.mouseEventId = userInput.getMouseEventId();
            this.mouseClickCount = userInput.getMouseClickCount();

            this.command = binding.getCommand();
            this.parameter = binding.getParameter();

            this.menuSpec = binding.getMenuSpec();
        }
    }

    /*
     *  Used when testing if a mouse button + modifiers combination
     *  is grabbed by some mouse binding(s) or not.
     */
    private static final class MouseBindingInfo
    {
        /*
         *  Mouse button | modifiers.
         */
	public int mouseButtonWithModifiers;

        /**
         * Grows by one for each new (event id, click count) pair through addAction, in insertion
         * order, which is the order handleMouseEvent searches.
         */
        public MouseActionInfo actions[];

        /**
         * Empty instance used only as the reusable lookup key in compileMouseBindings, where only
         * mouseButtonWithModifiers is set before each get.
         */
        public MouseBindingInfo()
        {
            // Empty
        }

        public MouseBindingInfo(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

	    // Button and modifier masks are ORed into one int, so masks 16 and 2 give the key 18,
	    // which grabsMouseButton compares with MouseEvent.getModifiers().
	    this.mouseButtonWithModifiers = (
                userInput.getMouseButton() | userInput.getModifiers());

            actions = new MouseActionInfo[] {
                new MouseActionInfo(binding)
            };
        }

        public void addAction(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            int mouseEventId = userInput.getMouseEventId();
            int mouseClickCount = userInput.getMouseClickCount();

            /*
             *  The first binding for a given event id and click count wins.
             */
            boolean duplicate = false;

            // Checks every stored action; because the click count is part of the match, a
            // single-click and a double-click MOUSE_CLICKED action can both live in one group.
            for (int i = 0; i < actions.length; i++) {
                MouseActionInfo action = actions[i];

                if (action.mouseEventId == mouseEventId &&
                    action.mouseClickCount == mouseClickCount) {
                    duplicate = true;
                    break;
                }
            }

            if (duplicate) {
                // Ignore
            } else {
                // Appending at the end keeps earlier bindings ahead of later ones in the search
                // order used by handleMouseEvent.
                MouseActionInfo tmp[] = new MouseActionInfo[
                    actions.length + 1];
                System.arraycopy(actions, 0, tmp, 0, actions.length);
                tmp[actions.length] = new MouseActionInfo(binding);

                actions = tmp;
            }
        }

        /**
         * hashCode and equals use only the combined mask, so the mutable lookupKey finds a stored
         * group whatever actions that group holds.
         */
        public int hashCode()
        {
            return mouseButtonWithModifiers;
        }

        public boolean equals(Object obj)
        {
	    if (obj == null || !(obj instanceof MouseBindingInfo)) {
		return false;
	    }

	    return (this.mouseButtonWithModifiers ==
                    ((MouseBindingInfo) obj).mouseButtonWithModifiers);
        }
    }

    // ----------------------------------------------------------------------
    // Keyboard bindings
    // ----------------------------------------------------------------------

    /*
     *  Used for mapping (state, userInput) to StateInfo.
     */
    private static final class StateInfoKey
    {
	public int state;
        public UserInput userInput;

        public StateInfoKey()
        {
            // Empty
        }

        /**
         * Used for keys that are actually stored in the accept map; acceptProbe is overwritten on
         * every step, so it is never stored itself.
         */
        public StateInfoKey(int state, UserInput userInput)
        {
            this.state = state;
            this.userInput = userInput;
        }

        /**
         * Equality rests on UserInput.equals, so two bindings whose inputs compare equal from the
         * same state share one transition, and with it a common prefix in the automaton.
         */
        public int hashCode()
        {
	    return (this.state ^ this.userInput.hashCode());
        }

        public boolean equals(Object obj)
        {
	    if (obj == null || !(obj instanceof StateInfoKey)) {
		return false;
	    }

            StateInfoKey key = (StateInfoKey) obj;

	    return (this.state == key.state &&
                    this.userInput.equals(key.userInput));
        }
    }

    /**
     * One transition of the keyboard automaton, taken when the automaton is in state and the key
     * it is indexed under arrives; it either moves to nextState or, when isAccepting, fires
     * command.
     */
    private static final class StateInfo
    {
        // 1 of 3 ------------------------------------------------------------

        /*
         *  -1 when out of any sequence -- for ex. at the begining of
         *  sequence.
         */
        public int state;

        // 2 of 3 ------------------------------------------------------------

        public int nextState;
        /**
         * Set only on the transition built for a binding's last input; command and parameter stay
         * null on every other transition.
         */
        public boolean isAccepting;
        /**
         * True when that last input has a defined keyChar, which makes handleKeyEvent hold the
         * command until the following KEY_TYPED event.
         */
        public boolean onKeyTyped;

        // 3 of 3 ------------------------------------------------------------

        public Command command;
	public String parameter;
    }

    /*
     *  Used for mapping keyCode (or keyChar) to StateInfo's.
     */
    private static final class KeyBindingInfo
    {
	/*
         *  Either keyChar in bits 63-48, or keyCode in bits 47-32
         *  and modifiers in bits 31-0.
         */
	public long keyCharOrCode;

        /**
         * Every transition triggered by this key, one for each source state; handleKeyEvent takes
         * the first entry whose state equals the current state.
         */
        public StateInfo states[];

        /**
         * Empty instance that serves as the shared probe whose keyCharOrCode is overwritten before
         * each HashMap lookup.
         */
        public KeyBindingInfo()
        {
            // Empty
        }

        public KeyBindingInfo(long keyCharOrCode, StateInfo initial)
        {
            this.keyCharOrCode = keyCharOrCode;

            states = new StateInfo[] {
                initial
            };
        }

        /**
         * Appends, so transitions compiled earlier (from longer bindings, given the sort) come
         * first in the search.
         */
        public void addState(StateInfo state)
        {
            StateInfo tmp[] = new StateInfo[states.length + 1];
            System.arraycopy(states, 0, tmp, 0, states.length);
            tmp[states.length] = state;

            states = tmp;
        }

        /**
         * Uses only the low 32 bits; equals compares all 64 bits, so a lookup still hits only an
         * exact match.
         */
        public int hashCode()
        {
	    return (int) this.keyCharOrCode;
        }

        public boolean equals(Object obj)
        {
	    if (obj == null || !(obj instanceof KeyBindingInfo)) {
		return false;
	    }

	    return (this.keyCharOrCode ==
                    ((KeyBindingInfo) obj).keyCharOrCode);
        }
    }

    // ----------------------------------------------------------------------
    // Application events
    // ----------------------------------------------------------------------

    /*
     *  Used for handling application events.
     */
    private static final class AppEventBindingInfo
    {
	/**
	 * Compared with AppEvent.getName() using equals; never null, because compileAppEventBindings
	 * skips bindings without a name.
	 */
	public String appEventName;

        public Command command;
	public String parameter;

        public AppEventBindingInfo(Binding binding)
        {
            this.appEventName = binding.getAppEventName();

            this.command = binding.getCommand();
            this.parameter = binding.getParameter();
        }
    }

    // ----------------------------------------------------------------------
    // Bindings.BindingCompare
    // ----------------------------------------------------------------------

    /*
     *  Used for sorting bindings so that longer input sequences come first.
     */
    private static class BindingCompare implements Comparator
    {
        /*
         *  Bindings having more user inputs sort first.
         */
        public int compare(Object arg1, Object arg2)
        {
            // A null user-input array counts as length 0, so bindings with no user inputs sort
            // last.
            UserInput userInputs1[] = ((Binding) arg1).getUserInputs();
            UserInput userInputs2[] = ((Binding) arg2).getUserInputs();

            int len1 = (userInputs1 != null ? userInputs1.length : 0);
            int len2 = (userInputs2 != null ? userInputs2.length : 0);

    	    // The negated difference sorts by descending length: for lengths 3 and 1 it returns
    	    // -2, putting the 3-input binding first. Arrays.sort on objects is stable, so bindings
    	    // of equal length keep their given order.
    	    return -(len1 - len2);
        }
    }

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private static BindingCompare bindingCompare = new BindingCompare();

    private Gadget gadget;

    /**
     * The caller's array, stored and returned by getAll in its original order; keyboard
     * compilation sorts only a clone of it.
     */
    private Binding bindings[];

    /**
     * One entry per distinct button-plus-modifiers combination, in HashMap iteration order.
     */
    private MouseBindingInfo mouseBindings[];
    /**
     * Each key maps to itself, so a probe with the same keyCharOrCode gets back the stored entry
     * and its states.
     */
    private HashMap keyBindings; // KeyBindingInfo ==> KeyBindingInfo
    /**
     * At most one entry per event name.
     */
    private AppEventBindingInfo appEventBindings[];

    /*
     *  Set by grabsMouseButton() and used by handleMouseEvent().
     */
    private MouseBindingInfo activeMouseBinding = null;

    /*
     *  keyDown/keyUp state-machine handling a complex
     *  keyboard bindings for commands.
     */
    private int state = -1;
    /**
     * Number of matched KEY_PRESSED events whose KEY_RELEASED is still to be swallowed: raised by
     * one for each match, lowered by one for each release, and set to zero when a press matches
     * nothing.
     */
    private int consumeKeyReleased = 0;
    /**
     * Set after a matched press that carries a keyChar, so the KEY_TYPED that follows it is
     * swallowed too.
     */
    private boolean consumeKeyTyped = false;
    /**
     * Accepting transition whose command waits for the next KEY_TYPED. It is set only on the
     * keyChar path, which also sets consumeKeyTyped, so the next KEY_TYPED runs it unless another
     * press comes first.
     */
    private StateInfo pendingAcceptingStateInfo = null;
    /**
     * Shared by compileKeyboardBindings and handleKeyEvent as a lookup key only; it is never put
     * into keyBindings.
     */
    private KeyBindingInfo probe = new KeyBindingInfo();

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public Bindings(Gadget gadget, Binding bindings[])
    {
        this.gadget = gadget;
        this.bindings = bindings;

        // Each compile step reads the same array and fills only its own table, so the three calls
        // do not depend on one another's results.
        compileMouseBindings(bindings);
        compileKeyboardBindings(bindings);
        compileAppEventBindings(bindings);
    }

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public Gadget getGadget()
    {
        return gadget;
    }

    public Binding[] getAll()
    {
        // Returns the stored array itself, in the caller's order.
        return bindings;
    }

    // ----------------------------------------------------------------------
    // Patterns: mouse buttons
    // ----------------------------------------------------------------------

    private void compileMouseBindings(Binding bindings[])
    {
        // Groups bindings by button plus modifiers; lookupKey is reused for every get, and only
        // fresh MouseBindingInfo objects are stored.
        HashMap bindingsMap = new HashMap();
        MouseBindingInfo lookupKey = new MouseBindingInfo();

        for (int i = 0; i < bindings.length; i++) {
            Binding binding = bindings[i];

            UserInput userInputs[] = binding.getUserInputs();

            if (userInputs == null) {
                continue;
            }

            // Only the first input decides whether a binding is a mouse or a keyboard binding, and
            // for a mouse binding only that input is compiled.
            UserInput userInput = userInputs[0];

            // Mouse event id 508 marks a keyboard user input.
            if (userInput.getMouseEventId() == 508) {
                continue;
            }

            lookupKey.mouseButtonWithModifiers = (
                userInput.getMouseButton() | userInput.getModifiers());

            MouseBindingInfo mouseBinding = (MouseBindingInfo)
                bindingsMap.get(lookupKey);

            // The first binding for a combination creates its group; later ones go through
            // addAction, which drops repeats of an (event id, click count) pair.
            if (mouseBinding == null) {
                mouseBinding = new MouseBindingInfo(binding);
                bindingsMap.put(mouseBinding, mouseBinding);
            } else {
                mouseBinding.addAction(binding);
            }
        }

        // Array order follows HashMap iteration, which is unspecified; groups have distinct keys,
        // so the first-match scan in grabsMouseButton finds the same group either way.
        mouseBindings = new MouseBindingInfo[bindingsMap.size()];
        bindingsMap.values().toArray(mouseBindings);
    }

    // ----------------------------------------------------------------------
    // Patterns: keyboard patterns
    // ----------------------------------------------------------------------

    private void compileKeyboardBindings(Binding bindings[])
    {
        keyBindings = new HashMap();

        // Build a keyboard automaton ----------------------------------------
	// A bit tricky to do...

        /*
         *  Mapping StateInfoKey ==> StateInfo.
         */
        HashMap accept = new HashMap();
        // accept indexes transitions by (source state, input) and lives only during compilation,
        // while keyBindings indexes the same StateInfo objects by key for lookup at event time.
        StateInfoKey acceptProbe = new StateInfoKey();

        /*
         *  Next state number to be allocated.
         */
        int nextState = 0;

        /*
         *  The resulting StateInfo table depends on the order in which
         *  bindings are visited, so sort the bindings to compile the
         *  longer sequences first.
         */
        bindings = bindings.clone();
        // With A B compiled first, A from state -1 becomes a non-accepting transition to state 0.
        // A later binding of just A then finds that transition, follows it and ends without
        // marking anything accepting, so it never fires. This sort lets the longer sequence keep
        // the shared prefix.
        Arrays.sort(bindings, bindingCompare);

        for (int i = 0; i < bindings.length; i++) {
            Binding binding = bindings[i];

            UserInput userInputs[] = binding.getUserInputs();

            if (userInputs == null) {
                continue;
            }

            UserInput userInput = userInputs[0];

            // Mouse event id 508 marks a keyboard user input.
            if (userInput.getMouseEventId() != 508) {
                continue;
            }

            // Every sequence starts from -1, the state handleKeyEvent goes back to after a command
            // or a mismatch.
            int state = -1; /*START*/

            // Walks the sequence, following an existing transition while the prefix is shared
            // (Follow) and creating new transitions once the path leaves it (Push).
            for (int k = 0; k < userInputs.length; k++) {
                UserInput firstUserInput = userInputs[k];

                // Look up accept[[(state, userInput)]]: -----------------------

                acceptProbe.state = state;
                acceptProbe.userInput = firstUserInput;

                StateInfo stateInfo = (StateInfo) accept.get(acceptProbe);

                if (stateInfo == null) {
                    // Push: ---------------------------------------------------

                    /*
                     *  Accept[[(state, userInput)]] = nextState++.
                     */
                    boolean useKeyTyped = (firstUserInput.getKeyChar()
                                           != KeyEvent.CHAR_UNDEFINED);

                    // nextState is the number this new transition leads to; one is taken even for
                    // an accepting transition, where handleKeyEvent never reads it.
                    stateInfo = new StateInfo();
                    stateInfo.state = state;
                    stateInfo.nextState = nextState;

                    // Only a sequence's last input carries the command; the inputs before it
                    // produce non-accepting transitions.
                    if (k == userInputs.length - 1) {
                        stateInfo.isAccepting = true;
                        stateInfo.onKeyTyped = useKeyTyped;

                        stateInfo.command = binding.getCommand();
                        stateInfo.parameter = binding.getParameter();
                    }

                    // A fresh key object is stored because acceptProbe is overwritten on the next
                    // step.
                    accept.put(new StateInfoKey(state, firstUserInput),
                               stateInfo);

                    // Hence index this StateInfo also by keyChar or keyCode+
                    // modifier: ----------------------------------------------

                    if (useKeyTyped) {
                        // A keyChar goes in bits 63-48 with no modifiers, so it matches whatever
                        // modifiers are held. A keyCode uses (keyCode << 32) | modifiers: keyCode
                        // 10 with modifiers 2 gives 42949672962.
                        probe.keyCharOrCode = (
                            ((long) firstUserInput.getKeyChar()) << 48);
                    } else {
                        // keyCode+modifier
                        probe.keyCharOrCode = (
                            (((long) firstUserInput.getKeyCode()) << 32 |
                              firstUserInput.getModifiers()));
                    }

                    // One key can have transitions from several source states, so an existing
                    // entry gains this one instead of being replaced.
                    KeyBindingInfo key = (KeyBindingInfo)
                        keyBindings.get(probe);

                    if (key == null) {
                        key = new KeyBindingInfo(probe.keyCharOrCode, stateInfo);
                        keyBindings.put(key, key);
                    } else {
                        key.addState(stateInfo);
                    }

                    // Moves to the state just allocated and advances the counter, so the next new
                    // transition gets a fresh number.
                    state = nextState++;
                } else {
                    // Follow: -------------------------------------------------

                    state = stateInfo.nextState;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Patterns: application events
    // ----------------------------------------------------------------------

    private void compileAppEventBindings(Binding bindings[])
    {
        // Keyed by event name: a later binding with the same name replaces an earlier one, so the
        // last one in array order wins, whereas for mouse bindings the first wins.
        HashMap bindingsMap = new HashMap();

        for (int i = 0; i < bindings.length; i++) {
            Binding binding = bindings[i];

            String appEventName = binding.getAppEventName();

            if (appEventName == null) {
                continue;
            }

            bindingsMap.put(appEventName,
                            new AppEventBindingInfo(binding));
        }

        appEventBindings = new AppEventBindingInfo[bindingsMap.size()];
        bindingsMap.values().toArray(appEventBindings);
    }

    // ----------------------------------------------------------------------
    // Handling mouse button bindings, keyboard bindings
    // ----------------------------------------------------------------------

    /*
     *  Returns true if some mouse binding grabs the button and modifiers
     *  of this event.
     */
    public boolean grabsMouseButton(MouseEvent event)
    {
	// The event's full modifier mask, button bits included, must equal a stored button|modifiers
	// value exactly, so one extra held modifier stops the group from matching.
	int mouseButtonWithModifiers = event.getModifiers();

        // Cleared first, so a failed check leaves no group from an earlier event for
        // handleMouseEvent to act on.
        activeMouseBinding = null;

	for (int i = 0; i < mouseBindings.length; i++) {
	    if (mouseBindings[i].mouseButtonWithModifiers ==
                mouseButtonWithModifiers) {
                // Kept for the handleMouseEvent calls that follow, until the next grabsMouseButton
                // call.
                activeMouseBinding = mouseBindings[i];
                return true;
            }
	}

        return false;
    }

    /**
     * Runs the first action in the group that the last grabsMouseButton call stored and whose
     * event id matches. For MOUSE_CLICKED the click count must match too, so a double click (count
     * 2) fires only an action compiled with count 2. Does nothing when no group is stored or no
     * action matches.
     */
    public void handleMouseEvent(MouseEvent event)
    {
        MouseActionInfo action = null;

        if (activeMouseBinding != null) {
            MouseActionInfo actions[] = activeMouseBinding.actions;

            int eventId = event.getID();
            int clickCount = event.getClickCount();

            for (int i = 0; i < actions.length; i++) {
                MouseActionInfo tmp = actions[i];

                if (tmp.mouseEventId == eventId) {
                    if (eventId == MouseEvent.MOUSE_CLICKED) {
                        if (tmp.mouseClickCount == clickCount) {
                             action = tmp;
                             break;
                        }
                    } else {
                        action = tmp;
                        break;
                    }
                }
            }
        }

        if (action == null) {
            return;
        }

        int x = event.getX();
        int y = event.getY();

        // A binding with a menu spec shows that menu at the event position instead of running a
        // command.
        if (action.menuSpec == null) {
            Command command = action.command;

            // With no command of its own, the binding is run by the gadget, which is then both the
            // command and its target.
            if (command == null) {
                command = gadget;
            }

            executeCommand(event, command, action.parameter, x, y);
        } else {
            gadget.showMenu(action.menuSpec, x, y);
        }
    }

    /**
     * Calls prepareCommand first and executeCommand only if it returns true. Returns the command's
     * result, or null when preparation returns false or an Exception is thrown; the exception is
     * reported, not passed on.
     */
    private Object executeCommand(EventObject event,
                                Command command, String parameter,
                                int x, int y)
    {
        try {
            if (command.prepareCommand(gadget, parameter, x, y)) {
                return command.executeCommand(gadget, parameter, x, y);
            }
        } catch (Exception e) {
            reportCommandError(e, command, parameter);
        }
        return null;
    }

    /**
     *  Writes to System.err a short description of an exception thrown
     *  during the execution of a command.
     *
     *  @param e the exception thrown by command.
     *  @param command the command.
     *  @param parameter the parameter of command; may be null.
     */
    public static final void reportCommandError(Exception e,
                                                Command command,
                                                String parameter)
    {
        String parameterStr;

        // A null parameter is printed as no parameter; any other value is printed in quotes.
        if (parameter == null) {
            parameterStr = "no parameter";
        } else {
            parameterStr = new StringBuffer().
                append("parameter '").
                append(parameter).
                append("'").
                toString();
        }

        System.err.println(new StringBuffer().
                           append("Execution of command ").
                           append(command.getClass().getName()).
                           append("\n").
                           append("with ").
                           append(parameterStr).
                           append("\n").
                           append("has thrown a ").
                           append(e.getClass().getName()).
                           append(" exception.").
                           toString());
        System.err.println("----------------------------------------");
        // The stack trace also goes to System.err, between the two separator lines.
        e.printStackTrace();
        System.err.println("----------------------------------------");
    }

    /*
     *  Returns true if this event has been consumed by the keyboard
     *  bindings.
     */
    public boolean handleKeyEvent(KeyEvent event)
    {
        // Bare modifier keys return false before any state is touched, so holding Shift or Control
        // during a sequence neither resets nor advances it.
        int keyCode = event.getKeyCode();

        switch (keyCode) {
        case KeyEvent.VK_SHIFT:
        case KeyEvent.VK_CONTROL:
        case KeyEvent.VK_ALT:
        case KeyEvent.VK_META:
        case KeyEvent.VK_ALT_GRAPH:
            /*
             *  Let KeyEvents for single modifiers flow.
             */
            return false;
        default:
            break;
        }

        int id = event.getID();

        boolean result = false;

        switch (id) {
        case KeyEvent.KEY_TYPED: // -------------------------------------------
            // Swallows only the KEY_TYPED that follows a matched press with a keyChar. It then
            // runs any command held for it, clearing the pending field first so the command runs
            // once.
            if (this.consumeKeyTyped) {
                this.consumeKeyTyped = false;
                result = true;

                if (this.pendingAcceptingStateInfo != null) {
                    StateInfo temp = this.pendingAcceptingStateInfo;
                    this.pendingAcceptingStateInfo = null;

                    executeCommand(event, temp);
                }
            }
            break;

        case KeyEvent.KEY_PRESSED: // ------------------------------------------
            /*
             *  Look up a transition first by keyCode+modifiers, then
             *  by keyChar.
             */

            StateInfo accept = null;
            KeyBindingInfo key;

            // Same encoding as compileKeyboardBindings, so on this path only keyCode bindings with
            // exactly these modifiers match.
            probe.keyCharOrCode = ((((long) keyCode) << 32) | event.getModifiers());
            key = (KeyBindingInfo) keyBindings.get(probe);

            if (key != null) {
                StateInfo states[] = key.states;
                // Only a transition leaving the current state counts; a key bound only inside some
                // other sequence is treated as unbound here.
                int theState = this.state;

                for (int i = 0; i < states.length; i++) {
                    if (states[i].state == theState) {
                        accept = states[i];
                        break;
                    }
                }
            }

            // Falls back to the keyChar, which ignores modifiers, only when no keyCode transition
            // fits the current state.
            if (accept == null) {
                /*
                 *  Here we check keyChar.
                 */
                char keyChar = event.getKeyChar();

                if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                    probe.keyCharOrCode = (((long) keyChar) << 48);
                    key = (KeyBindingInfo) keyBindings.get(probe);
                } else {
                    // No keyChar: no keyChar binding can match.

                    key = null;
                }

                if (key != null) {
                    StateInfo states[] = key.states;
                    int theState = this.state;

                    for (int i = 0; i < states.length; i++) {
                        if (states[i].state == theState) {
                            accept = states[i];
                            break;
                        }
                    }
                }
            }

            // A mismatch ends any sequence in progress and clears the release, typed and
            // pending-command bookkeeping; result stays false, so the event is not consumed.
            if (accept == null) {
                /*
                 *  not found...
                 */
                this.state = -1; /*START*/
                this.consumeKeyReleased = 0;
                this.consumeKeyTyped = false;
                this.pendingAcceptingStateInfo = null;
                break;
            }

            /*
             *  found 1) in normal or 2) in accepting state.
             */
	    if (accept.isAccepting) {
                /*
                 *  execute command: keyChar only after KEY_TYPED, on rest
                 *  now.
                 */
		this.state = -1; /*START*/

                if (accept.onKeyTyped) {
                    this.pendingAcceptingStateInfo = accept;
                } else {
                    executeCommand(event, accept);
                }
	    } else {
                /*
                 *  Wait for the next user input of the sequence.
                 */
                this.state = accept.nextState;
            }

            // Every matched press, whether it ends a sequence or not, swallows its release and, if
            // it produces a character, its KEY_TYPED. A two-key sequence thus consumes both
            // presses, both releases and any typed characters.
            this.consumeKeyReleased++;

            if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                this.consumeKeyTyped = true;
            }

            result = true;
            break;

        case KeyEvent.KEY_RELEASED: // -----------------------------------------
            // Releases are swallowed only while the counter is positive, so releases after the
            // counter was set to zero by a mismatch pass through.
            if (this.consumeKeyReleased > 0) {
                this.consumeKeyReleased--;
                result = true;
            }
            break;
        }

        return result;
    }

    /**
     * Keyboard commands get -1, -1 as coordinates, and a binding with no command is run by the
     * gadget.
     */
    private void executeCommand(EventObject event, StateInfo stateInfo)
    {
        Command command = stateInfo.command;

        if (command == null) {
            command = gadget;
        }

	executeCommand(event, command, stateInfo.parameter, -1, -1);
    }

    // ----------------------------------------------------------------------
    // Handling application events
    // ----------------------------------------------------------------------

    public boolean isAppEventHandler(AppEvent event)
    {
        String eventName = event.getName();

        // Exact, case-sensitive name comparison; returns true at the first binding with this name.
        for (int i = 0; i < appEventBindings.length; i++) {
            if (appEventBindings[i].appEventName.equals(eventName)) {
                return true;
            }
        }

        return false;
    }

    /*
     *  Handle application event.
     */
    public Object handleAppEvent(AppEvent event)
    {
        // Finds the binding for the event name; returns null if there is none, otherwise whatever
        // executeCommand returns.
        AppEventBindingInfo appEventBinding = null;
        String eventName = event.getName();

        for (int i = 0; i < appEventBindings.length; i++) {
            if (appEventBindings[i].appEventName.equals(eventName)) {
                appEventBinding = appEventBindings[i];
                break;
            }
        }

        if (appEventBinding == null) {
            return null;
        }

        Command command = appEventBinding.command;

        if (command == null) {
            command = gadget;
        }

	String parameter = appEventBinding.parameter;

        // Replaces %{key} variables with the event's Info values: parameter "open %{path}" with
        // Info path=x.xml becomes "open x.xml". A null parameter is passed on as null.
        if (parameter != null) {
            parameter = event.substituteVariables(parameter);
        }

        // Coordinates are -1, -1 when the event was built without a point, as the point-less
        // AppEvent constructor sets them.
        return executeCommand(event,
		       command, parameter,
		       event.getX(), event.getY());
    }
}
