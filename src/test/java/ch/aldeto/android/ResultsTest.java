/*
 * Checks the electric kettles test reached from the free tests list: its ranking rows with their
 * quality-price and product images, the evaluations screen whose weights and penalty change the
 * scores, the detail pager and its landscape list, and the web pages loaded from the data server.
 * ranking and page turn a screen into strings that are compared with fixed expectations.
 * openEvaluations sets the second child's weight and penalty checkbox, and the caller then presses
 * cancel, reset or apply.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.devsmart.android.ui.HorizontalListView;

public class ResultsTest extends AppTestCase {
	/** Electric kettles, from the free tests list. */
	private void openKettles() throws Exception {
		start();
		// Row 1 of the free tests list is the electric kettles, after the bicycle helmets in row
		// 0.
		clickRow(1);
		assertTrue(host.top() instanceof ActTestResults);
	}

	private String ranking() {
		StringBuilder sb = new StringBuilder();
		for (String row : rows()) {
			// A row begins with position and brand and ends with the score, so "1 | Kettlor |
			// K-200 | 49.90 | 1.7 | 5.2" becomes "1 Kettlor 5.2, ".
			String[] cells = row.split(" \\| ");
			sb.append(cells[0]).append(' ').append(cells[1]).append(' ').append(cells[cells.length - 1]).append(", ");
		}
		return sb.toString();
	}

	private void openEvaluations(int boiling_time, boolean penalty) throws Exception {
		host.click(R.id.btn_values);
		// Each layout has one child more than its entries (4 for the three kettle values, 2 for
		// the one penalty), so child 1 is the first value, boiling time, and the only penalty.
		ViewGroup evaluations = (ViewGroup) host.top().findViewById(R.id.lout_evaluations);
		((SeekBar) evaluations.getChildAt(1).findViewById(R.id.seek_weight)).setProgress(boiling_time);
		ViewGroup penalties = (ViewGroup) host.top().findViewById(R.id.lout_penalties);
		((CheckBox) penalties.getChildAt(1).findViewById(R.id.cbox_weight)).setChecked(penalty);
	}

	@Test
	public void resultsRankProductsByScore() throws Exception {
		openKettles();
		assertEquals("Electric kettles", ((TextView) host.top().findViewById(R.id.lbl_title)).getText().toString());
		assertEquals(Arrays.asList("1 | Kettlor | K-200 | 49.90 | 1.7 | 5.2", "2 | Boilwell | B-Classic | 29.90 | 1.5 | 4.8",
			"3 | Aquaheat | AH 1 | 19.90 | 1.0 | 3.9", "4 | Steamix | Steam S | 39.90 | 1.7 | 3.7"), rows());
		ListView list = Host.list(host.top());
		View kettlor = list.getAdapter().getView(0, null, list), boilwell = list.getAdapter().getView(1, null, list);
		// Only the first product shows the quality-price image; INVISIBLE keeps the image's space
		// in the other rows.
		assertEquals(View.VISIBLE, kettlor.findViewById(R.id.img_quality_price).getVisibility());
		assertEquals(View.INVISIBLE, boilwell.findViewById(R.id.img_quality_price).getVisibility());
		assertNotNull(((ImageView) kettlor.findViewById(R.id.img_product)).getDrawable());
	}

	@Test
	public void evaluationsResetApplyAndCancel() throws Exception {
		openKettles();
		openEvaluations(0, false);
		// A trip to the background and back must keep the rows without adding them again, so the
		// counts stay at 4 and 2.
		host.background(100);
		assertEquals(4, ((ViewGroup) host.top().findViewById(R.id.lout_evaluations)).getChildCount());
		assertEquals(2, ((ViewGroup) host.top().findViewById(R.id.lout_penalties)).getChildCount());
		host.click(R.id.btn_cancel);
		// Cancel drops the changed weight and penalty, so the ranking stays as it was loaded.
		assertEquals("1 Kettlor 5.2, 2 Boilwell 4.8, 3 Aquaheat 3.9, 4 Steamix 3.7, ", ranking());

		openEvaluations(0, false);
		host.click(R.id.btn_reset);
		// Reset restores the default weights, and the first weight label found reads 40 %.
		// Applying them gives back the loaded ranking.
		assertEquals("40 %", ((TextView) host.top().findViewById(R.id.lout_evaluations)
			.findViewById(R.id.lbl_weight)).getText().toString());
		host.click(R.id.btn_apply);
		assertEquals("1 Kettlor 5.2, 2 Boilwell 4.8, 3 Aquaheat 3.9, 4 Steamix 3.7, ", ranking());

		openEvaluations(0, false);
		host.click(R.id.btn_apply);
		// Boiling time at weight 0 with the penalty off: Steamix gets (35 × 5.1 + 25 × 5.0) / 60 =
		// 303.5 / 60 = 5.06, shown as 5.1, and rises from last to first.
		assertEquals("1 Steamix 5.1, 2 Kettlor 4.9, 3 Boilwell 4.9, 4 Aquaheat 4.0, ", ranking());
	}

	@Test
	public void valuesOfATestWithoutNotesOpenItsPenalties() throws Exception {
		// Deleting every evaluation of type 0 leaves the kettles without notes, yet the values
		// button must still open ActEvaluations with its one penalty row.
		new DBOpenHelper(app).getWritableDatabase().execSQL("delete from evaluations where type = 0");
		openKettles();
		host.click(R.id.btn_values);
		assertTrue(host.top() instanceof ActEvaluations);
		assertEquals(2, ((ViewGroup) host.top().findViewById(R.id.lout_penalties)).getChildCount());
	}

	private View page(String position) {
		// Pages are found by their position label rather than their child index, because which
		// pages the pager holds as children depends on its current item.
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.pgr_products);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.lbl_position)).getText().toString().equals(position)) {
				return page;
			}
		}
		throw new AssertionError("No page " + position);
	}

	@Test
	public void detailPagerShowsProductsAndHandsBackReweightedTest() throws Exception {
		openKettles();
		clickRow(3);
		assertTrue(host.top() instanceof ActTestDetail);
		// Row 3 opens the pager at item 3, the fourth product, Steamix.
		assertEquals(3, ((ViewPager) host.top().findViewById(R.id.pgr_products)).getCurrentItem());
		String steamix = Host.texts(page("4"));
		assertTrue(steamix, steamix.startsWith("4 | 3.7 | satisfaisant | Descriptions | Brand | Steamix | Model | Steam S"));
		assertTrue(steamix, steamix.endsWith("Boiling time | 5.4 | Handling | 5.1 | Energy use | 5.0 | Penalties | Nickel release | Nickel found in the water | -1.5"));
		View nickel = ((ViewGroup) page("4").findViewById(R.id.lout_penalties)).getChildAt(1);
		TextView penalty = (TextView) nickel.findViewById(R.id.lbl_penalty);
		// An applied penalty is shown in red and bold, while product 3 has no value for it and
		// shows dashes.
		assertEquals(app.getResources().getColor(R.color.red), penalty.getCurrentTextColor());
		assertTrue(((TextView) nickel.findViewById(R.id.lbl_name)).getTypeface().isBold());
		assertTrue(penalty.getTypeface().isBold());
		assertTrue(Host.texts(page("3")).endsWith("Nickel release | - | -"));

		// The detail screen offers the same evaluations. After the reweighting Steamix ranks
		// first, so page 4 now holds Aquaheat at 4.0, and back hands the reweighted test to the
		// results list.
		openEvaluations(0, false);
		host.click(R.id.btn_apply);
		assertTrue(Host.texts(page("4")).startsWith("4 | 4.0 | satisfaisant | Descriptions | Brand | Aquaheat"));
		host.back();
		assertEquals("1 Steamix 5.1, 2 Kettlor 4.9, 3 Boilwell 4.9, 4 Aquaheat 4.0, ", ranking());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDetailScrollsProductsTogether() throws Exception {
		openKettles();
		clickRow(0);
		HorizontalListView list = (HorizontalListView) host.top().findViewById(R.id.lst_products);
		// Idling lets the list build its four children before they are counted.
		host.idleFor(100);
		assertEquals(4, list.getChildCount());
		assertTrue(Host.texts(list.getChildAt(1)).startsWith("2 | 4.8 | bon | Descriptions | Brand | Boilwell"));
		list.getChildAt(0).scrollTo(0, 40);
		for (int i = 1; i < 4; i++) {
			assertEquals(40, list.getChildAt(i).getScrollY());
		}
	}

	private String page() throws Exception {
		String url = shadowOf((WebView) host.top().findViewById(R.id.web_page)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "?os=android"));
		// The WebView under Robolectric only records the URL, so the page is read straight from
		// the server; the "\A" delimiter makes next return the whole body.
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return url.substring(url.indexOf("&action=")) + " " + s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void webPagesLoadTheDataServersPages() throws Exception {
		start();
		// The action button of the free tests opens the about page, and close returns to the list.
		host.click(R.id.btn_action);
		assertTrue(page().startsWith("&action=getAbout <html><head><title>About the test guide"));
		host.click(R.id.btn_close);
		clickRow(1);
		host.click(R.id.btn_info);
		assertTrue(page().startsWith("&action=getInfos&id_article=501 <html><head><title>Electric kettles"));
		host.click(R.id.btn_back);
		host.click(R.id.btn_article);
		assertTrue(page().startsWith("&action=getArticle&id_article=501 <html>"));
		host.click(R.id.btn_back);
		host.click(R.id.btn_help);
		assertTrue(page().startsWith("&action=getHelp <html><head><title>Help"));
		host.click(R.id.btn_close);
		assertTrue(host.top() instanceof ActTestResults);
	}
}
