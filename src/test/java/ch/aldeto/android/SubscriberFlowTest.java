/*
 * Follows a subscriber through the app against the server's data in stubs/. A login from the free
 * tests runs the update and opens all tests, and later starts ask only for tests newer than the
 * stored lastdate. A wrong password, a lost connection, an unknown table in the downloaded data, a
 * logout and a login refused on return each lead to the expected screen and stored state. ALL and
 * FREE are the row texts of the two lists.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubscriberFlowTest extends AppTestCase {
	/**
	 * The subscriber's list puts the two newer tests above the free ones and ends with a logout
	 * row that names the user.
	 */
	private static final List<String> ALL = Arrays.asList("Running shoes | 20.11.2026", "Coffee machines | 15.09.2026",
		"Bicycle helmets | 02.06.2026", "Electric kettles | 10.03.2026", "Logout | anna");
	private static final List<String> FREE = Arrays.asList("Bicycle helmets | 02.06.2026", "Electric kettles | 10.03.2026",
		"Subscriber login | Download all tests");

	private void loginAndUpdate() throws Exception {
		start();
		login("anna", "subscriber1");
		assertTrue(host.top() instanceof ActTestsAll);
	}

	@Test
	public void loginUpdatesAndTheNextStartAsksOnlyForNewerTests() throws Exception {
		loginAndUpdate();
		assertEquals(ALL, rows());
		// The update stores each test's image under DATA_PATH, here test 1101's, and the list row
		// shows it.
		assertTrue(new File(ActBase.DATA_PATH + "tests/1101.jpg").isFile());
		ListView list = Host.list(host.top());
		ImageView preview = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img_test_image);
		assertNotNull(preview.getDrawable());
		String lastdate = prefs().getString("lastdate", null);
		assertNotNull(lastdate);

		// The next start of the app goes through the update, which finds nothing newer.
		assertTrue(start() instanceof ActTestsAll);
		String last = server.requests().get(server.requests().size() - 1);
		// The stored lastdate is sent URL-encoded as the last parameter of the update request.
		assertTrue(last, last.endsWith("&from=" + URLEncoder.encode(lastdate, "UTF-8")));
		assertEquals(ALL, rows());
	}

	@Test
	public void wrongPasswordFromFreeTestsClearsItAndAsksAgain() throws Exception {
		start();
		login("anna", "wrong");
		assertTrue(host.top() instanceof ActSubscription);
		// A refused password is removed while the username stays, so ActSubscription opens again
		// with the name filled in.
		assertNull(prefs().getString("password", null));
		assertEquals("anna", prefs().getString("username", null));
	}

	@Test
	public void wrongPasswordAtStartReturnsToFreeTests() throws Exception {
		loginAndUpdate();
		// With stored credentials that the server refuses, the start falls back to the free tests.
		storeLogin("anna", "revoked");
		assertTrue(start() instanceof ActTestsFree);
		assertEquals(FREE, rows());
	}

	@Test
	public void noConnectionFromFreeTestsAlertsAndClearsPassword() throws Exception {
		start();
		server.stop();
		login("anna", "subscriber1");
		// A failed connection shows the no-connection alert, and dismissing it returns to the free
		// tests with the password cleared.
		assertEquals(app.getString(R.string.alert_no_connection), org.robolectric.Shadows.shadowOf(alert()).getTitle());
		dismissAlert();
		assertTrue(host.top() instanceof ActTestsFree);
		assertNull(prefs().getString("password", null));
	}

	@Test
	public void tableUnknownToTheDatabaseFailsTheUpdateWithAnAlert() throws Exception {
		File json = new File(app.getExternalFilesDir(null), "tests/tests.json");
		json.getParentFile().mkdirs();
		// A tests.json naming a table the database lacks makes the update fail, with the same
		// alert as a lost connection.
		Files.write(json.toPath(), "{\"surveys\":[{\"id\":\"1\"}]}".getBytes("UTF-8"));
		start();
		login("anna", "subscriber1");
		assertEquals(app.getString(R.string.alert_no_connection), org.robolectric.Shadows.shadowOf(alert()).getTitle());
	}

	@Test
	public void noConnectionAtStartOpensAllTestsWithWhatIsInstalled() throws Exception {
		loginAndUpdate();
		server.stop();
		start();
		// Without a connection the start stops at ActTestsUpdate behind its alert, and dismissing
		// it opens the tests installed earlier.
		assertTrue(host.top() instanceof ActTestsUpdate);
		dismissAlert();
		assertTrue(host.top() instanceof ActTestsAll);
		assertEquals(ALL, rows());
	}

	@Test
	public void logoutReturnsToTheBundledFreeTests() throws Exception {
		loginAndUpdate();
		// The logout row is last; using it deletes the downloaded tests folder and the stored
		// password and lastdate.
		clickRow(ALL.size() - 1);
		assertTrue(host.top() instanceof ActTestsFree);
		assertEquals(FREE, rows());
		assertFalse(new File(ActBase.DATA_PATH + "tests").exists());
		assertNull(prefs().getString("password", null));
		assertNull(prefs().getString("lastdate", null));
	}

	@Test
	public void refusedLoginOnReturnClosesScreensAndResetsToFreeTests() throws Exception {
		loginAndUpdate();
		clickRow(0);
		assertTrue(host.top() instanceof ActTestResults);
		storeLogin("anna", "revoked");
		// After 5000 ms in the background, the return sends the stored login again, as the last
		// request shows. Once it is refused, the app ends on the free tests list.
		host.background(5000);
		assertTrue(server.requests().get(server.requests().size() - 1).contains("pass=revoked"));
		assertTrue(host.top() instanceof ActTestsFree);
		assertEquals(FREE, rows());
	}

	@Test
	public void refusedLoginOnReturnWithAllTestsOnTopResetsToFreeTests() throws Exception {
		loginAndUpdate();
		storeLogin("anna", "revoked");
		host.background(5000);
		assertTrue(host.top() instanceof ActTestsFree);
		assertEquals(FREE, rows());
		// A later launch from the splash screen lands on the free tests too.
		host.launch(new Intent(app, ActSplashScreen.class));
		host.idleFor(600);
		assertTrue(host.top() instanceof ActTestsFree);
		assertEquals(FREE, rows());
	}
}
