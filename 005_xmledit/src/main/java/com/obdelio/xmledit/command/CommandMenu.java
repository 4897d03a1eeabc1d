/*
 * Builds a popup menu once, at construction, from an optional custom menu merged with a fixed list
 * of edit items, and shows it in a document view when executed. The constructor turns the merged
 * menu into a binding and keeps only its menu spec. Each run then changes that same spec in place,
 * rewriting the undo, redo and repeat labels and the shortcut hints before display. A run may
 * first select the element under the pointer. It then picks a screen position, falling back from
 * the given coordinates to the caret, then the selected node, then the centre of the visible area.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Shows a context-sensitive menu.
 */
public class CommandMenu extends RecordableCommand implements RecordMacro.Abort
{
    /**
     * {@link #CommandMenu(BindingSpec.Menu, int)} parameter: Do <em>not</em> 
     * include an "Edit" menu in the returned menu.
     */
    public static final int NO_EDIT_MENU = 0;

    /**
     * {@link #CommandMenu(BindingSpec.Menu,int)} parameter: Prepend an "Edit" 
     * menu at the beginning of the returned menu.
     */
    public static final int PREPEND_EDIT_MENU = 1;
    /**
     * {@link #CommandMenu(BindingSpec.Menu,int)} parameter: Append an "Edit" 
     * menu at the end of the returned menu.
     */
    public static final int APPEND_EDIT_MENU = 2;

    /**
     * Shared by every execution. Its labels and shortcuts are overwritten on each run, so values
     * from the previous run stay in place until then.
     */
    private MenuSpec menuSpec;
    // -1 if we should NOT include an "Edit" menu.
    private int editMenuOffset;

    /**
     * Scratch point for hit-testing, reused and overwritten on each call instead of allocating a
     * new one.
     */
    private Point point = new Point();

    /**
     * Holds 21 entries: undo, redo and repeat, then separator items and the editing commands.
     * doExecuteCommand relies on undo, redo and repeat sitting at offsets 0, 1 and 2 from
     * editMenuOffset, so reordering them breaks the label updates. Each use takes a copy, never
     * this shared instance.
     */
    private static final BindingSpec.Menu EDIT_MENU = new BindingSpec.Menu(
        null, new BindingSpec.MenuItem[] {
            new BindingSpec.MenuItem(Msg.msg("EM.undo"), "undo", null),
            new BindingSpec.MenuItem(Msg.msg("EM.redo"), "redo", null),
            new BindingSpec.MenuItem(Msg.msg("EM.repeat"), "repeat", null),

            // ------

            new BindingSpec.MenuItem(),
            new BindingSpec.MenuItem(Msg.msg("EM.cut"),
                "cut", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.copy"), 
                "copy", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.pasteBefore"),
                "paste", "before[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.paste"),
                "paste", "toOrInto"),
            new BindingSpec.MenuItem(Msg.msg("EM.pasteAfter"),
                "paste", "after[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.delete"),
                "delete", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.forceDeletion"),
                "delete", "force[implicitElement]"),

            // ------

            new BindingSpec.MenuItem(),
            new BindingSpec.MenuItem(Msg.msg("EM.replace"),
                "replace", "[implicitElement]"),  
            new BindingSpec.MenuItem(Msg.msg("EM.insertBefore"),
                "insert", "before[implicitElement]"),  
            new BindingSpec.MenuItem(Msg.msg("EM.insert"),
                "insert", "into"),  
            new BindingSpec.MenuItem(Msg.msg("EM.insertAfter"),
                "insert", "after[implicitElement]"),  
            new BindingSpec.MenuItem(Msg.msg("EM.convert"),
                "convert", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.wrap"),
                "wrap", "[implicitElement]"),
            
            // ------

