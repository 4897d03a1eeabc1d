package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.image.BufferedImage;

/**
 * Utility class helping implement JDK drag and drop support for a
 * component.
 *
 **/
public abstract class DragSupport
   implements DragGestureListener, Transferable
{
   /**
    * Called with the drag origin, method <code>handleDrag</code> should
    * perform two distinct actions. The first is to determine if a drag
    * operation is taking place, i.e., if the point in the component's space
    * that the drag originated from truly corresponds to a draggable item (if
    * not, the handler must return <code>null</code>). The second purpose is
    * to return the object that corresponds to the item being dragged.
    **/
   public static interface Handler
   {
      Object handleDrag(Point location);
   }

   /**
    * createDragGestureRecognizer is called from this constructor, so an override runs before the
    * subclass's own fields are initialized.
    */
   protected DragSupport(Handler handler, Component component)
   {
      this.handler = handler;
      this.component = component;

      createDragGestureRecognizer();
   }

   /**
    * May be overriden by subclass in order to perform additional stuff or
    * create <code>DragGestureRecognizer</code>.
    **/
   protected void createDragGestureRecognizer()
   {
      DragSource dragSource = DragSource.getDefaultDragSource();

      // Create a DragGestureRecognizer that implements mouse gesture
      // to initiate drag and associates the recognized gesture with this
      // DragSupport.
      dragSource.createDefaultDragGestureRecognizer(
         component,
         DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK,
         this);
   }

   /**
    * Hook method invoked by the runtime when a drag gesture created by the
    * user is detected.
    *
    * <p>
    * Leave the implementation of this method as-is. It is just splitted in
    * two for flexibility (the second part may be overridden in order to
    * provide a drag image).
    **/
   @Override
   public void dragGestureRecognized(DragGestureEvent evt)
   {
      // A null result means the origin is not draggable, and no drag starts.
      draggedObject = invokeHandler(handler, evt.getDragOrigin());

      if(draggedObject != null)
      {
         try
         {
            Image dragImage = null;
            Point dragImageOffset = null;
            // A drag image is created only when the platform supports one. Otherwise both the
            // image and the offset stay null.
            if(DragSource.isDragImageSupported())
            {
               dragImage = createDragImage(draggedObject);
               if(dragImage != null)
                  dragImageOffset = DRAG_IMAGE_OFFSET;
            }

            // A null cursor lets the drag source choose its default. A refused drag is ignored.
            evt.startDrag(null, dragImage, dragImageOffset, this, null);
         }
         catch(InvalidDnDOperationException e)
            {}
      }
   }

   protected Object invokeHandler(Handler handler, Point dragOrigin)
   {
      return handler.handleDrag(dragOrigin);
   }

   protected Image createDragImage(Object draggedObject)
   {
      return createDragImageForText(draggedObject.toString(), component);
   }

   /**
    * Whitespace is flattened to spaces so the label fits on one line.
    */
   private static final Image createDragImageForText(String text,
                                                     Component component)
   {
      // Replace white space characters with spaces:
      StringBuffer buffer = new StringBuffer();
      for(int i = 0, len = text.length(); i < len; ++i)
      {
         char ch = text.charAt(i);
         if(Character.isWhitespace(ch))
            ch = ' ';
         buffer.append(ch);
      }
      text = buffer.toString();

      // Truncate (if nec.).
      int len = text.length();
      // Keeps the first 18 and last 19 characters around "...", giving 40 characters. For example,
      // a 50-character text loses characters 18 to 30.
      if(len > 40)
         text = text.substring(0, 18) +
            "..." + text.substring(len-19);

      //

      Font font = new Font("SansSerif", Font.PLAIN, 10);
      FontMetrics fm = component.getFontMetrics(font);

      // A 3-pixel margin on each side, matching DRAG_IMAGE_MARGIN.
      int width = 3 + fm.stringWidth(text) + 3;
      int height = 3 + fm.getAscent() + fm.getDescent() + 3;

      Image image = new BufferedImage(width, height,
                                      BufferedImage.TYPE_INT_ARGB);

      Graphics2D g = (Graphics2D) image.getGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);

      // Background:
      g.setColor(Color.white);
      g.fillRect(0, 0, width, height);

      // Border:
      g.setColor(Color.black);
      // Spans pixels 1 to width-2, leaving a 1-pixel white rim.
      g.drawRect(1, 1, width-3, height-3);

      g.setFont(font);
      g.setColor(Color.black);
      // Baseline at 3+ascent puts the top of the text at the margin.
      g.drawString(text, 3, 3+fm.getAscent());

      g.dispose();

      return image;
   }

   /**
    * Method invoked by the runtime when the drag operation starts. Leave
    * this method as-is.
    **/
   @Override
   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      // Uses match so that a flavor equal in MIME type to any advertised flavor is accepted.
      DataFlavor[] flavors = getTransferDataFlavors();
      for(int i = 0; i < flavors.length; ++i)
      {
         if(flavors[i].match(flavor))
            return true;
      }

      return false;
   }

   protected Handler handler;

   protected Component component;

   protected Object draggedObject;

   /**
    * Places the drag image 16 pixels right of and below the drag origin.
    */
   private static final Point DRAG_IMAGE_OFFSET = new Point(16, 16);
   private static final int DRAG_IMAGE_MARGIN = 3;
}
