package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.Commands;

/**
   Register all the commands defined inside this package and inside
   %com.obdelio.xmledit.search and %com.obdelio.xmledit.spell.
*/
public class RegisterAll
{
   /**
    * Only the first call registers anything; later calls return immediately.
    */
   private static boolean done = false;

   public static final void registerAll()
   {
      if (done) {
         return;
      }
      done = true;

      // A flat table of pairs: each even index holds a command name, and the following odd index
      // holds the class implementing it. The table must keep an even length, or tab[i+1] goes out
      // of bounds. search and searchReplace come from the search package, and spellCheck comes
      // from the spell package.
      String[] tab = {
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
         "deleteSelectionOrDeleteChar", "com.obdelio.xmledit.command.DeleteSelectionOrDeleteChar",
         "deleteSelectionOrJoinOrDeleteChar", "com.obdelio.xmledit.command.DeleteSelectionOrJoinOrDeleteChar",
         "editAttributes", "com.obdelio.xmledit.command.EditAttributes",
         "editMenu", "com.obdelio.xmledit.command.EditMenu",
         "editPITarget", "com.obdelio.xmledit.command.EditPITarget",
         "execute", "com.obdelio.xmledit.command.Execute",
         "insert", "com.obdelio.xmledit.command.Insert",
         "insertControlChar", "com.obdelio.xmledit.command.InsertControlChar",
         "insertControlCharOrSplit", "com.obdelio.xmledit.command.InsertControlCharOrSplit",
         "insertNode", "com.obdelio.xmledit.command.InsertNode",
         "insertSpecialChars", "com.obdelio.xmledit.command.InsertSpecialChars",
         "insertString", "com.obdelio.xmledit.command.InsertString",
         "join", "com.obdelio.xmledit.command.Join",
         "joinOrDeleteChar", "com.obdelio.xmledit.command.JoinOrDeleteChar",
         "listBindings", "com.obdelio.xmledit.command.ListBindings",
         "recordMacro", "com.obdelio.xmledit.command.RecordMacro",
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
         "viewHTML", "com.obdelio.xmledit.command.ViewHTML",
         "wrap", "com.obdelio.xmledit.command.Wrap",
      };

      // Steps by two, so that tab[i] is always a name and tab[i+1] is always its class.
      for (int i = 0; i < tab.length; i += 2) {
         Commands.register(tab[i], tab[i+1]);
      }
   }
}
// end RegisterAll