            new BindingSpec.MenuItem(),
            new BindingSpec.MenuItem(Msg.msg("EM.split"), 
                "split", null),
            new BindingSpec.MenuItem(Msg.msg("EM.join"), 
                "join", null)
        });

    /**
     * Constructs a new context-sensitive menu.
     *
     * @param m custom part of the menu; may be null. 
     * 
     * @param editMenu {@link #NO_EDIT_MENU}, 
     * {@link #PREPEND_EDIT_MENU} or {@link #APPEND_EDIT_MENU}.
     * 
     * @throws IllegalArgumentException if some of the commands referenced in 
     * the menu have not been registered.
     */
    public CommandMenu(BindingSpec.Menu m, int editMenu)
        throws IllegalArgumentException
    {
        BindingSpec.Menu editPart;
        BindingSpec.MenuItem[] items;

        // With no custom menu the result is the edit items alone, starting at index 0, whatever
        // editMenu says.
        if (m == null) {
            editMenuOffset = NO_EDIT_MENU;
            m = EDIT_MENU.copy();
        } else {
            switch (editMenu) {
            case PREPEND_EDIT_MENU:
                editMenuOffset = NO_EDIT_MENU;

                // Prepend builds edit items, one separator item, then the custom items, so the
                // edit part starts at index 0.
                editPart = EDIT_MENU.copy();
                items = new BindingSpec.MenuItem[
                    editPart.items.length + 1 + m.items.length];

                System.arraycopy(editPart.items, 0, items, 0, 
                                 editPart.items.length);
                items[editPart.items.length] = new BindingSpec.MenuItem();
                System.arraycopy(m.items, 0, items, editPart.items.length + 1, 
                                 m.items.length);

                m = new BindingSpec.Menu(m.label, items);
                break;
            case APPEND_EDIT_MENU:
                // Append puts the edit part after the custom items and one separator. For example,
                // three custom items give an offset of 4 and a 25-item menu (3 + 1 + 21).
                editMenuOffset = m.items.length + 1; 

                editPart = EDIT_MENU.copy();
                items = new BindingSpec.MenuItem[
                    m.items.length + 1 + editPart.items.length];

                System.arraycopy(m.items, 0, items, 0, m.items.length);
                items[m.items.length] = new BindingSpec.MenuItem();
                System.arraycopy(editPart.items, 0, items, m.items.length + 1,
                                 editPart.items.length);

                m = new BindingSpec.Menu(m.label, items);
                break;
            default:
                // Any other value, NO_EDIT_MENU included, keeps the custom menu unchanged. The -1
                // offset turns off the label updates.
                editMenuOffset = -1;
                break;
            }
        }

        UserInput input = UserInput.get(4, 0, 501);

        BindingSpec spec = new BindingSpec(input, m);
        Binding b = spec.toBinding();
        // A null binding is reported as an IllegalArgumentException. Only the resolved menu spec
        // is kept after this.
        if (b == null) {
            throw new IllegalArgumentException("some of the commands have not been registered");
        }
        menuSpec = b.getMenuSpec();
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        // The gadget must be a DocumentView. The command is ready only when that view holds a
        // document.
        return (((DocumentView) gadget).getDocument() != null);
    }

    /**
     * Parameter flags are matched as substrings anywhere in param: "[showShortcuts]" fills in key
     * shortcuts, and "[selectElement]" may select the element at (x, y). Returns null in every
     * case. When selection finds no node view under the pointer, it returns before showing any
     * menu.
     */
    protected Object doExecuteCommand(DocumentView view, String param,
                                      int x, int y)
    {
        boolean showShortcuts = false;
        boolean explicitElement = false;

        if (param != null) {
            showShortcuts = (param.indexOf("[showShortcuts]") >= 0);
            explicitElement = (param.indexOf("[selectElement]") >= 0);
        }

        MarkManager markManager = view.getMarkManager();

        // Selection is skipped when a node is already selected, or when dot and mark differ in
        // text node or offset, which means a text range is selected. A missing dot or mark does
        // not block it.
        if (explicitElement) {
            if (markManager.getSelected() != null) {
                // There's an explicit element: do not override it.
                explicitElement = false;
            } else {
                // Select the element under the mouse only if there is no
                // text selection (dot==null or dot==mark).

                TextLocation dot = markManager.getDot();
                TextLocation mark = markManager.getMark();

                if (dot != null && mark != null) {
                    if (mark.getTextNode() != dot.getTextNode() ||
                        mark.getOffset() != dot.getOffset()) 
                    {
                        explicitElement = false;
                    }
                }

                if (explicitElement) {
                    point.x = x;
                    point.y = y;
                    Gadget gadget = view.findGadgetAt(point);

                    // Only node view parts map to a model node. A point anywhere else ends the
                    // whole command with no menu.
                    if (gadget == null || !(gadget instanceof NodeViewPart)) {
                        return null;
                    }

                    Node node = ((NodeViewPart) gadget).getView().getModel();
                    // A node that is not an element is replaced by its parent element before it is
                    // selected.
                    if (node.getNodeType() != Node.ELEMENT) {
                        node = node.getParentElement();
                    }

                    view.selectNode(node);
                }
            }
        }

        // Shortcuts are cleared when not requested, because the shared spec may still hold those
        // set by an earlier run.
        if (showShortcuts) {
            // Find and show key shortcuts.
            updateShortcuts(view.getBindings(), menuSpec, true);
        } else {
            updateShortcuts(null, menuSpec, false);
        }

        // Labels are rewritten only when the edit part exists, and each slot is checked for null
        // before writing.
        if (editMenuOffset >= 0) {
            UndoManager undoManager = view.getUndoManager();

            if (undoManager != null) {
                MenuItemSpec miSpec;

                miSpec = menuSpec.items[editMenuOffset + 0];
                if (miSpec != null) {
                    String description = null;
                    UndoManager.Action undoAction = 
                        undoManager.getTopUndoAction();

                    // The undo label names the top undo action, using its own description or else
                    // its default one. With no action or no description, the plain label is
                    // restored, so a stale label from an earlier run does not linger.
                    if (undoAction != null) {
                        description = undoAction.getDescription();
                        if (description == null) {
                            description = undoAction.getDefaultDescription();
                        }
                    }

                    if (description != null) {
                        miSpec.label = Msg.msg("EM.undoAction", description);
                    } else {
                        miSpec.label = Msg.msg("EM.undo");
                    }
                }

                // Redo at offset 1 follows the same rule, using the top redo action.
                miSpec = menuSpec.items[editMenuOffset + 1];
                if (miSpec != null) {
                    String description = null;
                    UndoManager.Action redoAction = 
                        undoManager.getTopRedoAction();

                    if (redoAction != null) {
                        description = redoAction.getDescription();
                        if (description == null) {
                            description = redoAction.getDefaultDescription();
                        }
                    }

                    if (description != null) {
                        miSpec.label = Msg.msg("EM.redoAction", description);
                    } else {
                        miSpec.label = Msg.msg("EM.redo");
                    }
                }
            }

            CommandHistory commandHistory = view.getCommandHistory();
            if (commandHistory != null) {
                MenuItemSpec miSpec = menuSpec.items[editMenuOffset + 2];

                if (miSpec != null) {
                    String description = null;
                    // Repeat describes the newest history entry, at index count - 1. An empty
                    // history gives -1, so the plain label is used.
                    int commandIndex = commandHistory.getCommandCount() - 1; 
                    if (commandIndex >= 0) {
                        description = commandHistory.getCommand(
                            commandIndex).getDescription();
                    }

                    if (description != null) {
                        miSpec.label = Msg.msg("EM.repeatAction", description);
                    } else {
                        miSpec.label = Msg.msg("EM.repeat");
                    }
                }
            }
        }

        // Negative coordinates mean no pointer position is known. Each fallback below runs only if
        // the earlier ones left x or y negative.
        if (x < 0 || y < 0) {
            TextLocation dot = markManager.getDot();
            if (dot != null) {
                Rectangle rect = 
                    view.modelToView(dot.getTextNode(), dot.getOffset());

                if (rect != null) {
                    // Takes the centre of the caret rectangle; for example, a rectangle at (10,
                    // 20) sized 30 by 40 gives x = 25 and y = 40.
                    x = rect.x + rect.width/2;
                    y = rect.y + rect.height/2;
                }
            }
        }

        if (x < 0 || y < 0) {
            NodeMark selected = markManager.getSelected();
            if (selected != null) {
                Rectangle rect = view.modelToView(selected.getNode());
                if (rect != null) {
                    x = rect.x + rect.width/2;
                    y = rect.y + rect.height/2;
                }
            }
        }

        // The last fallback depends on no model state: it takes the centre of the visible
        // rectangle unconditionally.
        if (x < 0 || y < 0) {
            Rectangle rect = view.getVisibleRectangle();
            x = rect.x + rect.width/2;
            y = rect.y + rect.height/2;
        }

        view.showMenu(menuSpec, x, y);
        return null;
    }

    /**
     * Recurses into submenus and skips items whose command is null. When showThem is false, each
     * command item's shortcut is cleared. Otherwise the shortcut is set to the trigger text of the
     * binding that matches the item's command and parameter, but only if it is a key binding; in
     * every other case it is cleared.
     */
    private static final void updateShortcuts(Binding[] bindings, 
                                              MenuSpec spec, boolean showThem)
    {
        MenuItemSpec[] items = spec.items;

        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];

            if (item instanceof MenuSpec) {
                updateShortcuts(bindings, (MenuSpec) item, showThem);
            } else if (item.command == null) {
                continue;
            } else {
                if (!showThem) {
                    item.shortcut = null;
                    continue;
                }

                Binding binding =
                    DocumentView.findBinding(bindings, item.command, 
                                             item.parameter);

                if (binding != null && binding.isKeyBinding()) {
                    item.shortcut = binding.triggerToString();
                } else {
                    item.shortcut = null;
                }
            }
        }
    }
}
