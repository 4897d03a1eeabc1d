package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Clipboard utility.
 *
 **/
public final class Clipboard
{
   public static interface ContentsObserver
   {
      void clipboardContentsChanged();
   }

   /**
    * Observers are compared by identity, so the same observer is added at most once. The array is
    * replaced rather than modified, so a notification loop already holding the old array is not
    * affected.
    */
   public static void addContentsObserver(ContentsObserver obs)
   {
      int idx = indexOfObserver(obs);
      if(idx >= 0)
         return;

      int len = contentsObservers.length;
      ContentsObserver[] array = new ContentsObserver[len+1];
      if(len > 0)
         System.arraycopy(contentsObservers, 0, array, 0, len);
      array[len] = obs;

      contentsObservers = array;
   }

   private static int indexOfObserver(ContentsObserver obs)
   {
      for(int i = 0, len = contentsObservers.length; i < len; ++i)
      {
         if(contentsObservers[i] == obs)
            return i;
      }

      return -1;
   }

   /**
    * Copy-on-write like add. For example, with len 3 and idx 1, element 0 is copied first, then
    * element 2 moves to index 1.
    */
   public static void removeContentsObserver(ContentsObserver obs)
   {
      int idx = indexOfObserver(obs);
      if(idx < 0)
         return;

      int len = contentsObservers.length;
      ContentsObserver[] array = new ContentsObserver[len-1];
      if(idx > 0)
         System.arraycopy(contentsObservers, 0, array, 0, idx);
      int after = idx+1;
      int count = len-after;
      if(count > 0)
         System.arraycopy(contentsObservers, after, array, idx, count);

      contentsObservers = array;
   }

   /**
    * This is the internal array itself, so callers must not modify it.
    */
   public static ContentsObserver[] getContentsObservers()
   {
      return contentsObservers;
   }

   /**
    * Calls nest and each must be paired with endGet. While caching is above zero, the system
    * clipboard is read at most once and the result is reused.
    */
   public static void beginGet()
   {
      ++caching;
   }

   public static void endGet()
   {
      --caching;
      // Only the outermost endGet drops the cached value.
      if(caching == 0)
         cached = NOTHING;
   }

   public static boolean isSet(Component client)
   {
      if(caching > 0)
      {
         // NOTHING is compared by reference to mean "not read yet". A cached null means no string
         // data is available.
         if(cached == NOTHING)
            cached = getImpl(client);
         return (cached != null);
      }
      else
         return isSetImpl(client);
   }

   public static String get(Component client)
   {
      if(caching > 0)
      {
         if(cached == NOTHING)
            cached = getImpl(client);
         return cached;
      }
      else
         return getImpl(client);
   }

   /**
    * puttingString suppresses the notifications caused by our own setContents.
    */
   public static void put(Component client, String value)
   {
      // No check is performed on 'value'.

      puttingString = true;
      try
      {
         java.awt.datatransfer.Clipboard clipboard =
            getSystemClipboard(client);

         setContents(clipboard, new StringSelection(value), clipboardOwner);
         // -1 means "unknown", so the next notification always reaches the observers.
         wasString = -1;
      }
      finally
      {
         puttingString = false;
      }
   }

   private static boolean isSetImpl(Component client)
   {
      java.awt.datatransfer.Clipboard clipboard =
         getSystemClipboard(client);
      Transferable transferable = getContents(clipboard, client);
      if(transferable == null)
         return false;

      return transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
   }

   /**
    * Returns null when the clipboard is empty or unavailable, or when the string flavor cannot be
    * obtained.
    */
   private static String getImpl(Component client)
   {
      String value = null;

      java.awt.datatransfer.Clipboard clipboard =
         getSystemClipboard(client);
      Transferable transferable = getContents(clipboard, client);
      if(transferable != null)
      {
         try
         {
            value = (String) transferable.
               getTransferData(DataFlavor.stringFlavor);
         }
         catch(Exception e)
            {} // UnsupportedFlavorException, IOException, etc.
      }

      return value;
   }

