/*
 * Stores an integer polygon over android Points, with the first vertex repeated at the end so edge
 * i always runs from points[i] to points[i+1]. Area and orientation come from the shoelace sum,
 * the centroid divides its weighted sums by six times the signed area, and contains counts ray
 * crossings.
 */
package com.solvevia.FunnyFaceFree;

import android.graphics.Point;

public class Polygon
{
	private final int N;
	private final Point[] points;

	public Polygon(Point[] p)
	{
		N = p.length;
		points = new Point[N + 1];
		for (int i = 0; i < N; i++) {
			this.points[i] = p[i];
		}
		this.points[N] = p[0];
	}

	public int size() {
		return N;
	}

	public int area() {
		int temp = signedArea();
		return (temp >= 0) ? temp : -temp;
	}

	public int signedArea() {
		int sum = 0;

		for (int i = 0; i < N; i++) {
			sum = sum + points[i].x * points[(i + 1)].y - points[i].y
					* points[(i + 1)].x;
		}
		// Integer halving truncates toward zero, for example the triangle (0,0),(3,0),(0,3) sums
		// to 9 and reports area 4.
		return sum / 2;
	}

	public boolean isCCW() {
		return signedArea() > 0;
	}

	public Point centroid() {
		int cx = 0;
		int cy = 0;

		for (int i = 0; i < N; i++) {

			cx += (points[i].x + points[(i + 1)].x)
					* (points[i].y * points[(i + 1)].x - points[i].x
							* points[(i + 1)].y);
			cy += (points[i].y + points[(i + 1)].y)
					* (points[i].y * points[(i + 1)].x - points[i].x
							* points[(i + 1)].y);
		}
		cx /= signedArea() * 6;
		cy /= signedArea() * 6;
		// The cross term is written as y_i*x_(i+1) - x_i*y_(i+1), the negative of the shoelace
		// term, so the result is negated back; a zero signed area makes the division throw
		// ArithmeticException.
		return new Point(-cx, -cy);
	}

	/**
	 * Counts the edges that cross a ray running right from the point, and an odd count means
	 * inside. The half-open y test counts a vertex lying on the ray only once.
	 */
	public boolean contains(Point point)
	{
		int crossings = 0;

		for (int i = 0; i < N; i++)
		{
			boolean cond1 = (points[i].y <= point.y)
					&& (point.y < points[(i + 1)].y);
			boolean cond2 = (points[(i + 1)].y <= point.y)
					&& (point.y < points[i].y);
			// Horizontal edges skip the division
			boolean above = (points[(i + 1)].y - points[i].y == 0)
					|| point.x < (double) (points[(i + 1)].x - points[i].x)
					* (point.y - points[i].y)
					/ (points[(i + 1)].y - points[i].y) + points[i].x;

			if (((cond1) || (cond2)) && (above)) {
				crossings++;
			}
		}
		return crossings % 2 != 0;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(N + " ");
		for (int i = 0; i < N; i++){
			s.append("(" + points[i].x + "," + points[i].y + ") ");
		}
		return s.toString();
	}
}
