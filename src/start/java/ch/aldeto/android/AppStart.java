/*
 * Starts the app as its launcher would: ActSplashScreen under Robolectric, with the push client
 * and the data and app servers from stubs/, then prints the screen that it reaches and the rows
 * that it lists. A stored login is given with -Dstart.user=... -Dstart.pass=... (see README).
 */
package ch.aldeto.android;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The server's url() is read after it is built, so the preferences get the address it
		// actually listens on.
		StandInServer server = new StandInServer(new File("stubs/data"), 0);
		try {
			android.content.Context app = RuntimeEnvironment.getApplication();
			// The preferences are written before the Host and the launch, so the splash screen
			// reads these servers and this login on its first run.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("data_server_url", server.url())
				.putString("app_server_url", server.url())
				.putString("username", System.getProperty("start.user", ""))
				.putString("password", System.getProperty("start.pass", ""))
				.commit();
			System.out.println("Stand-in server at " + server.url());
			Host host = new Host();
			Activity a = host.launch(new Intent(app, ActSplashScreen.class));
			System.out.println("Started " + a.getClass().getSimpleName());
			// 600 ms waits out the splash before the reached screen is printed.
			host.idleFor(600);
			System.out.println("Reached " + Host.describe(host.top()));
		} finally {
			server.stop();
		}
	}
}
