/*
 * Declares a one-method interface that accepts rectangles passed as four int values.
 */
package com.obdelio.xmledit.view;

public interface RectangleList {
    void appendRectangle(int x, int y, int width, int height);
}
