package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A Styled Box which displays an image.
 */
public class ImageLabel extends Box
{
    /** 
     * The "default image" used in place of a missing image. 
     */
    public static Image DEFAULT_IMAGE = null;

    static {
	DEFAULT_IMAGE =
	    ImageResource.get(ImageLabel.class, "defaultimage.gif");
	// Image.getWidth and getHeight return -1 while the size is not yet known, and setImage and
	// layoutContent read them directly, so the default image is loaded once, up front.
	ImageResource.loadImage(DEFAULT_IMAGE);
    }

    private Image image;

    /**
     * Creates an image label which displays the default image.
     */
    public ImageLabel()
    {
	// A null image makes setImage fall back to DEFAULT_IMAGE.
	this(Box.DEFAULT_STYLE, null);
    }

    /**
     * Creates an image label which displays the default image.
     */
    public ImageLabel(Style style)
    {
	this(style, null);
    }

    /**
     * Creates an image label which displays the specified icon.
     */
    public ImageLabel(int icon)
    {
	this(Box.DEFAULT_STYLE, Icon.get(icon, Box.DEFAULT_STYLE.color));
    }

    /**
     * Creates an image label which displays the specified image.
     */
    public ImageLabel(Style style, Image image)
    {
	super(style);

	setImage(image, -1, -1);
    }                

    /**
     * Reloads the image label with the specified icon.
     */
    public void setImage(int icon)
    {
	setImage(Icon.get(icon, this.style.color), -1, -1);
    }

    /**
     * Reloads the image label with the specified URL.
     *
     * @param url a reference to an image.
     */
    public void setImage(String url)
    {
	setImage(url, -1, -1);
    }

    /**
     * Reloads the image label with the specified URL which will be scaled
     * before displaying it.
     *
     * @param url a reference to an image (not a reference to an image 
     *	source).
     * @param scaledWidth width to which the image will be scaled before 
     *	displaying it or -1.
     * @param scaledHeight height to which the image will be scaled before 
     *	displaying it or -1.
     */
    public void setImage(String url, int scaledWidth, int scaledHeight)
    {
	URL location = null;
	try {
	    // A malformed URL string is not reported: location becomes null and the default image is
	    // shown.
	    location = new URL(url);
	} catch (MalformedURLException e) {
	    location = null;
	}

	setImage(location, scaledWidth, scaledHeight);
    }

    /**
     * Reloads the image label with the specified URL which will be scaled
     * before displaying it.
     *
     * @param url a reference to an image (not a reference to an image 
     *	source).
     * @param scaledWidth width to which the image will be scaled before 
     *	displaying it or -1.
     * @param scaledHeight height to which the image will be scaled before 
     *	displaying it or -1.
     */
    public void setImage(URL url, int scaledWidth, int scaledHeight)
    {
	Image img = null;

	if (url != null) {
	    img = Toolkit.getDefaultToolkit().createImage(url);

	    if (img != null) {
		// The loaded image replaces the one just created, so the size read in setImage(Image, int,
		// int) comes from it.
		img = ImageResource.loadImage(img);
	    }
	}

	setImage(img, scaledWidth, scaledHeight);
    }

    /**
     * Reloads the image label with the specified image.
     *
     * @param image an image (not a reference to an image source).
     */
    public void setImage(Image image)
    {
	setImage(image, -1, -1);
    }

    /**
     * Reloads the image label with the specified image which will be scaled
     * before displaying it. If the image is null, the default image will be
     * used.
     *
     * @param img an image (not a reference to an image source).
     * @param scaledWidth width to which the image will be scaled before 
     *	displaying it or -1.
     * @param scaledHeight height to which the image will be scaled before 
     *	displaying it or -1.
     */
    public void setImage(Image img, int scaledWidth, int scaledHeight)
    {
	if (img == null) {
	    img = DEFAULT_IMAGE;
	}

	int imgW = img.getWidth(null);
	int imgH = img.getHeight(null);

	// Scale only when a positive requested dimension differs from the image's own. A non-positive
	// one takes the image's own size, so the aspect ratio is not kept: a 32x16 image with (64, -1)
	// becomes 64x16.
	if (scaledWidth > 0 && scaledWidth != imgW
	    || scaledHeight > 0 && scaledHeight != imgH) {

	    if (scaledWidth <= 0)
		scaledWidth = imgW;
	    if (scaledHeight <= 0)
		scaledHeight = imgH;

	    img = img.getScaledInstance(scaledWidth, scaledHeight, 
		    Image.SCALE_DEFAULT);

	    ImageResource.loadImage(img);
	}

	this.image = img;
    }

    /**
     * Returns the image displayed by this image label.
     * @return the image.
     */
    public Image getImage()
    {
	return image;
    }

    protected void layoutContent(
	    int constrainedWidth, 
	    int constrainedHeight,
	    boolean recursive)
    {
	// Constraints are ignored; the box is exactly the size of the image.
	width  = image.getWidth(null);
	height = image.getHeight(null);
    }

    protected void paintContent(Graphics g)
    {
	g.drawImage(image, 0, 0, null);
    }
}
