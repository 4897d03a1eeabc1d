package com.obdelio.xmledit;

public interface RectangleList {
    void appendRectangle(int x, int y, int width, int height);
}
