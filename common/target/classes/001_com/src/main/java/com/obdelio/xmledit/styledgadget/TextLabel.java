package com.obdelio.xmledit.styledgadget;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draws plain text split into lines at '\n', with no wrapping.
 */
public class TextLabel extends TextLineBox {
    // Text. Always non-null.
    private char[] textChars;

    public TextLabel() {
        this(DEFAULT_STYLE, "");
    }

    public TextLabel(Style style) {
        this(style, "");
    }

    public TextLabel(String text) {
        this(DEFAULT_STYLE, text);
    }

    /**
     * setText runs after super(style), and a null text throws NullPointerException.
     */
    public TextLabel(Style style, String text) {
        super(style);
        setText(text);
    }

    // {@ Manipulating

    public void setText(String text) {
        // Only stores the characters. Size and painting change only after a relayout or refresh().
        textChars = text.toCharArray();
    }

    public String getText() {
        return new String(textChars, 0, textChars.length);
    }

    // @} Manipulating


    // {@ Layout

    protected void layoutContent(int constrainedWidth, int constrainedHeight,
                                 boolean recursive) {
        // Width is the widest line, plus any indent under left alignment. Every '\n' adds a line,
        // even an empty one. "ab\n\ncd" has 3 lines and "ab\n" has 2. Empty text has 1 line and
        // width 0.
        FontMetrics metrics = getFontMetrics(style.font);

        boolean firstLine = true;
        int lineBegin = 0;
        int lineWidth;
        int maxLineWidth = 0;
        int lineCount = 1;

        int textLength = textChars.length;
        char c;

        for (int i = 0; i < textLength; ++i) {
            c = textChars[i];

            if (c == '\n') {
                if (i > lineBegin) {
                    lineWidth = metrics.charsWidth(textChars, lineBegin, i - lineBegin);

                    if (style.textAlign == Style.TEXT_ALIGN_LEFT) {
                        if (style.textIndent > 0)
                            lineWidth += (firstLine ? style.textIndent : 0);
                        else if (style.textIndent < 0)
                            lineWidth += (firstLine ? 0 : -style.textIndent);
                    }

                    if (lineWidth > maxLineWidth)
                        maxLineWidth = lineWidth;
                }

                firstLine = false;
                lineBegin = i + 1;
                ++lineCount;
            }
        }

        // The last line has no closing '\n', so it is measured here.
        if (textLength > lineBegin) {
            lineWidth = metrics.charsWidth(textChars, lineBegin, textLength - lineBegin);

            if (style.textAlign == Style.TEXT_ALIGN_LEFT) {
                if (style.textIndent > 0)
                    lineWidth += (firstLine ? style.textIndent : 0);
                else if (style.textIndent < 0)
                    lineWidth += (firstLine ? 0 : -style.textIndent);
            }

            if (lineWidth > maxLineWidth)
                maxLineWidth = lineWidth;
        }

        width = maxLineWidth;
        // The height of one line is rounded before it is multiplied. With getHeight() 15 and
        // lineHeight 1.5, 22.5 rounds to 23, so 3 lines give 69. This is the same step
        // paintContent adds to lineY.
        height = lineCount * (int) (0.5 + metrics.getHeight() * style.lineHeight);
    }

