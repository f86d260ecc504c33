/*
 * Checks that ScrollLayout's OnViewChangeListener hears a page index only when the page really
 * changes, and that out-of-range targets are clamped. Three child pages are laid out 300 px wide.
 * Snapping to page 1 twice reports once, page 9 reports the last page 2, and setCurlayout(1)
 * reports 1, giving [1, 2, 1].
 */
package com.lanvevio.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollLayoutTest {

	@Test
	public void listenerHearsOnlyRealPageChanges() {
		Application app = RuntimeEnvironment.getApplication();
		ScrollLayout sl = new ScrollLayout(app);
		for (int i = 0; i < 3; i++) {
			sl.addView(new View(app));
		}
		// Measuring and laying out fixes the page width at 300 px, which the scroll offset below
		// depends on.
		sl.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		sl.layout(0, 0, 300, 100);
		final List<Integer> pages = new ArrayList<Integer>();
		sl.SetOnViewChangeListener(new OnViewChangeListener() {
			public void OnViewChange(int position) {
				pages.add(position);
			}
		});

		sl.snapToScreen(1);
		// Same page again, so nothing is reported.
		sl.snapToScreen(1);
		// Index 9 is past the three pages and lands on page 2.
		sl.snapToScreen(9);
		sl.setCurlayout(1);
		assertEquals(Arrays.asList(1, 2, 1), pages);
		// Read at once with no scroller run, so setCurlayout sets the offset directly: page 1 ×
		// 300 px.
		assertEquals(300, sl.getScrollX());
	}
}
