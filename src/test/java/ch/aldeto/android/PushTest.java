/*
 * Checks the app's push handling by handing intents straight to a created GCMIntentService and
 * then settling the host. The tests cover the registration request at start, the token reaching
 * the app server and being sent again at the next start, unregistration, a single notification for
 * several messages, logged errors, and a toast that appears only when the app server cannot be
 * reached.
 */
package ch.aldeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestCase {
	/** The push service hands an intent to the app's GCMIntentService. */
	private void push(Intent intent) throws Exception {
		// The service is only created, not started; onHandleIntent runs on the test thread, and
		// whatever it posts to the main thread runs in the settle that follows.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
		host.settle();
	}

	private Intent registration(String key, String value) {
		return new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(key, value);
	}

	private Intent message(String text) {
		return new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", text);
	}

	@Test
	public void startWithoutRegistrationAsksThePushServiceToRegister() throws Exception {
		start();
		// With no registration stored, the start asks the services package that Host installed to
		// register, in the form of a started service intent.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(GCMRegistrar.ACTION_REGISTER, request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
	}

	@Test
	public void registrationReachesTheAppServerAndTheNextStartHandsItOn() throws Exception {
		push(registration("registration_id", "token-1"));
		assertTrue(server.tokens().contains("token-1"));
		server.tokens().clear();
		start();
		// The stored id is sent to the app server again at start, and no new registration request
		// is made.
		assertTrue(server.tokens().contains("token-1"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void unregistrationDropsTheToken() throws Exception {
		push(registration("registration_id", "token-2"));
		push(registration("unregistered", "com.example"));
		assertTrue(server.tokens().isEmpty());
		// Unregistration removes the token from the server and clears the stored registration id.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void messageShowsOneNotificationThatOpensTheSplashScreen() throws Exception {
		push(message("New test: coffee machines"));
		push(message("New test: running shoes"));
		NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second message replaces the first, so one notification remains and it carries the
		// latest text.
		assertEquals(1, shadowOf(mgr).size());
		Notification n = shadowOf(mgr).getAllNotifications().get(0);
		assertEquals("Test Guide", shadowOf(n).getContentTitle());
		assertEquals("New test: running shoes", shadowOf(n).getContentText());
		assertEquals("New test: running shoes", n.tickerText.toString());
		assertEquals(ActSplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void errorIsLogged() throws Exception {
		push(registration("error", "SERVICE_NOT_AVAILABLE"));
		// The value of the error extra appears in the first log line under the app's tag.
		assertEquals("GCM error SERVICE_NOT_AVAILABLE", ShadowLog.getLogsForTag("Bon a Savoir").get(0).msg);
	}

	@Test
	public void unreachableAppServerShowsToastButAnErrorStatusStaysSilent() throws Exception {
		// A wrong script path still reaches the server, which answers with an error status and no
		// toast. Only the refused connection after server.stop shows the toast.
		prefs().edit().putString("app_server_url", server.url().replace("iTests.php", "missing.php")).commit();
		push(registration("registration_id", "token-3"));
		assertNull(ShadowToast.getTextOfLatestToast());
		server.stop();
		push(registration("registration_id", "token-3"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("App server error - "));
	}
}
