/*
 * Base activity that gives each screen a title bar with back and action buttons, one reusable
 * alert dialog, a loading dialog, a readable SQLite database, and a check of saved login
 * credentials against the data server. onCreate sets the static DATA_PATH and opens the database,
 * which onDestroy closes. When onStart sees the app return from the background, checkLogin builds
 * a request from getURL and the stored credentials. A failed check sets the static
 * WRONG_CREDENTIALS flag and finishes the current activity; each activity resumed after that also
 * finishes in onResume, unwinding the back stack. Subclasses must call initButtons after
 * setContentView and before any show, hide, enable or disable button call, because those methods
 * use the views it looks up.
 */
package ch.aldeto.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Handy class that provides basic features common
 * to all activities.
 */
public abstract class ActBase extends HeartbeatActivity implements View.OnClickListener {
	/**
	 * Opened in onCreate and closed in onDestroy, so subclasses can query it between those two
	 * calls.
	 */
	protected SQLiteDatabase db = null;
	/**
	 * Static, so it is shared by every activity in the process: one failed check makes each later
	 * resume finish as well.
	 */
	protected static boolean WRONG_CREDENTIALS = false;
	/**
	 * Absolute path of the app's external files directory, ending in a slash so file names can be
	 * appended directly. It is left unchanged when that directory is unavailable.
	 */
	protected static String DATA_PATH = null;

	private View img_back_arrow = null;
	private View btn_back = null;
	private View btn_action = null;
	private TextView lbl_title = null;
	protected AlertDialog dlg_alert = null;
	/**
	 * Non-null only while a loading dialog is showing.
	 */
	private ProgressDialog dlg_loading = null;
	private String txt_loading = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		txt_loading = getString(R.string.label_loading);

