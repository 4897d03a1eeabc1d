// Stand-in for CommentEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class CommentEvent
{
    private final String comment;

    public CommentEvent(String comment) { this.comment = comment; }

    public String getComment() { return comment; }
}
