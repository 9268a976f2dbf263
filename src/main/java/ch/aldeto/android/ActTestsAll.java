/*
 * Lists the locally stored tests, newest first, and opens ActTestResults for the one tapped. With
 * an empty search field, showTests() lists every test not marked deleted and appends a synthetic
 * row with id -1; its title is the logout label, its date shows the stored username, and tapping
 * it calls rollback. Each change to the search text runs the query again, and replaceManagedCursor
 * closes the cursor of the list being replaced. The filter text is saved and restored so that
 * onStart can rebuild the same list.
 */
package ch.aldeto.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class ActTestsAll extends ActBase implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher, LinearLayoutExtended.OnKeyboardStateChangedListener
{
	private ListView lst_tests = null;
	private EditText txt_search = null;
	// The cursor of the list shown, released when a new query replaces it
	private Cursor managed_cursor = null;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayoutExtended lout = (LinearLayoutExtended)getLayoutInflater().inflate(R.layout.act_tests_overview,null);
		lout.setOnKeyboardStateChangedListener(this);
		setContentView(lout);

		initButtons();

		lst_tests = (ListView)findViewById(R.id.lst_tests);
		lst_tests.setOnItemClickListener(this);

		txt_search = (EditText)findViewById(R.id.txt_search);
		txt_search.setOnEditorActionListener(this);
		txt_search.addTextChangedListener(this);

		ImageView btn_delete = (ImageView)findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);

		// setText fires afterTextChanged, which already runs the filtered query before onStart
		// runs it again.
		if(savedInstanceState != null)
		{
			String filter = savedInstanceState.getString("filter");
			txt_search.setText(filter);
		}
	}

	protected void onStart()
	{
		super.onStart();

		// The list is queried again on every start, so changes to the database show up after
		// returning here.
		String filter = txt_search.getText().toString();
		if(filter != null && filter.length() > 0)
		{
			showTests(filter);
		} else
		{
			showTests();
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("filter",txt_search.getText().toString());
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_delete:
				txt_search.setText("");
				break;
			default:
				super.onClick(v);
		}
	}

	public void onItemClick(AdapterView<?> adapter_view, View view, int pos, long id)
	{
		TestsCursorAdapter adapter = (TestsCursorAdapter)adapter_view.getAdapter();
		String filter = txt_search.getText().toString();
		// Only the unfiltered list has the synthetic logout row, and it is always last, so the
		// last position means logout only when the filter is empty.
		if((filter == null || filter.length() == 0) && (pos == adapter.getCount() - 1))
		{
			rollback();
		} else
		{
			// The test id comes from the row's holder, set in newView and bindView, not from the
			// adapter's id argument.
			TestsCursorAdapter.ViewHolder holder = (TestsCursorAdapter.ViewHolder)view.getTag();
			Intent intent = new Intent(this,ActTestResults.class);
			intent.putExtra("test_id",holder.test_id);
			intent.putExtra("test_name",holder.name.getText());
			intent.putExtra("test_date",holder.date.getText());
			startActivity(intent);
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Returning false leaves the editor action to the default handling.
		return false;
	}

	public void afterTextChanged(Editable editable)
	{
		String filter = txt_search.getText().toString();
		// Clearing the field, for example through btn_delete, goes back to the full list with the
		// logout row.
		if(filter.length() > 0)
		{
			showTests(filter);
		} else
		{
			showTests();
		}
	}

	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
	}

	public void onKeyboardShown()
	{
		Log.d("Bon a Savoir","soft kbd shown");
	}

	// when the keyboard gets hidden, the focus moves to the next focusable view below the search field
	public void onKeyboardHidden()
	{
		Log.d("Bon a Savoir","soft kbd hidden");
		View focusable = txt_search.focusSearch(View.FOCUS_DOWN);
		if(focusable != null) focusable.requestFocus();
	}

	private void showTests()
	{
		// The img column holds a random item id of each test, so the preview picture can change
		// each time the list is queried; id desc orders tests created at the same time.
		Cursor c = db.rawQuery("select id as _id, id, titre, strftime('%d.%m.%Y', creation) as date, (select id from items where tests_id = tests.id order by random() limit 1) as img, id_article from tests where deleted = 0 order by creation desc, id desc",null);
		startManagingCursor(c);

		String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username","");
		// The synthetic row has five columns to the query's six; the adapter reads only indices 1
		// to 4, which both cursors provide.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "id", "titre", "date", "img"});
		matrixCursor.addRow(new Object[] {-1, -1, getString(R.string.label_request_logout), username, -1});
		MergeCursor mergeCursor = new MergeCursor(new Cursor[] {c,matrixCursor});

		CursorAdapter adapter = new TestsCursorAdapter(this,mergeCursor,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lst_tests.setAdapter(adapter);
		replaceManagedCursor(c);
	}

	private void showTests(String filter)
	{
		// The pattern is bound as a parameter and matches the term anywhere in the title or in any
		// item's brand, so cafe becomes %cafe%.
		String s = "%" + filter + "%";
		// Joining items gives one row per matching item; group by tests.id folds them back into
		// one row per test.
		Cursor c = db.rawQuery("select tests.id as _id, tests.id, titre, strftime('%d.%m.%Y', tests.creation) as date, (select id from items where tests_id = tests.id order by random() limit 1) as img, id_article from tests join items on tests.id = items.tests_id where deleted = 0 and (titre like ? or marque like ?) group by tests.id order by tests.creation desc, tests.id desc",new String[] {s,s});
		startManagingCursor(c);

		CursorAdapter adapter = new TestsCursorAdapter(this,c,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lst_tests.setAdapter(adapter);
		replaceManagedCursor(c);
	}

	// Releases the cursor of the list shown before, now that the list shows c
	private void replaceManagedCursor(Cursor c)
	{
		// stopManagingCursor comes before close so the activity no longer tracks a cursor that has
		// been closed.
		if(managed_cursor != null) { stopManagingCursor(managed_cursor); managed_cursor.close(); }
		managed_cursor = c;
	}

	protected void rollback()
	{
		// Clears the static flag, resets the database to the free tests and replaces this screen
		// with ActTestsFree; finish keeps back from returning to this list.
		ActTestsAll.WRONG_CREDENTIALS = false;
		new Database(this,DATA_PATH).resetToFreeTests();
		startActivity(new Intent(ActTestsAll.this,ActTestsFree.class));
		finish();
	}

	private class TestsCursorAdapter extends CursorAdapter
	{
		public TestsCursorAdapter(Context context, Cursor cursor, int flags)
		{
			super(context,cursor,flags);
		}

		public void bindView(View convert_view, Context context, Cursor cursor)
		{
			ViewHolder holder = (ViewHolder)convert_view.getTag();
			holder.test_id = cursor.getInt(1);
			holder.name.setText(cursor.getString(2));
			holder.date.setText(cursor.getString(3));

			// Id -1 marks the synthetic logout row, which has no picture; clearing the image also
			// removes one left by a recycled row.
			if(holder.test_id == -1)
			{
				holder.preview.setImageDrawable(null);
			} else
			{
				holder.preview.setImageURI(Uri.fromFile(new File(DATA_PATH + "tests/" + cursor.getString(4) + ".jpg")));
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent_view)
		{
			// CursorAdapter calls bindView after newView for each new row, so the binding done
			// here is repeated there.
			FrameLayout view = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.row_tests_overview,parent_view,false);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView)view.findViewById(R.id.lbl_test_name);
			holder.date = (TextView)view.findViewById(R.id.lbl_test_date);
			holder.preview = (ImageView)view.findViewById(R.id.img_test_image);
			holder.test_id = cursor.getInt(1);
			holder.name.setText(cursor.getString(2));
			holder.date.setText(cursor.getString(3));
			if(holder.test_id == -1)
			{
				holder.preview.setImageDrawable(null);
			} else
			{
				holder.preview.setImageURI(Uri.fromFile(new File(DATA_PATH + "tests/" + cursor.getString(4) + ".jpg")));
			}

			view.setTag(holder);

			return view;
		}

		class ViewHolder
		{
			TextView name;
			TextView date;
			ImageView preview;
			int test_id;
		}
	}
}