		// getExternalFilesDir returns null when shared storage is not currently available.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			alert("External SD card for storing data is not accessible.");
		} else {
			DATA_PATH = dir.getAbsolutePath() + "/";
		}
		db = new DBOpenHelper(this).getReadableDatabase();
		if (savedInstanceState != null) {
			Log.d("Test Guide", "Activity recreated");
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Only the default branch, where the app is neither just started nor already running,
		// re-checks the credentials.
		switch (getAppRunningStatus()) {
			case APP_STARTED:
				Log.d("Test Guide", "STARTED");
				break;
			case APP_RUNNING:
				Log.d("Test Guide", "RUNNING");
				break;
			default:
				Log.d("Test Guide", "FOREGROUNDED");
				// Back from the background: stored credentials may have been revoked meanwhile.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				// Empty strings are the defaults, so a missing username or password means there is
				// no saved login and no check is made.
				if (!username.equals("") && !password.equals("")) {
					checkLogin(username, password);
				}
				break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Test Guide", "ActBase onResume()");

		if (WRONG_CREDENTIALS) {
			rollback();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (db != null) {
			db.close();
		}
	}


	@Override
	public void onClick(View v) {
		// Only the two bar button ids are handled here; subclasses with more buttons handle their
		// own ids and pass the rest back here.
		switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.btn_action:
				onActionPressed();
				break;
		}
	}


	//--------------------------------
	// User interface functions
	//--------------------------------

	protected void setTitle(String title) {
		// The lookup is cached after it succeeds. If the layout has no such view, it is retried on
		// each call and the title is dropped.
		if (lbl_title == null) {
			//we use it as a top screen title on this app
			lbl_title = (TextView) findViewById(R.id.lbl_title);
		}
		if (lbl_title != null) {
			lbl_title.setText(title);
		}
	}


	/**
	 * Default state for every screen: the back arrow is hidden and inert, and the action button is
	 * shown and active.
	 */
	protected void initButtons() {
		btn_back = findViewById(R.id.btn_back);
		img_back_arrow = findViewById(R.id.img_back_arrow);
		btn_action = findViewById(R.id.btn_action);

		hideBackButton();
		showActionButton();
	}


	protected void showBackButton() {
		img_back_arrow.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}


	protected void hideBackButton() {
		img_back_arrow.setVisibility(View.INVISIBLE);
		btn_back.setOnClickListener(null);
	}


	protected void showActionButton() {
		btn_action.setVisibility(View.VISIBLE);
		btn_action.setOnClickListener(this);
	}


	protected void hideActionButton() {
		btn_action.setVisibility(View.INVISIBLE);
		btn_action.setOnClickListener(null);
	}


	protected void enableActionButton() {
		btn_action.setVisibility(View.VISIBLE);
		btn_action.setOnClickListener(this);
	}


	/**
	 * Unlike hideActionButton, this keeps the button visible but removes its listener, so taps do
	 * nothing.
	 */
	protected void disableActionButton() {
		btn_action.setVisibility(View.VISIBLE);
		btn_action.setOnClickListener(null);
	}


	/**
	 * Default action for screens that don't override it: opens ActWebPage with the "getAbout"
	 * action and the about title.
	 */
	protected void onActionPressed() {
		Intent intent = new Intent(this, ActWebPage.class);
		intent.putExtra("action", "getAbout");
		intent.putExtra("title", getString(R.string.label_about));
		startActivity(intent);
	}


	protected void loadingShow() {
		loadingShow(txt_loading);
	}


	protected void loadingShow(String label) {
		// Stops dialogs from stacking: while one is showing, further calls do nothing, and their
		// label is ignored.
		if (dlg_loading == null) {
			dlg_loading = ProgressDialog.show(this, "", label);
		}
	}


	protected void loadingDismiss() {
		if (dlg_loading != null) {
			dlg_loading.dismiss();
			// Cleared so the next loadingShow creates a fresh dialog.
			dlg_loading = null;
		}
	}


	protected void alert(int message_id) {
		alert(null, getString(message_id));
	}


	protected void alert(int title_id, int message_id) {
		alert(getString(title_id), getString(message_id));
	}


	protected void alert(String message) {
		alert(null, message);
	}


	protected void alert(String title, String message) {
		// A single dialog is reused. Each call replaces its title and message, and a null title
		// becomes "Test Guide".
		if (dlg_alert == null) {
			dlg_alert = new AlertDialog.Builder(this)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		dlg_alert.setTitle(title == null ? "Test Guide" : title);
		dlg_alert.setMessage(message);
		dlg_alert.show();
	}


	//--------------------------------
	// Web server Communications
	//--------------------------------

	private static String DATA_SERVER_URL = null;
	/**
	 * Built once per server base ("data_server_url" setting) and cached statically, so changes to
	 * locale or app version while the process lives are not picked up.
	 */
	protected String getURL() throws UnsupportedEncodingException {
		// The cached URL is reused only if it starts with this base plus "?", so changing the
		// server setting forces a rebuild.
		String base = PreferenceManager.getDefaultSharedPreferences(this)
			.getString("data_server_url", "https://www.testguide.example/iTests.php");
		if (DATA_SERVER_URL != null && DATA_SERVER_URL.startsWith(base + "?")) {
			return DATA_SERVER_URL;
		} else {
			String app_version = "";
			try {
				PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				// If the package lookup fails, the version stays an empty string.
				app_version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			// Language and locale are appended without encoding, for example "en" and "en_US".
			DATA_SERVER_URL = base + "?os=android"
				+ "&applicationVersion=" + URLEncoder.encode(app_version, "UTF-8")
				+ "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8")
				+ "&deviceSystemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
				+ "&preferredLanguage=" + Locale.getDefault().getLanguage()
				+ "&locale=" + Locale.getDefault().toString();
			return DATA_SERVER_URL;
		}
	}


	private void checkLogin(String username, String password) {
		// Check login credentials
		try {
			String url = getURL()
				+ "&action=getUpdates"
				+ "&user=" + URLEncoder.encode(username, "UTF-8")
				+ "&pass=" + URLEncoder.encode(password, "UTF-8")
				+ "&from=" + URLEncoder.encode("9999-12-31 23:59:59", "UTF-8");
				// UTF-8 is a mandatory standard encoding that is guaranteed
				// to be accepted by JVM interpreters
			Log.d("Test Guide", "Login check url " + getURL() + "&action=getUpdates");

			// The result arrives through the listener. Only a failure has an effect; success and
			// errors are ignored.
			LoginCheck login_check = new LoginCheck(url);
			login_check.setLoginCheckListener(new LoginCheck.LoginCheckListener() {
				@Override
				public void onLoginOK() {}

				@Override
				public void onLoginFailed() {
					// Sets the shared flag before rolling back, so the activities below also roll
					// back on resume.
					WRONG_CREDENTIALS = true;
					rollback();
				}

				@Override
				public void onError(Exception e) {}
			});
			login_check.checkLogin();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns to previous activity.
	 */
	protected void rollback() {
		// Subclasses may override this to unwind differently when the credentials are rejected.
		finish();
	}

}
