package com.obdelio.xmledit.guiutil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

/**
 * A one-bit-per-pixel image. Each row is packed 8 pixels per byte and starts on a byte boundary.
 */
public class Bitmap
{
    private int width;
    private int height;
    private byte[] bytes;

    public Bitmap(int width, int height, byte[] bytes)
    {
        this.width = width;
        this.height = height;
        this.bytes = bytes;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public Image getImage(Color foreground)
    {
        return getImage(foreground, null);
    }

    public Image getImage(Color foreground, Color background)
    {
        // For example, a width of 10 gives 2 bytes per row, and the last 6 bits of each row's
        // second byte are unused.
        int bytesPerRow = (width+7)/8;

        int[] pixels = new int[width*height];
        // Alpha is forced to opaque, so the Color's own alpha is ignored.
        int fgPixel = 0xFF<<24 | foreground.getRed()<<16 |
            foreground.getGreen()<<8 | foreground.getBlue();
        int bgPixel;
        if (background == null) {
            // transparent pixel
            bgPixel = 0xFFFFFF;
        } else {
            bgPixel = 0xFF<<24 | background.getRed()<<16 |
                background.getGreen()<<8 | background.getBlue();
        }

        int j = 0;

        for (int y = 0; y < height; ++y) {
            // Pixels are read from the least significant bit first. The mask starts at 0x80 so
            // that the first pixel of a row, and each pixel after bit 0x80, loads the next byte.
            int mask = 0x80;
            int i = y*bytesPerRow - 1;
            int bits = 0;

            for (int x = 0; x < width; ++x) {
                if (mask == 0x80) {
                    bits = this.bytes[++i];
                    mask = 0x01;
                } else {
                    mask <<= 1;
                }

                pixels[j++] = (bits & mask) == 0 ? bgPixel : fgPixel;
            }
        }

        MemoryImageSource source = new MemoryImageSource(width, height, pixels, 0, width);
        Image image =
            Toolkit.getDefaultToolkit().createImage(source);

        // Returns null if the image does not finish loading.
        return (image == null) ? null : ImageResource.loadImage(image);
    }
}
