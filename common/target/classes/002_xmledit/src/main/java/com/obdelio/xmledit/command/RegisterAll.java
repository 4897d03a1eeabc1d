package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.DisabledCommand;
import com.obdelio.xmledit.version.Build;

/**
 * All standard commands. Registers them (using {@link
 * com.obdelio.xmledit.edit.Commands#register Commands.register}) with
 * name to class associations.
 */
public class RegisterAll
{
	/**
	 * Later calls to registerAll return at once, so each name is registered only on the first
	 * call.
	 */
	private static boolean done = false;

	/**
	 * Initializes our command set.
	 */
	public static final void registerAll() {
		if (done)
			return;
		done = true;

		// ---------------------------------------------------------------------
		// Default editing actions
		// ---------------------------------------------------------------------

		String[] alist1 = {
			"add", "com.obdelio.xmledit.command.Add",
			"addAttribute", "com.obdelio.xmledit.command.AddAttribute",
			"addBlockInFlow", "com.obdelio.xmledit.command.AddBlockInFlow",
			"cancelSelection", "com.obdelio.xmledit.command.CancelSelection",
			"center", "com.obdelio.xmledit.command.Center",
			"checkValidity", "com.obdelio.xmledit.command.CheckValidity",
			"copy", "com.obdelio.xmledit.command.Copy",
			"convert", "com.obdelio.xmledit.command.Convert",
			"convertCase", "com.obdelio.xmledit.command.ConvertCase",
			"cut", "com.obdelio.xmledit.command.Cut",
			"declareNamespace", "com.obdelio.xmledit.command.DeclareNamespace",
			"delete", "com.obdelio.xmledit.command.Delete",
			"deleteChar", "com.obdelio.xmledit.command.DeleteChar",
			"deleteSelectionOrDeleteChar",
			"com.obdelio.xmledit.command.DeleteSelectionOrDeleteChar",
			"deleteSelectionOrJoinOrDeleteChar",
			"com.obdelio.xmledit.command.DeleteSelectionOrJoinOrDeleteChar",
			"deleteWord", "com.obdelio.xmledit.command.DeleteWord",
			"editAttributes", "com.obdelio.xmledit.command.EditAttributes",
			"editMenu", "com.obdelio.xmledit.command.EditMenu",
			"editPITarget", "com.obdelio.xmledit.command.EditPITarget",
			"execute", "com.obdelio.xmledit.command.Execute",
			"insert", "com.obdelio.xmledit.command.Insert",
			"insertControlChar", "com.obdelio.xmledit.command.InsertControlChar",
			"insertControlCharOrSplit",
			"com.obdelio.xmledit.command.InsertControlCharOrSplit",
			"insertNode", "com.obdelio.xmledit.command.InsertNode",
			"insertSpecialChars", "com.obdelio.xmledit.command.InsertSpecialChars",
			"insertString", "com.obdelio.xmledit.command.InsertString",
			"join", "com.obdelio.xmledit.command.Join",
			"joinOrDeleteChar", "com.obdelio.xmledit.command.JoinOrDeleteChar",
			"listBindings", "com.obdelio.xmledit.command.ListBindings",
			"moveDotTo", "com.obdelio.xmledit.command.MoveDotTo",
			"paste", "com.obdelio.xmledit.command.Paste",
			"pasteSystemSelection", "com.obdelio.xmledit.command.PasteSystemSelection",
			"putAttribute", "com.obdelio.xmledit.command.PutAttribute",
			"redo", "com.obdelio.xmledit.command.Redo",
			"refresh", "com.obdelio.xmledit.command.Refresh",
			"removeAttribute", "com.obdelio.xmledit.command.RemoveAttribute",
			"repeat", "com.obdelio.xmledit.command.Repeat",
			"replace", "com.obdelio.xmledit.command.Replace",
			"run", "com.obdelio.xmledit.command.Run",
			"search", "com.obdelio.xmledit.search.Search",
			"searchReplace", "com.obdelio.xmledit.search.SearchReplace",
			"selectAt", "com.obdelio.xmledit.command.SelectAt",
			"selectById", "com.obdelio.xmledit.command.SelectById",
			"selectNode", "com.obdelio.xmledit.command.SelectNode",
			"selectNodeAt", "com.obdelio.xmledit.command.SelectNodeAt",
			"selectText", "com.obdelio.xmledit.command.SelectText",
			"selectTo", "com.obdelio.xmledit.command.SelectTo",
			"setEditable", "com.obdelio.xmledit.command.SetEditable",
			"spellCheck", "com.obdelio.xmledit.spell.SpellCheck",
			"split", "com.obdelio.xmledit.command.Split",
			"start", "com.obdelio.xmledit.command.Start",
			"toggleCollapsed", "com.obdelio.xmledit.command.ToggleCollapsed",
			"undo", "com.obdelio.xmledit.command.Undo",
			"wrap", "com.obdelio.xmledit.command.Wrap",
		};

		int i;

		// The array holds pairs: an even index is the command name and the next index its class
		// name. An odd length would make alist1[i+1] go out of bounds.
		for (i = 0; i < alist1.length; i += 2)
			Commands.register(alist1[i], alist1[i+1]);

		// In a restricted edition recordMacro is still registered, but with a DisabledCommand
		// instance instead of a class name.
		if (Build.IS_RESTRICTED_EDITION) {
			// Macro recording is not available in restricted editions.
			Commands.register("recordMacro", new DisabledCommand());
		} else {
			Commands.register("recordMacro",
				"com.obdelio.xmledit.command.RecordMacro");
		}
	}
}