   /**
    * Runs its setup only on the first call, which must pass a non-null component. That first
    * component is captured and used for every later notification.
    */
   private static java.awt.datatransfer.Clipboard getSystemClipboard(
      final Component c)
   {
      if(clipboard == null)
      {
         clipboard = c.getToolkit().getSystemClipboard();

         try
         {
            // Registers a FlavorListener through reflection.

            Class flavorListenerClass =
               Class.forName("java.awt.datatransfer.FlavorListener");

            Class systemClipboardClass = Clipboard.systemClipboardClass;
            if(systemClipboardClass == null)
            {
               systemClipboardClass = classForName(
                  "java.awt.datatransfer.Clipboard");
               Clipboard.systemClipboardClass = systemClipboardClass;
            }
            Method addFlavorListener =
               systemClipboardClass.getMethod("addFlavorListener",
                                              flavorListenerClass);

            InvocationHandler handler = new InvocationHandler()
            {
               // Any listener method call notifies the observers. Returning null is fine because
               // FlavorListener methods return void.
               public Object invoke(Object proxy, Method method,
                                    Object[] args)
               {
                  notifyContentsObservers(c);
                  return null;
               }
            };

            Class loaderClass = clipboardClass;
            if(loaderClass == null)
            {
               loaderClass = classForName(
                  "com.obdelio.xmledit.guiutil.Clipboard");
               clipboardClass = loaderClass;
            }
            ClassLoader loader = loaderClass.getClassLoader();
            Object listener = Proxy.newProxyInstance(loader,
               new Class[] { flavorListenerClass }, handler);

            addFlavorListener.invoke(clipboard, new Object[] { listener });
         }
         catch(Exception e)
            {} // NoSuchMethodException, IllegalAccessException, ...

         clipboardOwner = new ClipboardOwner()
         {
            public void lostOwnership(
               java.awt.datatransfer.Clipboard clipboard,
               Transferable transferable)
            {
               notifyContentsObservers(c);
            }
         };
      }

      return clipboard;
   }

   // ensure that not too much contentsObservers are notified.
   private static void notifyContentsObservers(Component client)
   {
      // Our own put must not trigger notifications.
      if(puttingString)
         return;

      boolean isString = false;

      Transferable transferable = getContents(clipboard, client);
      if(transferable != null)
         isString = transferable.isDataFlavorSupported(DataFlavor.stringFlavor);

      // Observers are notified only when string availability changes. The -1 initial value never
      // matches 0 or 1, so the first call always notifies.
      if((isString ? 1 : 0) == wasString)
         return;
      wasString = isString ? (byte) 1 : (byte) 0;

      // Iterates over a snapshot, so observers may add or remove themselves during the loop.
      ContentsObserver[] array = contentsObservers;
      for(int i = 0, len = array.length; i < len; ++i)
         array[i].clipboardContentsChanged();
   }

   /**
    * IllegalStateException means the clipboard is currently unavailable, and the write is then
    * silently dropped.
    */
   static void setContents(java.awt.datatransfer.Clipboard clipboard,
                           Transferable contents,
                           ClipboardOwner owner)
   {
      try
      {
         clipboard.setContents(contents, owner);
      }
      catch(IllegalStateException e)
         {}
   }

   /**
    * Returns null when the clipboard is unavailable.
    */
   static Transferable getContents(java.awt.datatransfer.Clipboard clipboard,
                                   Object requestor)
   {
      Transferable contents = null;
      try
      {
         contents = clipboard.getContents(requestor);
      }
      catch(IllegalStateException e)
         {}
      return contents;
   }

   /**
    * Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private static ContentsObserver[] contentsObservers = new ContentsObserver[0];

   private static java.awt.datatransfer.Clipboard clipboard = null;
   private static ClipboardOwner clipboardOwner = null;

   private static int caching = 0;
   private static final String NOTHING = "NOTHING";
   private static String cached = NOTHING;

   private static boolean puttingString = false;
   private static byte wasString = -1;

   static Class systemClipboardClass; // cached Class object.
   static Class clipboardClass; // cached Class object.
}
