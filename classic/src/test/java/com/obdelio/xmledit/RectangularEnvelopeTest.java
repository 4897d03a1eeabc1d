package com.obdelio.xmledit;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.Test;

/**
 * The outline that the classic editor draws around a selection made of several boxes.
 */
public class RectangularEnvelopeTest {
    @Test
    public void aLineThatGrowsIntoAnotherIsMergedWithIt() {
        RectangularEnvelope.Points points = new RectangularEnvelope.Points();
        new RectangularEnvelope().compute(new Rectangle[] {
            new Rectangle(0, 0, 100, 10), new Rectangle(0, 20, 10, 10), new Rectangle(50, 5, 10, 20)
        }, 3, points);
        // The third box joins the second line, which then overlaps the first: one line is left.
        assertEquals(4, points.count);
        assertArrayEquals(new int[] {0, 0, 99, 99}, Arrays.copyOf(points.x, 4));
        assertArrayEquals(new int[] {0, 29, 29, 0}, Arrays.copyOf(points.y, 4));
    }
}
