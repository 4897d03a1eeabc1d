package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;

import java.awt.Component;
import java.io.File;
import java.net.URL;

/**
 * Utility class for letting the user choose a file or directory.
 *
 * <p>
 * See {@link ChooseFile} for a more general file chooser.
 *
 **/
public final class ChooseURL
{
   /**
    * Replaces the File-based defaults for all four choose*URL methods once installed with
    * setURLChooser.
    */
   public static interface URLChooser
   {
      URL chooseOpenFileURL(Component anchor, URL defaultURL);

      URL chooseSaveFileURL(Component anchor, URL defaultURL);

      URL chooseOpenDirectoryURL(Component anchor, URL defaultURL);

      URL chooseSaveDirectoryURL(Component anchor, URL defaultURL);
   }

   /**
    * Passing null restores the defaults built on ChooseFile.
    */
   public static void setURLChooser(URLChooser chooser)
   {
      urlChooser = chooser;
   }

   public static URLChooser getURLChooser()
   {
      return urlChooser;
   }

   public static URL chooseOpenFileURL(Component anchor, URL defaultURL)
   {
      // With no chooser installed, falls back to the default that goes through ChooseFile and
      // File/URL conversion.
      if(urlChooser == null)
         return defaultChooseOpenFileURL(anchor, defaultURL);
      else
         return urlChooser.chooseOpenFileURL(anchor, defaultURL);
   }

   public static URL chooseSaveFileURL(Component anchor, URL defaultURL)
   {
      if(urlChooser == null)
         return defaultChooseSaveFileURL(anchor, defaultURL);
      else
         return urlChooser.chooseSaveFileURL(anchor, defaultURL);
   }

   public static URL chooseOpenDirectoryURL(Component anchor, URL defaultURL)
   {
      if(urlChooser == null)
         return defaultChooseOpenDirectoryURL(anchor, defaultURL);
      else
         return urlChooser.chooseOpenDirectoryURL(anchor, defaultURL);
   }

   public static URL chooseSaveDirectoryURL(Component anchor, URL defaultURL)
   {
      if(urlChooser == null)
         return defaultChooseSaveDirectoryURL(anchor, defaultURL);
      else
         return urlChooser.chooseSaveDirectoryURL(anchor, defaultURL);
   }

   public static URL defaultChooseOpenFileURL(Component anchor, URL defaultURL)
   {
      return chooseURL(anchor, defaultURL, false, false, null);
   }

   public static URL defaultChooseSaveFileURL(Component anchor, URL defaultURL)
   {
      return chooseURL(anchor, defaultURL, false, true, null);
   }

   public static URL defaultChooseOpenDirectoryURL(Component anchor,
                                                   URL defaultURL)
   {
      return chooseURL(anchor, defaultURL, true, false, null);
   }

   public static URL defaultChooseSaveDirectoryURL(Component anchor,
                                                   URL defaultURL)
   {
      return chooseURL(anchor, defaultURL, true, true, null);
   }

   /**
    * A null defaultURL is passed to ChooseFile as a null File. Returns null when
    * ChooseFile.chooseFile returns null, otherwise the chosen File converted to a URL.
    */
   public static URL chooseURL(Component anchor, URL defaultURL,
                               boolean directory, boolean save, String title)
   {
      File file = ChooseFile.chooseFile(anchor,
         (defaultURL == null) ? null : FileUtil.urlToFile(defaultURL),
         directory, save, title);

      if(file == null)
         return null;

      return FileUtil.fileToURL(file);
   }

   /**
    * Null means the default* methods are used.
    */
   private static URLChooser urlChooser = null;
}
