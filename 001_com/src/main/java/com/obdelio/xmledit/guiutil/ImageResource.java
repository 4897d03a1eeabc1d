package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

/**
   Loads images. These images are typically loaded using a class
   loader. The most frequent usage of this class is:
   <pre>
   Image image = ImageResource.get(MyClass.class, "myImage.gif");
   </pre>
 */
public class ImageResource
{
    /**
     * This component exists only so that a MediaTracker can be built. All callers share the one
     * tracker.
     */
    private static Component component = new Component() {};
    private static MediaTracker tracker = new MediaTracker(component);

    /**
       Loads the image found in resource <code>name</code>, looked up
       relatively to class <code>cls</code>.
       @return the loaded image or <code>null</code> if it cannot
       be loaded.
     */
    public static Image get(Class cls, String name)
    {
        Image image;

        // A missing resource makes the read below fail. That failure is caught and the method
        // returns null.
        try (BufferedInputStream in = new
                BufferedInputStream(cls.getResourceAsStream(name))) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];

            int nread;
            while ((nread = in.read(bytes)) >= 0) {
                out.write(bytes, 0, nread);
            }

            image =
                Toolkit.getDefaultToolkit().createImage(out.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            image = null;
        }

        return (image == null) ? null : loadImage(image);
    }

    /**
     * Blocks for up to 5 seconds. Returns the image only when it loaded completely, and null after
     * an error, an abort or a timeout.
     */
    public static Image loadImage(Image image)
    {
        int status;

        // All callers share ID 0 on the one tracker. Serializing them keeps statusID(0) reporting
        // on this image alone.
        synchronized (tracker) {
            tracker.addImage(image, 0);

            try {
                tracker.waitForID(0, 5000); // 5s
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            status = tracker.statusID(0, false);
            // Removing the image leaves ID 0 empty for the next caller.
            tracker.removeImage(image, 0);
        }

        if (status != MediaTracker.COMPLETE) {
            image = null;
        }

        return image;
    }
}
