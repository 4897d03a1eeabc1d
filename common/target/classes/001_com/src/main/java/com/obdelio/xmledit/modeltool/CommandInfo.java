package com.obdelio.xmledit.modeltool;

/**
   This class provides information about what commands should be 
   available to the user at any point in the editing process.
*/

public class CommandInfo
{
   // A possible value for needArguments. 
   public static final int INSERT_ARGUMENTS = 1;
   // A possible value for needArguments. 
   public static final int INSERT_BEFORE_ARGUMENTS = 2;
   // A possible value for needArguments. 
   public static final int INSERT_AFTER_ARGUMENTS = 4;
   // A possible value for needArguments. 
   public static final int CONVERT_ARGUMENTS = 8;
   // A possible value for needArguments. 
   public static final int REPLACE_ARGUMENTS = 16;
   // A possible value for needArguments. 
   public static final int NO_ARGUMENTS = 0;
   // A possible value for needArguments. 
   public static final int ALL_ARGUMENTS = -1;

   // A possible value for commands. 
   public static final int DELETE = 1;
   // A possible value for commands. 
   public static final int COPY = 2;
   // A possible value for commands. 
   public static final int CUT = 4;
   // A possible value for commands. 
   public static final int PASTE = 8;
   // A possible value for commands. 
   public static final int PASTE_BEFORE = 16;
   // A possible value for commands. 
   public static final int PASTE_AFTER = 32;
   // A possible value for commands. 
   public static final int INSERT = 64;
   // A possible value for commands. 
   public static final int INSERT_BEFORE = 128;
   // A possible value for commands. 
   public static final int INSERT_AFTER = 256;
   // A possible value for commands. 
   public static final int CONVERT = 512;
   // A possible value for commands. 
   public static final int SPLIT = 1024;
   // A possible value for commands. 
   public static final int REPLACE = 2048;
   // A possible value for commands. 
   public static final int JOIN = 4096;

   /**
      If nonzero, operations represented by the nonzero bits should have
      some input from the user before actually executed.
   */
   public int needArguments = ALL_ARGUMENTS;

   /**
      Commands that may be enabled and loaded with data.
      <p>
      Here are the fields and the operations they belong to:
      </p>
      <ul>
        <li> PASTE = clipboardTag
        <li> PASTE_BEFORE = clipboardTag
        <li> PASTE_AFTER = clipboardTag
        <li> INSERT = insertArguments
        <li> INSERT_BEFORE = insertBeforeArguments
        <li> INSERT_AFTER = insertAfterArguments
        <li> CONVERT = convertArguments
        <li> SPLIT = insertArguments
        <li> REPLACE = replaceArguments
        <li> JOIN = insertArguments
      </ul>
    */
   public int commands;

   /**
    * Data for the PASTE, PASTE_BEFORE and PASTE_AFTER bits of commands.
    */
   public String clipboardTag;
   /**
    * Shared by INSERT, SPLIT and JOIN.
    */
   public String[] insertArguments;
   public String[] convertArguments;
   public String[] insertBeforeArguments;
   public String[] insertAfterArguments;
   public String[] replaceArguments;



   /**
    * Resets commands and all data fields but not needArguments, which keeps its last value; a
    * fresh object starts at ALL_ARGUMENTS, -1, with every bit set.
    */
   public void clear() {
      // commands is a bit set of the constants above; 0 enables nothing. E.g. COPY|CUT|PASTE is
      // 14.
      commands = 0;
      clipboardTag = null;
      insertArguments = null;
      convertArguments = null;
      insertBeforeArguments = null;
      insertAfterArguments = null;
      replaceArguments = null;

   };
   
}
