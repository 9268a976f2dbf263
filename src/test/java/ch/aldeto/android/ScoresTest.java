/*
 * Unit tests of Test's scoring, run without any screen. test builds a Test from value weights, one
 * penalty's weight, and product rows whose last entry is the penalty, then runs calculateScores.
 * The tests check the weighted mean less an applied penalty, the plain average when every weight
 * is zero, the brackets of getResource, and Product.comparator's order for equal scores.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules of a test's ranking: Test.calculateScores, Test.getResource and the products' order. */
public class ScoresTest {
	/**
	 * penalty_weight 1 turns the single penalty on and 0 turns it off, as the two kettle cases
	 * show.
	 */
	private static ch.aldeto.android.Test test(int[] weights, int penalty_weight, String[]... products) {
		ch.aldeto.android.Test t = new ch.aldeto.android.Test();
		for (int w : weights) {
			ch.aldeto.android.Test.Value v = new ch.aldeto.android.Test.Value();
			v.weight = w;
			t.addValue(v);
		}
		ch.aldeto.android.Test.Penalty py = new ch.aldeto.android.Test.Penalty();
		py.weight = penalty_weight;
		t.addPenalty(py);
		int id = 1;
		for (String[] values : products) {
			ch.aldeto.android.Test.Product p = new ch.aldeto.android.Test.Product(id++, "brand", false);
			for (int i = 0; i < values.length - 1; i++) {
				p.addValue(values[i]);
			}
			p.addPenalty(values[values.length - 1], "");
			t.addProduct(p);
		}
		t.calculateScores();
		return t;
	}

	@Test
	public void scoreIsTheWeightedMeanLessPenaltiesThatAreOn() {
		String[] kettle = { "5.4", "5.1", "5.0", "1.5" };
		// (40 × 5.4 + 35 × 5.1 + 25 × 5.0) / 100 = 5.195, which getScore gives as 5.2; with the
		// penalty on, 5.195 − 1.5 = 3.695 gives 3.7.
		assertEquals(3.7, test(new int[] { 40, 35, 25 }, 1, kettle).getProduct(0).getScore(), 0);
		assertEquals(5.2, test(new int[] { 40, 35, 25 }, 0, kettle).getProduct(0).getScore(), 0);
		// All weights zero: a plain average.
		assertEquals(5.0, test(new int[] { 0, 0 }, 0, new String[] { "4.5", "5.5", "0" }).getProduct(0).getScore(), 0);
	}

	@Test
	public void bracketsRunFromTheBestLimitDown() {
		ch.aldeto.android.Test t = new ch.aldeto.android.Test();
		// Limits fall from best to worst, and a score lands in the first bracket whose limit it
		// reaches: 5.5 in bracket 0, 5.49 in bracket 1, 2.5 in bracket 3 and 2.4 in bracket 4.
		double[] limits = { 5.5, 4.5, 3.5, 2.5, 0 };
		for (int i = 0; i < 5; i++) {
			t.setResource(i, limits[i], "fr" + i, "de" + i);
		}
		assertSame(t.getResource(0), t.getResource(5.5));
		assertSame(t.getResource(1), t.getResource(5.49));
		assertSame(t.getResource(3), t.getResource(2.5));
		assertSame(t.getResource(4), t.getResource(2.4));
		// 0.0 reaches only the last limit, 0, and 6.0, above the best limit, still lands in
		// bracket 0.
		assertEquals(R.drawable.cell_test_insatisfsaisant, t.getResource(0.0).bg_res_id);
		assertEquals(R.color.tresbon, t.getResource(6.0).bg_color);
	}

	@Test
	public void equalScoresRankByTheScoreBeforePenalties() {
		// Product 1 scores 4.0, product 2 scores 5.0 less 1.0, also 4.0, and product 3 scores 4.5.
		// Of the two 4.0 scores, product 2 ranks first for its 5.0 before penalties, which gives
		// 3, 2, 1.
		ch.aldeto.android.Test t = test(new int[] { 100 }, 1,
			new String[] { "4.0", "0" }, new String[] { "5.0", "1.0" }, new String[] { "4.5", "0" });
		List<ch.aldeto.android.Test.Product> ps = new ArrayList<ch.aldeto.android.Test.Product>(t.getProducts());
		Collections.sort(ps, ch.aldeto.android.Test.Product.comparator);
		List<Integer> ids = new ArrayList<Integer>();
		for (ch.aldeto.android.Test.Product p : ps) {
			ids.add(p.getId());
		}
		assertEquals(Arrays.asList(3, 2, 1), ids);
	}
}
