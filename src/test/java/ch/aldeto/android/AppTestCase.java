/*
 * Base of the app's Robolectric tests. Before each test it starts the server on stubs/data, points
 * both the data and the app server URL in the default preferences at it, and creates a Host; after
 * each test it stops the server. The helpers drive the host's top screen: start launches the
 * splash screen and waits 600 ms, rows reads its list, clickRow, type and login act on it, and
 * alert and dismissAlert handle the latest dialog. Each helper that can start or finish screens
 * ends by settling the host.
 */
package ch.aldeto.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The app on the host, with the stand-in server of stubs/ as its data and app server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected StandInServer server;
	protected Host host;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer(new File("stubs/data"), 0);
		// The URLs are stored before any screen is created, so every request the app makes reaches
		// this server.
		prefs().edit().putString("data_server_url", server.url()).putString("app_server_url", server.url()).commit();
		host = new Host();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected void storeLogin(String username, String password) {
		prefs().edit().putString("username", username).putString("password", password).commit();
	}

	/** Starts the app from its launcher screen and waits out the splash. */
	protected Activity start() throws Exception {
		// A new Host clears the app's static state again, so a second start within one test
		// behaves like a fresh process while the preferences and files remain.
		host = new Host();
		host.launch(new Intent(app, ActSplashScreen.class));
		host.idleFor(600);
		return host.top();
	}

	protected List<String> rows() {
		// describe puts the screen's class name first and joins each row with "\n  ". Element 0 is
		// therefore dropped, and a screen without a list gives an empty list.
		String[] lines = Host.describe(host.top()).split("\n  ");
		return new ArrayList<String>(Arrays.asList(lines).subList(1, lines.length));
	}

	protected void clickRow(int pos) throws Exception {
		ListView list = Host.list(host.top());
		// Clicks the adapter's view at that position and passes the position as the id too, which
		// is what the list's item click listener receives.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		host.settle();
	}

	protected void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	/** Subscribes from the free tests' login row. */
	protected void login(String username, String password) throws Exception {
		// The login row is the last row of the free tests list, for example row 2 of its three.
		clickRow(rows().size() - 1);
		type(R.id.txt_username, username);
		type(R.id.txt_password, password);
		host.click(R.id.btn_login);
	}

	protected AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected void dismissAlert() throws Exception {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
