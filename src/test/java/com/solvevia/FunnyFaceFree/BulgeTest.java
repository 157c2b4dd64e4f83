/*
 * Checks Bulge's wrapped bilinear sampling and four-way colour blend, plus BitmapRGB's grid
 * helpers, on tiny grids under Robolectric so Bitmap works off-device. Bulge samples the static
 * BitmapRGB.sourceBitmapRGB, so tests that fill it rely on reset to clear it afterwards.
 */
package com.solvevia.FunnyFaceFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BulgeTest {
	@After
	public void reset() {
		// The source grid is static, so without this a grid from one test would still be there in
		// the next.
		BitmapRGB.sourceBitmapRGB = null;
	}

	/** A 4x3 source whose cell [h][w] has red 10*h+w. */
	private static Bulge overSource() {
		// Arguments are width then height, but the grid is indexed row first, so cell [h][w] is
		// row h, column w.
		BitmapRGB.sourceBitmapRGB = BitmapRGB.InitBitmapRGB(4, 3, 100);
		for (int h = 0; h < 3; h++)
			for (int w = 0; w < 4; w++)
				BitmapRGB.sourceBitmapRGB[h][w].R = 10 * h + w;
		return new Bulge(4, 3);
	}

	@Test
	public void samplesOffTheImageWrapToTheOtherSide() {
		Bulge bulge = overSource();
		// With width 4, x -1 wraps to column 3 (red 3), x -2 to column 2, and x 4 back to column
		// 0.
		assertEquals(3, bulge.GetBilinearSampleWrapped(-1, 0).R);
		assertEquals(2, bulge.GetBilinearSampleWrapped(-2, 0).R);
		assertEquals(0, bulge.GetBilinearSampleWrapped(4, 0).R);
		// With height 3, y -1 wraps to row 2, so red 10*2+1 = 21; y 3 wraps to row 0, giving red
		// 1.
		assertEquals(21, bulge.GetBilinearSampleWrapped(1, -1).R);
		assertEquals(1, bulge.GetBilinearSampleWrapped(1, 3).R);
		// The four neighbours (1,0)=1, (2,0)=2, (1,1)=11 and (2,1)=12 average 6.5, and the sample
		// gives 6, so the fraction is dropped.
		assertEquals(6, bulge.GetBilinearSampleWrapped(1.5f, 0.5f).R);
	}

	@Test
	public void blendOfTransparentNeighboursIsZero() {
		BitmapRGB clear = new BitmapRGB(0, 200, 100, 50);
		// Four weights of 16384 sum to 65536; with every alpha 0 all channels must come out 0,
		// even though the inputs carry colour.
		BitmapRGB c = Bulge.BlendColors4W16IP(clear, 16384, clear, 16384, clear, 16384, clear, 16384);
		assertEquals(0, c.A | c.R | c.G | c.B);
	}

	@Test
	public void destinationIsWhiteBeforeProcess() {
		assertEquals(0xFFFFFFFF, overSource().getDestBmp().getPixel(2, 1));
	}

	@Test
	public void gridsAreFilledCopiedApartAndPackedAsArgb() {
		BitmapRGB[][] grid = BitmapRGB.InitBitmapRGB(3, 2, 7);
		assertEquals(2, grid.length);
		// The fill value ends up in blue, and the outer array has one entry per row, so it holds
		// height rows.
		assertEquals(7, grid[1][2].B);
		grid[1][2] = new BitmapRGB(0xFF, 0x10, 0x20, 0x30);
		BitmapRGB[][] copy = BitmapRGB.CopyRGBTriple(grid, 3, 2);
		// The copy holds new cell objects, so writing to the copy leaves the original's red at
		// 0x10.
		assertNotSame(grid[1][2], copy[1][2]);
		copy[1][2].R = 0x40;
		assertEquals(0x10, grid[1][2].R);
		Bitmap packed = BitmapRGB.BitmapRGB2Bitmap(grid, 3, 2);
		// Packing puts A, R, G and B into the bytes from high to low.
		assertEquals(0xFF102030, packed.getPixel(2, 1));
	}
}
