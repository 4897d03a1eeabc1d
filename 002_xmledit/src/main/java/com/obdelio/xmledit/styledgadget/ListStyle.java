package com.obdelio.xmledit.styledgadget;

import java.awt.Image;
import java.util.Objects;

/**
 * Styling information for a list.
 */
public final class ListStyle
{
    // Value for 'type'.

    public static final int TYPE_DISC = 0;

    public static final int TYPE_CIRCLE = 1;

    public static final int TYPE_SQUARE = 2;

    public static final int TYPE_DECIMAL = 3;

    public static final int TYPE_LOWER_ALPHA = 4;

    public static final int TYPE_UPPER_ALPHA = 5;

    public static final int TYPE_LOWER_ROMAN = 6;

    public static final int TYPE_UPPER_ROMAN = 7;

    public static final int TYPE_NONE = 8;
    
    //-----------------------------------------------------------
    
    // Type of the symbol which appear at the beginning of each
    // list item. One of "disc|circle|square|decimal|lower-alpha|
    // upper-alpha|lower-roman|upper-roman|none" (see TYPE_ xxx).
    // Default: disc.
    
    public int type;
    
    // True if the position of the symbol is set to "inside"
    // (false by default ie, "outside").
    
    public boolean positionIsInside;
    
    // Specification of the image used as symbol. Null if no such
    // image.    
    
    public String imageSpec;
    
    // Image used as symbol. Null if no such image.
    
    public Image image;

    /**
     * This is a shared instance with public mutable fields: type 0 (TYPE_DISC), outside position,
     * no image. Changing it changes every user.
     */
    public static final ListStyle DEFAULT_LIST_STYLE = new ListStyle();

    public ListStyle()
    {
    }
    
    public ListStyle(int type, boolean positionIsInside, 
                     String imageSpec, Image image)
    {
        this.type = type;
        this.positionIsInside = positionIsInside;
        this.imageSpec = imageSpec;
        this.image = image;
    }
    
    //-----------------------------------------------------------
    // Overridden methods (java.lang.Object)
    //-----------------------------------------------------------
    
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof ListStyle)) {
            return false;
        }

        ListStyle other = (ListStyle) obj;
        // image is not compared, so two styles with the same imageSpec are equal even if only one
        // has its image loaded. hashCode ignores image as well to stay consistent.
        return (this.type == other.type &&
                this.positionIsInside == other.positionIsInside &&
                Objects.equals(this.imageSpec, other.imageSpec));
                // Do NOT compare this.image !
    }

    public int hashCode()
    {
        // Type and position can collide (type 3 inside hashes like type 2 outside), which only
        // affects hash distribution.
        int h = this.type ^ (this.positionIsInside ? 1 : 0);
        if (this.imageSpec != null) {
            h ^= imageSpec.hashCode();
        }

        return h;
    }
}
