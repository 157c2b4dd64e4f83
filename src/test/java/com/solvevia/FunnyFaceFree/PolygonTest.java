/*
 * Checks Polygon's point containment, signed and absolute area, winding and centroid on small
 * integer shapes.
 */
package com.solvevia.FunnyFaceFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {
	@Test
	public void buttonRectangleHoldsItsLeftAndTopEdgesOnly() {
		// Points on the left and top edges count as inside, while those on the right and bottom
		// edges do not, so this 142x80 rectangle holds x 0..141 and y 0..79.
		Polygon button = new Polygon(new Point[] {new Point(0, 0), new Point(142, 0), new Point(142, 80), new Point(0, 80)});
		assertTrue(button.contains(new Point(0, 0)));
		assertTrue(button.contains(new Point(141, 79)));
		assertFalse(button.contains(new Point(142, 40)));
		assertFalse(button.contains(new Point(70, 80)));
		assertFalse(button.contains(new Point(-1, 40)));
		// toString gives the point count, then each point in brackets, each followed by a space.
		assertEquals("4 (0,0) (142,0) (142,80) (0,80) ", button.toString());
	}

	@Test
	public void areaSignAndCentroidFollowTheWinding() {
		Polygon ccw = new Polygon(new Point[] {new Point(0, 0), new Point(6, 0), new Point(6, 6), new Point(0, 6)});
		// Listed counterclockwise in y-up terms, the square's signed area is positive, 36.
		assertEquals(36, ccw.area());
		assertTrue(ccw.isCCW());
		assertEquals(new Point(3, 3), ccw.centroid());
		Polygon cw = new Polygon(new Point[] {new Point(0, 0), new Point(0, 1), new Point(3, 0)});
		// A triangle with base 3 and height 1 has area 1.5; the result is -1, so the half is
		// truncated toward zero and the sign marks the clockwise order.
		assertEquals(-1, cw.signedArea());
		assertEquals(1, cw.area());
		assertFalse(cw.isCCW());
		Polygon cwSquare = new Polygon(new Point[] {new Point(0, 0), new Point(0, 6), new Point(6, 6), new Point(6, 0)});
		// Reversing the winding leaves the centroid at (3,3).
		assertEquals(new Point(3, 3), cwSquare.centroid());
	}
}
