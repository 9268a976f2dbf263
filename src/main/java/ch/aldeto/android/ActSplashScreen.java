package ch.aldeto.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers for push messages, then after a short delay opens the free or the update screen
 * depending on stored login.
 */
public class ActSplashScreen extends Activity {
	private static String gcm_reg_id;

	private static final long MIN_SPLASH_TIME = 500; // milliseconds
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private final Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splashscreen);

		// Register against Google Cloud Messaging
		GCMRegistrar.checkDevice(this);
		gcm_reg_id = GCMRegistrar.getRegistrationId(this);
		// An empty ID means the device has no registration yet, so one is requested; otherwise the
		// existing ID goes to the app server.
		if (gcm_reg_id.equals("")) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
			Log.d("Test Guide", "registering gcm");
		} else {
			Log.d("Test Guide", "gcm registration id " + gcm_reg_id);
			new AppServerRegistrar(this).register(gcm_reg_id);
		}
		startInitHandler();
	}


	@Override
	public void onActivityResult(int request_code, int result_code, Intent result_intent) {
		// Wrong credentials drop back to the free tests and reset the database; any other result
		// opens all tests.
		if (result_code == ActTestsUpdate.UPDATE_RESULT_WRONG_CREDENTIALS) {
			// Revert to the free tests only
			new Database(this, ActBase.DATA_PATH).resetToFreeTests();
			startActivity(new Intent(this, ActTestsFree.class));
		} else {
			// Otherwise show all tests
			startActivity(new Intent(this, ActTestsAll.class));
		}
		finish();
	}


	@Override
	protected void onDestroy() {
		// A splash closed by back or rotation opens no screen; a new one posts its own delay.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	private void startInitHandler() {
		// Waits at least MIN_SPLASH_TIME so the splash stays visible.
		handler.postDelayed(new Runnable() {
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActSplashScreen.this);
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");

				// Both stored credentials must be non-empty to run the update; otherwise the free
				// tests open.
				if (username.equals("") || password.equals("")) {
					startActivity(new Intent(ActSplashScreen.this, ActTestsFree.class));
					finish();
				} else {
					// The splash stays alive here to receive the result in onActivityResult.
					startActivityForResult(new Intent(ActSplashScreen.this, ActTestsUpdate.class), 0);
				}
			}
		}, MIN_SPLASH_TIME);
	}

}
