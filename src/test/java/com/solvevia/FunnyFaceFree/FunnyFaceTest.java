package com.solvevia.FunnyFaceFree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunnyFaceTest {
	@Test
	public void launchShowsTheButtons() {
		FunnyFace activity = Robolectric.buildActivity(FunnyFace.class).setup().get();
		assertEquals("Camera", ((TextView) activity.findViewById(R.id.txt_snap)).getText().toString());
		assertEquals(R.drawable.wel_bg1, shadowOf(activity.findViewById(R.id.base).getBackground()).getCreatedFromResId());
	}
}
