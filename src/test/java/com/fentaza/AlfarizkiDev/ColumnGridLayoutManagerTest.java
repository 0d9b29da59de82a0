/*
 * Checks ColumnGridLayoutManager's span count for a 1600 px RecyclerView on tablet and phone
 * screens, with the manager attached before or after the first layout.
 */
package com.fentaza.AlfarizkiDev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/** Lays out a 1600 px wide RecyclerView with the manager in an Activity and returns its span. */
	static int spanOnScreen(boolean layoutFirst)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		// With layoutFirst false the manager is attached before layout and must react to it; with
		// true the view already has its width when attached.
		if (!layoutFirst)
		{
			recyclerView.setLayoutManager(manager);
		}
		activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 500));
		recyclerView.measure(0, 0);
		recyclerView.layout(0, 0, 1600, 500);
		// Fires global-layout listeners by hand so a manager waiting for the first layout gets its
		// callback.
		recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
		if (layoutFirst)
		{
			recyclerView.setLayoutManager(manager);
		}
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void tabletWaitsForLayoutThenPicksTheNearestColumnWidth()
	{
		assertEquals(4, spanOnScreen(false));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void tabletComputesAtOnceWhenTheWidthIsKnown()
	{
		assertEquals(4, spanOnScreen(true));
	}

	@Test
	@Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
	public void phoneKeepsTheInitialSpan()
	{
		// On a phone the constructor's span of 3 is kept.
		assertEquals(3, spanOnScreen(false));
	}
}
