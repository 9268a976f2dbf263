/*
 * Checks the free tests screen reached without a stored login: its rows, the search field's filter
 * and its clear button, and the subscription screen's refusal of an empty field, its stored login
 * and the update that follows.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class FreeTestsTest extends AppTestCase {
	@Test
	public void startWithoutLoginOpensFreeTests() throws Exception {
		assertTrue(start() instanceof ActTestsFree);
		// Each row reads as the visible texts of its views joined by " | ", and the login row
		// comes last.
		assertEquals(Arrays.asList("Bicycle helmets | 02.06.2026", "Electric kettles | 10.03.2026",
			"Subscriber login | Download all tests"), rows());
	}

	@Test
	public void searchFiltersByTitleOrBrandAndDeleteClearsIt() throws Exception {
		start();
		type(R.id.txt_search, "kett");
		assertEquals(Arrays.asList("Electric kettles | 10.03.2026", "Subscriber login | Download all tests"), rows());
		type(R.id.txt_search, "Velocap");
		assertEquals("Bicycle helmets | 02.06.2026", rows().get(0));
		// Two rows remain: the matching test plus the login row, which the filter keeps.
		assertEquals(2, rows().size());
		host.click(R.id.btn_delete);
		assertEquals("", ((TextView) host.top().findViewById(R.id.txt_search)).getText().toString());
		assertEquals(3, rows().size());
	}

	@Test
	public void subscriptionNeedsBothFieldsThenStoresThemAndReturnsOk() throws Exception {
		start();
		// With an empty password, login returns before storing anything, so ActSubscription stays
		// open behind its alert.
		login("anna", "");
		assertTrue(host.top() instanceof ActSubscription);
		assertTrue(alert().isShowing());
		assertTrue(!host.top().isFinishing());

		type(R.id.txt_password, "subscriber1");
		host.click(R.id.btn_login);
		assertEquals("anna", prefs().getString("username", ""));
		assertEquals("subscriber1", prefs().getString("password", ""));
		// The free tests took RESULT_OK as the go for the update.
		assertTrue(server.requests().get(server.requests().size() - 1).contains("action=getUpdates&user=anna"));
	}
}
