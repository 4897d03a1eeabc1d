package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.Point;
import java.util.EventObject;

/**
 *  This is the type of events exchanged by Gadget's of an application.
 *
 */
public class AppEvent extends EventObject
{
    /**
     *  Piece of information describing an application event.
     */
    public static class Info
    {
        /**
         * The key is the variable name used as "%{key}" in substituteVariables; the value is
         * inserted through its toString().
         */
        private String key;
        private Object value;

        /**
         *  Constructs an Info with the specified key and value.
         *
         *  @param key the key.
         *  @param value the value.
         */
        public Info(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }
    }

    /*
     *  Constant returned by getInfo(), in AppEvent itself.
     */
    protected static final Info NO_INFO[] = new Info[0];

    /** Name of this kind of event.
     */
    protected String name;

    /** Position in pixel.
     */
    protected int x;
    /**
     *  Position in pixel.
     */
    protected int y;

    /** True if pixel position not unknown.
     */
    protected boolean hasPoint;

    /**
     *  Constructs an application event without mouse position.
     *
     *  <p>As an internal detail, the pixel coordinates of the event
     *  are set to <code>(-1, -1)</code>, and <i>not defined</i>.
     *  In other words method <code>hasPoint()</code> returns
     *  <code>false</code>.</p>
     *
     *  @param source the app object that fires the event.
     *  @param name what kind of event is it.
     */
    public AppEvent(Object source, String name)
    {
        super(source);

        this.name = name;
        // The -1 values are only placeholders; callers must test hasPoint, not the coordinates, to
        // know whether a position exists.
        this.y = this.x = -1;
        this.hasPoint = false;
    }

    /**
     *  Constructs an app event with mouse position.
     *
     *  @param source the app object that fires the event.
     *  @param name what kind of event is it.
     *  @param x the x-coordinate of mouse click.
     *  @param y the y-coordinate of mouse click.
     */
    public AppEvent(Object source, String name, int x, int y)
    {
        super(source);

        this.name = name;
        setPoint(x, y);
    }

    /**
     *  Returns name of event.
     */
    public String getName()
    {
        return name;
    }

    /**
     *  Returns <code>true</code> if pixel position of mouse click
     *  is defined.
     */
    public boolean hasPoint()
    {
        return hasPoint;
    }

    /**
     *  Returns the x-coordinate of the point where the event occurred.
     */
    public int getX()
    {
        return x;
    }

    /**
     *  Returns the y-coordinate of the point where the event occurred.
     */
    public int getY()
    {
         return y;
    }

    /**
     *  Returns the point where the event occurred.
     *
     *  @return an out parameter. If this event has a mouse position,
     *  this parameter will be filled with this position and true is returned.
     *  Otherwise it is set to -1, -1 and false is returned.
     */
    public boolean getPoint(Point point)
    {
        if (hasPoint) {
            point.x = x;
            point.y = y;
            return true;
        } else {
            // The out parameter is overwritten in both branches, so callers can rely on it being
            // set either way.
            point.x = point.y = -1;
            return false;
        }
    }

    /**
     *  Returns the point where the event occurred.
     *
     *  @return the event point, or null if this event does not have a
     *  mouse position.
     */
    public Point getPoint()
    {
        // A new Point is built on each call, so the caller may modify it without affecting this
        // event.
        return hasPoint ? new Point(x, y) : null;
    }

    /**
     *  Sets the mouse position of this event. 
     *
     *  @param x the x-coordinate of mouse click.
     *  @param y the y-coordinate of mouse click.
     */
    public void setPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
        // Any call marks the position as known, including the call made by the constructor with
        // coordinates.
        this.hasPoint = true;
    }

    /**
     *  Translates this event's mouse position.
     *
     *  @param dx the distance to move this point along the X axis.
     *  @param dy the distance to move this point along the Y axis.
     */
    public void translatePoint(int dx, int dy)
    {
        // hasPoint is left untouched, so translating an event without a position only shifts the
        // -1 placeholders.
        this.x += dx;
        this.y += dy;
    }

    /**
     *  Returns the pieces of information describing this application event.
     *  The information varies depending on what kind of application event
     *  this is.
     *
     *  <p>The default implementation returns an empty array.</p>
     *
     *  @return never null.
     *  @see #substituteVariables
     */
    public Info[] getInfo()
    {
        // Subclasses override this to expose their variables; with this shared empty array,
        // substituteVariables leaves every "%{...}" in place.
        return NO_INFO;
    }

    /**
     *  Substitutes in a string variables (such as "%{path}") with
     *  current values.
     */ 
    public String substituteVariables(String text)
    {
	/*
         *  Optimization: no need to invoke getInfo() and
         *  check each of the variables that may occur in the text if
         *  this text does not mention any variable.
         */
	if (text.indexOf("%{") < 0) {
	    return text;
	}

        // Entries are applied in turn, so text inserted by one replacement can be rewritten by a
        // later key. For example, with key "path" and value "/tmp/a.xml", "Open %{path}" becomes
        // "Open /tmp/a.xml", while a "%{other}" with no matching key stays as is.
        Info info[] = getInfo();

        for (int i = 0; i < info.length; i++) {
            Info nv = info[i];

            StringBuffer name = new StringBuffer();
            name.append("%{");
            name.append(nv.getKey());
            name.append('}');

            text = StringUtil.replaceAll(	
                text, name.toString(), nv.getValue().toString());
        }

        return text;
    }

    /**
     *  Returns the String representation of this application event.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(getClass().getName());

        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",name=");
        buffer.append(name);
        // Coordinates are printed only when known, so the -1 placeholders never appear.
        if (hasPoint) {
            buffer.append(",x=");
            buffer.append(x);
            buffer.append(",y=");
            buffer.append(y);
        }

        Info info[] = getInfo();
        for (int i = 0; i < info.length; i++) {
            Info nv = info[i];

            buffer.append(",\"");
            buffer.append(nv.getKey());
            buffer.append("\"=");
            buffer.append(nv.getValue());
        }

        buffer.append(']');
        return buffer.toString();
    }
}