    protected void paintContent(Graphics g) {
        g.setColor(style.color);
        g.setFont(style.font);

        FontMetrics metrics = g.getFontMetrics(style.font);
        int ascent = metrics.getAscent();
        int descent = metrics.getDescent();

        // The content width is used only to place right-aligned and centered lines.
        int contentWidth = width - 2 * style.borderWidth - 
                           style.paddingLeft - style.paddingRight;

        boolean firstLine = true;
        int lineBegin = 0;
        int lineHeight = (int) (0.5 + metrics.getHeight() * style.lineHeight);
        int lineX;
        // Baseline of the first line, which centers the glyphs in the line box. With a line height
        // of 18, ascent 12 and descent 3, (18 + 12 - 3) / 2 = 13.
        int lineY = (lineHeight + ascent - descent) / 2;

        int textLength = textChars.length;
        char c;

        for (int i = 0; i < textLength; ++i) {
            c = textChars[i];

            if (c == '\n') {
                // Empty lines draw nothing, decoration included, but lineY still advances below.
                if (i > lineBegin) {
                    switch (style.textAlign) {
                    case Style.TEXT_ALIGN_RIGHT:
                        lineX = contentWidth - metrics.charsWidth(textChars, lineBegin, i - lineBegin);
                        break;

                    case Style.TEXT_ALIGN_CENTER:
                        lineX = (contentWidth - metrics.charsWidth(textChars, lineBegin, i - lineBegin)) / 2;
                        break;

                    default:
                        if (style.textIndent > 0)
                            lineX = (firstLine ? style.textIndent : 0);
                        else if (style.textIndent < 0)
                            lineX = (firstLine ? 0 : -style.textIndent);
                        else
                            lineX = 0;

                        break;
                    }

                    g.drawChars(textChars, lineBegin, i - lineBegin, lineX, lineY);

                    switch (style.textDecoration) {
                    case Style.TEXT_DECORATION_UNDERLINE: {
                        // The decoration runs from lineX to lineX + lineW - 1, the last pixel of
                        // the text. The underline sits 1 pixel above the bottom of the descent.
                        int decorY = lineY + descent - 1;
                        int lineW = metrics.charsWidth(textChars, lineBegin, i - lineBegin);
                        g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
                    }
                    break;

                    case Style.TEXT_DECORATION_OVERLINE: {
                        // The overline sits 1 pixel below the top of the ascent.
                        int decorY = lineY - ascent + 1;
                        int lineW = metrics.charsWidth(textChars, lineBegin, i - lineBegin);
                        g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
                    }
                    break;

                    case Style.TEXT_DECORATION_LINE_THROUGH: {
                        // The line-through sits halfway between the ascent and the descent around
                        // the baseline.
                        int decorY = lineY + (descent - ascent) / 2;
                        int lineW = metrics.charsWidth(textChars, lineBegin, i - lineBegin);
                        g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
                    }
                    break;
                    }
                }

                firstLine = false;
                lineBegin = i + 1;
                lineY += lineHeight;
            }
        }

        if (textLength > lineBegin) {
            switch (style.textAlign) {
            case Style.TEXT_ALIGN_RIGHT:
                lineX = contentWidth - metrics.charsWidth(textChars, lineBegin, textLength - lineBegin);
                break;

            case Style.TEXT_ALIGN_CENTER:
                lineX = (contentWidth - metrics.charsWidth(textChars, lineBegin, textLength - lineBegin)) / 2;
                break;

            default:
                if (style.textIndent > 0)
                    lineX = (firstLine ? style.textIndent : 0);
                else if (style.textIndent < 0)
                    lineX = (firstLine ? 0 : -style.textIndent);
                else
                    lineX = 0;

                break;
            }

            g.drawChars(textChars, lineBegin, textLength - lineBegin, lineX, lineY);

            switch (style.textDecoration) {
            case Style.TEXT_DECORATION_UNDERLINE: {
                int decorY = lineY + descent - 1;
                int lineW = metrics.charsWidth(textChars, lineBegin, textLength - lineBegin);
                g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
            }
            break;

            case Style.TEXT_DECORATION_OVERLINE: {
                int decorY = lineY - ascent + 1;
                int lineW = metrics.charsWidth(textChars, lineBegin, textLength - lineBegin);
                g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
            }
            break;

            case Style.TEXT_DECORATION_LINE_THROUGH: {
                int decorY = lineY + (descent - ascent) / 2;
                int lineW = metrics.charsWidth(textChars, lineBegin, textLength - lineBegin);
                g.drawLine(lineX, decorY, lineX + lineW - 1, decorY);
            }
            break;
            }
        }
    }

    /**
     * This must match the first lineY in paintContent, shifted past the top border and padding.
     */
    public int getFirstBaseLine() {
        FontMetrics metrics = getFontMetrics(style.font);

        int lineHeight = (int) (0.5 + metrics.getHeight() * style.lineHeight);
        int lineY = (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2;

        return style.borderWidth + style.paddingTop + lineY;
    }

    /**
     * Lines are counted as in layoutContent, so a trailing '\n' moves the last baseline down by
     * one lineHeight. With 3 lines of height 18, it is the first baseline plus 36.
     */
    public int getLastBaseLine() {
        int lineCount = 1;
        int textLength = textChars.length;
        char c;

        for (int i = 0; i < textLength; ++i) {
            c = textChars[i];

            if (c == '\n')
                ++lineCount;
        }

        FontMetrics metrics = getFontMetrics(style.font);

        int lineHeight = (int) (0.5 + metrics.getHeight() * style.lineHeight);
        int lineY = (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2;

        return style.borderWidth + style.paddingTop + lineY +
               (lineCount - 1) * lineHeight;
    }

    // @} Layout
}
