/*
 * Collects a subscriber's username and password, stores them in the default shared preferences
 * under "username" and "password", and closes with RESULT_OK so that the screen that started it
 * can run the update. onCreate sends the login button's clicks to this screen's onClick, which
 * passes any other view on to ActBase's handler. login refuses an empty field with an alert and
 * leaves the screen open.
 */
package ch.aldeto.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * Subscriber login: stores the username and password for the update and returns RESULT_OK.
 */
public class ActSubscription extends ActBase {
  private EditText txt_username = null;
  private EditText txt_password = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_subscription);
    initButtons();
    showBackButton();
    setTitle(getString(R.string.label_request_login));

    txt_username = (EditText)findViewById(R.id.txt_username);
    txt_password = (EditText)findViewById(R.id.txt_password);
    findViewById(R.id.btn_login).setOnClickListener(this);

    // The username stays stored when a password is refused, so it is filled in again.
    if (savedInstanceState == null) {
      txt_username.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("username", ""));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_login:
        login();
        break;
      default:
        super.onClick(v);
        break;
    }
  }

  private void login() {
    // Only the username is trimmed, so a password of blanks such as "  " has length 2 and passes
    // the empty check.
    String username = txt_username.getText().toString().trim();
    String password = txt_password.getText().toString();
    if (username.length() == 0 || password.length() == 0) {
      alert(R.string.label_fill_in);
      return;
    }
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
    edit.putString("username", username);
    edit.putString("password", password);
    // commit writes synchronously, so both values are stored before finish hands RESULT_OK to the
    // caller that reads them.
    edit.commit();
    setResult(RESULT_OK);
    finish();
  }
}
