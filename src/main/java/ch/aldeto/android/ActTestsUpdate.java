/*
 * Runs one update of the local test data. It reads the username, password and last update time
 * from the default preferences, builds a request URL and hands it to Database, which reports each
 * phase through the listener methods. One horizontal progress dialog is reused for download, unzip
 * and install: it is retitled and shown when a phase starts and hidden when it ends. The outcome
 * goes back to the caller as a result code: OK after install, which also records the new last
 * update time; wrong credentials on a LoginException; and no connection once the user dismisses
 * the alert shown for any other error.
 */
package ch.aldeto.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.login.LoginException;

public class ActTestsUpdate extends ActBase implements Database.UpdateListener {
  /**
   * Result codes read by ActTestsFree.onActivityResult.
   */
  public static final int UPDATE_RESULT_OK                  = 1;
  public static final int UPDATE_RESULT_NO_CONNECTION       = 2;
  public static final int UPDATE_RESULT_WRONG_CREDENTIALS   = 3;

  protected ProgressDialog dlg_progress = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_splashscreen);
    // Keeps the screen on while the update runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onStart() {
    super.onStart();

    // A new dialog is created on every start and stays hidden until the first phase begins.
    dlg_progress = new ProgressDialog(this);
    dlg_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dlg_progress.setCancelable(false);
    dlg_progress.hide();

    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String username = prefs.getString("username", "");
      String password = prefs.getString("password", "");
      // The default is used until an update has completed, and it has the same format that
      // showTests writes.
      String lastdate = prefs.getString("lastdate", "1900-01-01 00:00:00");

      // Each value is URL-encoded as UTF-8, so "1900-01-01 00:00:00" is sent as
      // "1900-01-01+00%3A00%3A00".
      String url = getURL() + "&action=getUpdates&user=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&from=" + URLEncoder.encode(lastdate, "UTF-8");
      // Log the url without the credentials
      Log.d("TestsApp", "Update url " + url.substring(0, url.indexOf("&pass=")));

      Database database = new Database(this, DATA_PATH);
      database.setUpdateListener(this);
      // Called from onStart, so every start of this activity begins a new update.
      database.update(url);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    dlg_progress.dismiss();
  }

  // Database.UpdateListener

  public void onDownloadStarted() {
    dlg_progress.setTitle(R.string.label_downloading);
    dlg_progress.show();
  }

  public void onDownloadProgress(int current, int max) {
    dlg_progress.setProgress(current);
    dlg_progress.setMax(max);
  }

  public void onDownloadFinished() {
    dlg_progress.hide();
  }

  public void onUnzipStarted() {
    dlg_progress.setTitle(R.string.label_extracting);
    dlg_progress.show();
  }

  public void onUnzipProgress(int current, int max) {
    dlg_progress.setProgress(current);
    dlg_progress.setMax(max);
  }

  public void onUnzipFinished() {
    dlg_progress.hide();
  }

  public void onInstallStarted() {
    dlg_progress.setTitle(R.string.label_installing);
    dlg_progress.show();
  }

  public void onInstallProgress(int current, int max) {
    dlg_progress.setProgress(current);
    dlg_progress.setMax(max);
  }

  public void onInstallFinished() {
    dlg_progress.hide();

    // Despite its name, showTests only records the time and returns UPDATE_RESULT_OK.
    showTests();
  }

  public void onError(Exception e) {
    dlg_progress.hide();

    // Credential failures end the activity at once, with no alert.
    if (e instanceof LoginException) {
      setResult(UPDATE_RESULT_WRONG_CREDENTIALS);
      finish();
    } else {
      Log.d("http error", String.valueOf(e.getMessage()));

      alert(R.string.alert_no_connection, R.string.alert_internet_not_accessible);
      // The result is set and the activity finished only when the alert is dismissed, so the user
      // sees the message before the caller reacts.
      dlg_alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dlg) {
          setResult(UPDATE_RESULT_NO_CONNECTION);
          finish();
        }
      });
    }
  }

  private void showTests() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefs_editor = prefs.edit();
    // Locale.US keeps the digits ASCII. The pattern matches the default read in onStart, so the
    // next update sends this moment as its "from" value.
    prefs_editor.putString("lastdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    prefs_editor.commit();

    setResult(UPDATE_RESULT_OK);
    finish();
  }
}
