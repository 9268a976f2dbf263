/*
 * Lists the non-deleted tests from the local database, optionally narrowed by the text typed into
 * the search field, and always appends one extra row that leads to subscription and login. Every
 * start and every text change rebuilds the list from a fresh query into a new adapter. Tapping a
 * test opens its results. Tapping the extra row starts the subscription screen; a successful login
 * there starts ActTestsUpdate, and a successful update replaces this screen with ActTestsAll. The
 * search text survives recreation through the saved instance state.
 */
package ch.aldeto.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class managing the free tests page inside the application.
 *
 */
public class ActTestsFree extends ActBase implements AdapterView.OnItemClickListener,
    TextView.OnEditorActionListener, TextWatcher, LinearLayoutExtended.OnKeyboardStateChangedListener {
  private ListView  lst_tests  = null;
  private EditText  txt_search = null;

  protected ProgressDialog dlg_progress = null;

  /**
   * Request codes that tell onActivityResult which screen returned; REQUEST_LOGIN is used both
   * when the extra row is tapped and when retrying after wrong credentials.
   */
  private static final int REQUEST_LOGIN  = 1;
  private static final int REQUEST_UPDATE = 2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The custom root layout reports soft keyboard show and hide events to onKeyboardShown and
    // onKeyboardHidden.
    LinearLayoutExtended lout = (LinearLayoutExtended)getLayoutInflater().inflate(R.layout.act_tests_overview, null);
    lout.setOnKeyboardStateChangedListener(this);
    setContentView(lout);

    initButtons();

    lst_tests = (ListView)findViewById(R.id.lst_tests);
    lst_tests.setOnItemClickListener(this);

    txt_search = (EditText)findViewById(R.id.txt_search);
    txt_search.setOnEditorActionListener(this);
    txt_search.addTextChangedListener(this);

    // The clear button is handled in onClick by emptying the field, which makes afterTextChanged
    // reload the unfiltered list.
    ImageView btn_delete = (ImageView)findViewById(R.id.btn_delete);
    btn_delete.setOnClickListener(this);

    // The text watcher is already attached, so this setText fires afterTextChanged and queries
    // once here; onStart then queries again.
    if (savedInstanceState != null) {
      String filter = savedInstanceState.getString("filter");
      txt_search.setText(filter);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    String filter = txt_search.getText().toString();
    // toString never returns null, so only the empty case matters, and it selects the unfiltered
    // query.
    if (filter != null && filter.length() > 0) {
      showTests(filter);
    } else {
      showTests();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stored under the key "filter", which onCreate reads back.
    outState.putString("filter", txt_search.getText().toString());
  }

  @Override
  public void onActivityResult(int request_code, int result_code, Intent result_intent) {
    switch (request_code) {
      case REQUEST_LOGIN:
        // Register obtained through login. Time to start the update.
        if (result_code == RESULT_OK) {
          startActivityForResult(new Intent(this, ActTestsUpdate.class), REQUEST_UPDATE);
        }
        break;
      case REQUEST_UPDATE:
        switch (result_code) {
          case ActTestsUpdate.UPDATE_RESULT_OK:
            Intent intent = new Intent(this, ActTestsAll.class);
            // Remove the activity from the top of the stack so that the activity is not created twice.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Close the current activity so that coming back from the ActTestsAll will not display back to the ActTestsFree activity.
            finish();
            break;
          // Only the stored password is cleared and this screen stays open, so the user can tap
          // the extra row again.
          case ActTestsUpdate.UPDATE_RESULT_NO_CONNECTION:
            resetCredentials();
            break;
          case ActTestsUpdate.UPDATE_RESULT_WRONG_CREDENTIALS:
            resetCredentials();
            // Start subscription activity since credentials are wrong
            startActivityForResult(new Intent(this, ActSubscription.class), REQUEST_LOGIN);
            break;
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_delete:
        txt_search.setText("");
        break;
      // Other ids, such as the buttons set up by initButtons, are left to ActBase.
      default:
        super.onClick(v);
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter_view, View view, int pos, long id) {
    TestsAdapter adapter = (TestsAdapter)adapter_view.getAdapter();
    // showTests(Cursor) always adds the extra row last, so the last position is the login row;
    // with 3 tests the count is 4 and position 3 opens subscription.
    if (pos == (adapter.getCount() - 1)) {
      startActivityForResult(new Intent(this, ActSubscription.class), REQUEST_LOGIN);
    } else {
      Test t = adapter.getItem(pos);
      Intent intent = new Intent(this, ActTestResults.class);
      intent.putExtra("test_id", t.getId());
      intent.putExtra("test_name", t.getName());
      intent.putExtra("test_date", t.getDate());
      startActivity(intent);
    }
  }

  // TextView.OnEditorActionListener

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning false leaves the editor action to the default handling.
    return false;
  }

  // TextWatcher

  @Override
  public void afterTextChanged(Editable editable) {
    String filter = txt_search.getText().toString();
    if (filter.length() > 0) {
      showTests(filter);
    } else {
      showTests();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count) {
  }

  // LinearLayoutExtended.OnKeyboardStateChangedListener

  @Override
  public void onKeyboardShown() {
    Log.d("TestsApp", "soft kbd shown");
  }

  @Override
  public void onKeyboardHidden() {
    Log.d("TestsApp", "soft kbd hidden");
    // When the soft keyboard is hidden, we want the focus to move on to the next item in the dialog.
    View focusable = txt_search.focusSearch(View.FOCUS_DOWN);
    if (focusable != null) {
      focusable.requestFocus();
    }
  }

  private void showTests() {
    // The _id alias is the id column that cursor-based list adapters expect. Each test's preview
    // is a random item id, so a preview can change on every reload. Rows are sorted newest first,
    // with ties broken by descending id.
    Cursor c = db.rawQuery("select id as _id, id, titre, strftime('%d.%m.%Y', creation) as date," +
        " (select id from items where tests_id = tests.id order by random() limit 1) as img, id_article from tests" +
        " where deleted = 0" +
        " order by creation desc, id desc", null);
    showTests(c);
  }

  private void showTests(String filter) {
    // Wraps the filter for a substring LIKE, so "abc" becomes "%abc%"; any % or _ typed by the
    // user also acts as a wildcard.
    String pattern = "%" + filter + "%";
    // The join lets the brand (marque) of any item match. Because several items can match, group
    // by tests.id collapses them so each test appears once.
    Cursor c = db.rawQuery("select tests.id as _id, tests.id, titre, strftime('%d.%m.%Y', tests.creation) as date," +
        " (select id from items where tests_id = tests.id order by random() limit 1) as img, id_article from tests" +
        " join items on tests.id = items.tests_id" +
        " where deleted = 0 and (titre like ? or marque like ?)" +
        " group by tests.id"+
        " order by tests.creation desc, tests.id desc", new String[] { pattern, pattern });
    showTests(c);
  }

  /**
   * Reads columns 1 to 4 as id, title, date and preview id, so both queries must keep that select
   * order; column 5 (id_article) is not read.
   */
  private void showTests(Cursor cursor) {
    TestsAdapter adapter = new TestsAdapter(this, R.layout.act_tests_overview);
    // On an empty cursor isAfterLast is already true, so the loop is skipped and only the extra
    // row is shown.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Test t = new Test();
      t.setId(cursor.getInt(1));
      t.setName(cursor.getString(2));
      t.setDate(cursor.getString(3));
      t.setPreviewId(cursor.getInt(4));
      adapter.add(t);
      cursor.moveToNext();
    }
    cursor.close();
    // The extra row uses -1 as id and preview id; getView treats a preview id of -1 as "no image".
    Test t = new Test();
    t.setId(-1);
    t.setName(getString(R.string.label_request_login));
    t.setDate(getString(R.string.label_subscription));
    t.setPreviewId(-1);
    adapter.add(t);
    lst_tests.setAdapter(adapter);
  }

  /**
   * Binds Test objects to row_tests_overview rows, reusing recycled rows through a ViewHolder
   * stored in each row's tag.
   */
  private class TestsAdapter extends ArrayAdapter<Test> {
    private AssetManager am = null;

    public TestsAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
      am = getAssets();
    }

    public View getView(int index, View convert_view, ViewGroup parent_view) {
      View view;
      ViewHolder holder;

      // A new row is inflated only when the list offers no recycled view; otherwise the holder
      // comes back from the tag.
      if (convert_view == null) {
        FrameLayout lout = (FrameLayout)LayoutInflater.from(ActTestsFree.this).inflate(R.layout.row_tests_overview, parent_view, false);
        view = lout;

        holder = new ViewHolder();

        holder.name = (TextView)lout.findViewById(R.id.lbl_test_name);
        holder.date = (TextView)lout.findViewById(R.id.lbl_test_date);
        holder.preview = (ImageView)lout.findViewById(R.id.img_test_image);
        lout.setTag(holder);
      } else {
        // get view holder back...
        view = convert_view;
        holder = (ViewHolder)convert_view.getTag();
      }

      Test t = getItem(index);
      holder.name.setText(t.getName());
      holder.date.setText(t.getDate());
      // Loads the preview from the assets, so preview id 42 reads "free_tests/42.jpg". A missing
      // asset or an id of -1 clears the image, so a recycled row does not keep the previous test's
      // picture.
      if (t.getPreviewId() != -1) {
        try {
          InputStream istr = am.open("free_tests/" + t.getPreviewId() + ".jpg");
          Bitmap bitmap = BitmapFactory.decodeStream(istr);
          istr.close();
          holder.preview.setImageBitmap(bitmap);
        } catch (IOException e) {
          e.printStackTrace();
          holder.preview.setImageDrawable(null);
        }
      } else {
        holder.preview.setImageDrawable(null);
      }

      return view;
    }

    class ViewHolder {
      TextView date;
      TextView name;
      ImageView preview;
    }
  }

  /**
   * Removes only the stored password. The username stays, and ActTestsUpdate sends an empty
   * password next time.
   */
  private void resetCredentials() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove("password");
    edit.commit();
  }
}
