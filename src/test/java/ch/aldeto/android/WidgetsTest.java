/*
 * Robolectric tests of two widgets: a ScrollManager must copy one registered view's vertical
 * scroll to the others and leave a removed view alone, and LinearLayoutExtended must report the
 * keyboard as shown when its height shrinks and hidden when it grows back.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import eu.alnerio.android.widget.SyncedScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private SyncedScrollView scrollView() {
		SyncedScrollView v = new SyncedScrollView(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		// Content taller than the 100 px view gives room to scroll to 120.
		content.setMinimumHeight(1000);
		v.addView(content);
		v.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		v.layout(0, 0, 100, 100);
		return v;
	}

	@Test
	public void scrollManagerKeepsItsScrollViewsInStep() {
		SyncedScrollView a = scrollView(), b = scrollView(), c = scrollView();
		// ScrollManager is an inner class, so it needs an enclosing view; a also joins as a
		// client.
		SyncedScrollView.ScrollManager manager = a.new ScrollManager();
		manager.addScrollClient(a);
		manager.addScrollClient(b);
		manager.addScrollClient(c);
		b.scrollTo(0, 120);
		assertEquals(120, a.getScrollY());
		assertEquals(120, c.getScrollY());
		manager.removeScrollClient(c);
		a.scrollTo(0, 30);
		assertEquals(30, b.getScrollY());
		assertEquals(120, c.getScrollY());
	}

	@Test
	public void keyboardIsSeenAsTheLayoutShrinkingOrGrowing() {
		final StringBuilder events = new StringBuilder();
		LinearLayoutExtended lout = new LinearLayoutExtended(RuntimeEnvironment.getApplication());
		lout.setOnKeyboardStateChangedListener(new LinearLayoutExtended.OnKeyboardStateChangedListener() {
			public void onKeyboardShown() {
				events.append("shown ");
			}

			public void onKeyboardHidden() {
				events.append("hidden ");
			}
		});
		// The first size sets no event; 480 to 250 is shown, back to 480 is hidden, and the
		// rotation to 480x320 must report nothing.
		int[][] sizes = { { 320, 480 }, { 320, 250 }, { 320, 480 }, { 480, 320 } };
		for (int[] s : sizes) {
			lout.measure(MeasureSpec.makeMeasureSpec(s[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(s[1], MeasureSpec.EXACTLY));
			lout.layout(0, 0, s[0], s[1]);
		}
		assertEquals("shown hidden ", events.toString());
	}
}
