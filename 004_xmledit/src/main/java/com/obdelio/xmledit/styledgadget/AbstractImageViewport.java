package com.obdelio.xmledit.styledgadget;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A box showing an image rendered by a subclass. The content size of the image and the size of
 * the viewport through which it is seen are each given by a size and a size type: 0 pixels,
 * 1 percent of the available width or height, 2 scale to fit the viewport, 3 maximum size in
 * pixels, -1 unspecified. The viewport accepts types 0 and 1 only; an unspecified viewport takes
 * the size of the image. The image is aligned in the viewport and cut to it.
 */
public abstract class AbstractImageViewport extends Box implements TextLines
{
	protected static final int FLAG_SMOOTH = 1 << 0;
	protected static final int FLAG_PRESERVE_ASPECT_RATIO = 1 << 1;

	/**
	 * Bit set of FLAG_SMOOTH and FLAG_PRESERVE_ASPECT_RATIO; subclasses use the bits from 1 << 3.
	 */
	protected int flags = FLAG_PRESERVE_ASPECT_RATIO;

	private double contentWidth, contentHeight, viewportWidth, viewportHeight;
	private int contentWidthType = -1, contentHeightType = -1;
	private int viewportWidthType = -1, viewportHeightType = -1;
	private int hAlign = 1; // 1 left, 2 center, 4 right
	private int vAlign = 64; // 64 top, 32 middle, 16 bottom

	private Image image;

	protected AbstractImageViewport(Style style)
	{
		super(style);
	}

	public void setContentWidth(double width, int type)
	{
		contentWidth = width;
		contentWidthType = type;
	}

	public void setContentHeight(double height, int type)
	{
		contentHeight = height;
		contentHeightType = type;
	}

	public void setViewportWidth(double width, int type)
	{
		viewportWidth = width;
		viewportWidthType = type;
	}

	public void setViewportHeight(double height, int type)
	{
		viewportHeight = height;
		viewportHeightType = type;
	}

	public void setSmooth(boolean smooth)
	{
		flags = smooth ? (flags | FLAG_SMOOTH) : (flags & ~FLAG_SMOOTH);
	}

	public void setPreserveAspectRatio(boolean preserve)
	{
		flags = preserve ? (flags | FLAG_PRESERVE_ASPECT_RATIO) :
			(flags & ~FLAG_PRESERVE_ASPECT_RATIO);
	}

	/**
	 * 1 left, 2 center, 4 right.
	 */
	public void setHAlign(int align)
	{
		hAlign = align;
	}

	/**
	 * 64 top, 32 middle, 16 bottom.
	 */
	public void setVAlign(int align)
	{
		vAlign = align;
	}

	/**
	 * Renders the image at the given size (types as for setContentWidth, 1 and 2 already turned
	 * into pixels). Returns null when it cannot be rendered.
	 */
	protected abstract Image renderImage(double width, int widthType,
										 double height, int heightType,
										 boolean keepAspectRatio, boolean smooth)
		throws Exception;

	/**
	 * Returns the image shown when renderImage gives none, or null.
	 */
	protected abstract Image fallbackImage();

	/**
	 * An inline viewport is aligned on the baseline of the text around it by its bottom edge.
	 */
	protected abstract boolean isInline();

	protected void layoutContent(int constrainedWidth, int constrainedHeight,
								 boolean recursive)
	{
		double vw = toPixels(viewportWidth, viewportWidthType, constrainedWidth);
		double vh = toPixels(viewportHeight, viewportHeightType, constrainedHeight);

		// A content size in percent (type 1) is a scale of the image's own size: the
		// renderer applies it.
		double cw = (contentWidthType == 1) ? contentWidth :
			toPixels(contentWidth, contentWidthType, constrainedWidth);
		double ch = (contentHeightType == 1) ? contentHeight :
			toPixels(contentHeight, contentHeightType, constrainedHeight);
		int cwType = toPixelType(contentWidthType, cw, vw);
		int chType = toPixelType(contentHeightType, ch, vh);
		if (contentWidthType == 2) {
			cw = vw;
		}
		if (contentHeightType == 2) {
			ch = vh;
		}

		try {
			image = renderImage(cw, cwType, ch, chType,
								(flags & FLAG_PRESERVE_ASPECT_RATIO) != 0,
								(flags & FLAG_SMOOTH) != 0);
		} catch (Exception e) {
			image = null;
		}
		if (image == null) {
			image = fallbackImage();
		}

		int iw = (image == null) ? 16 : image.getWidth(null);
		int ih = (image == null) ? 16 : image.getHeight(null);
		width = (vw > 0) ? (int) Math.rint(vw) : iw;
		height = (vh > 0) ? (int) Math.rint(vh) : ih;
	}

	private static double toPixels(double size, int type, int available)
	{
		switch (type) {
		case 0:
		case 3:
			return size;
		case 1:
			return (available > 0) ? available * size / 100.0 : -1;
		default:
			return -1;
		}
	}

	private static int toPixelType(int type, double pixels, double viewport)
	{
		switch (type) {
		case 1:
			return (pixels > 0) ? 1 : -1;
		case 2:
			return (viewport > 0) ? 0 : -1;
		default:
			return type;
		}
	}

	protected void paintContent(Graphics g)
	{
		if (image == null) {
			return;
		}

		int w = width - 2*style.borderWidth - style.paddingLeft - style.paddingRight;
		int h = height - 2*style.borderWidth - style.paddingTop - style.paddingBottom;
		int x = (hAlign == 4) ? w - image.getWidth(null) :
			((hAlign == 2) ? (w - image.getWidth(null))/2 : 0);
		int y = (vAlign == 16) ? h - image.getHeight(null) :
			((vAlign == 32) ? (h - image.getHeight(null))/2 : 0);

		Graphics clipped = g.create(0, 0, w, h);
		try {
			clipped.drawImage(image, x, y, null);
		} finally {
			clipped.dispose();
		}
	}

	public int getFirstBaseLine()
	{
		return isInline() ? height : -1;
	}

	public int getLastBaseLine()
	{
		return getFirstBaseLine();
	}
}
