/*
 * Shows the products of one test ranked by score and opens the screens that change or explain that
 * ranking. On first creation readData loads the test, its five score bands, its products and each
 * product's descriptions, values and penalties, using the test_id extra; on recreation the whole
 * Test comes back from the saved Bundle. Each onStart recomputes the scores and refills
 * ProductAdapter in comparator order. Results from the evaluations screen replace the values and
 * penalties, and results from the detail screen replace the whole Test held in the field test.
 */
package ch.aldeto.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActTestResults extends ActBase implements AdapterView.OnItemClickListener
{
	/**
	 * Request codes that let onActivityResult tell which launched screen is answering.
	 */
	private static final int REQUEST_EVALUATIONS = 1;
	private static final int REQUEST_TEST_DETAIL = 2;

	/**
	 * The one Test that all handlers read and replace; it must be Serializable because it goes
	 * into the saved state and into Intent extras.
	 */
	private Test test;
	private ListView lst_results = null;
	private ProductAdapter adapter;

	private ImageView btn_values = null;
	private ImageView btn_info = null;
	private ImageView btn_article = null;
	private ImageView btn_help = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_test_results);

		lst_results = (ListView)findViewById(R.id.lst_results);
		lst_results.setOnItemClickListener(this);

		initButtons();
		showBackButton();

		btn_values = (ImageView)findViewById(R.id.btn_values);
		btn_info = (ImageView)findViewById(R.id.btn_info);
		btn_article = (ImageView)findViewById(R.id.btn_article);
		btn_help = (ImageView)findViewById(R.id.btn_help);

		btn_values.setOnClickListener(this);
		btn_info.setOnClickListener(this);
		btn_article.setOnClickListener(this);
		btn_help.setOnClickListener(this);

		if(savedInstanceState == null)
		// if the Activity is created for the first time
		{
			// A missing extra gives -1, for which readData finds no row and only alerts, leaving
			// the new Test empty.
			int test_id = getIntent().getIntExtra("test_id",-1);
			test = new Test();

			readData(test_id);
		} else // else (i.e. the instance already existed and has been recreated)
		{
			test = (Test)savedInstanceState.getSerializable("test");
		}

		// The adapter starts empty; onStart, which runs after onCreate, fills it.
		adapter = new ProductAdapter(this, R.layout.act_test_results);
		lst_results.setAdapter(adapter);
		setTitle(test.getName());
	}

	public void onStart()
	{
		super.onStart();
		Log.d("activity","start");

		// Scores are recomputed before the list is rebuilt, so the sort and each row's band use
		// the current weights.
		test.calculateScores();

		// Clearing first keeps products from being listed twice when the activity is started
		// again.
		adapter.clear();
		for(Test.Product p : test.getProducts())
		{
			adapter.add(p);
		}
		// After sorting, the list position is the rank shown in each row as index + 1.
		adapter.sort(Test.Product.comparator);
		lst_results.invalidate();
	}

	protected void onSaveInstanceState(Bundle outState)
	// saves the state of the activity to be able to recreate exactly that state if needed
	{
		outState.putSerializable("test",test);
	}

	public void onClick(View v)
	{
		Intent intent = null;
		switch(v.getId())
		{
			case R.id.btn_values:
				intent = new Intent(this,ActEvaluations.class);
				Log.d("passing vals",String.valueOf(test.getValues()));
				// Values and penalties travel as serialized extras and come back to this screen
				// only through onActivityResult.
				intent.putExtra("values",test.getValues());
				intent.putExtra("penalties",test.getPenalties());
				startActivityForResult(intent,REQUEST_EVALUATIONS);
				break;
			case R.id.btn_info:
				intent = new Intent(this,ActWebPage.class);
				intent.putExtra("action","getInfos");
				intent.putExtra("article_id",test.getArticleId());
				startActivity(intent);
				break;
			case R.id.btn_article:
				intent = new Intent(this,ActWebPage.class);
				intent.putExtra("action","getArticle");
				intent.putExtra("article_id",test.getArticleId());
				startActivity(intent);
				break;
			case R.id.btn_help:
				intent = new Intent(this,ActWebPage.class);
				intent.putExtra("action","getHelp");
				startActivity(intent);
				break;
			default: super.onClick(v);
		}
	}

	public void onItemClick(AdapterView<?> adapter_view, View view, int pos, long id)
	{
		// The whole Test is passed together with the tapped position as product_index; pos is the
		// row's place in the sorted adapter.
		Intent intent = new Intent(this,ActTestDetail.class);
		intent.putExtra("test",test);
		intent.putExtra("product_index",pos);
		startActivityForResult(intent,REQUEST_TEST_DETAIL);
	}

	public void onActivityResult(int request_code, int result_code, Intent intent)
	{
		// A result other than RESULT_OK, such as after pressing back, leaves test unchanged.
		if(request_code == REQUEST_EVALUATIONS && result_code == RESULT_OK)
		{
			ArrayList<Test.Value> vs = (ArrayList<Test.Value>)intent.getSerializableExtra("values");
			ArrayList<Test.Penalty> ps = (ArrayList<Test.Penalty>)intent.getSerializableExtra("penalties");

			test.setValues(vs);
			test.setPenalties(ps);
		} else if(request_code == REQUEST_TEST_DETAIL && result_code == RESULT_OK)
		{
			test = (Test)intent.getSerializableExtra("test");
		}
	}

	private void readData(int test_id)
	// reads the test data from the database and builds a Test object containing the data
	{
		// Columns are read by index below: 2 is the title, 3 the date, 19 the article id, and from
		// index 4 come five groups of a minimum plus two labels; the fifth group's minimum is the
		// literal 0 selected at index 16.
		Cursor c = db.rawQuery("select id as _id, id, titre, strftime('%d.%m.%Y', creation) as date, min_1, bareme_1_fr, bareme_1_de, min_2, bareme_2_fr, bareme_2_de, min_3, bareme_3_fr, bareme_3_de, min_4, bareme_4_fr, bareme_4_de, 0, bareme_5_fr, bareme_5_de, id_article from tests where id = " + test_id,null);

		c.moveToFirst();

		// moveToFirst on an empty result leaves the cursor after the last row, which is how a
		// missing test is detected.
		if(c.isAfterLast())
		{
			c.close();
			alert("No test with specified ID found");
		} else
		{
			test.setId(test_id);
			test.setName(c.getString(2));
			test.setDate(c.getString(3));
			test.setArticleId(c.getString(19));

			// Five score bands, indices 0 to 4, each with a minimum and two label columns.
			test.setResource(0,c.getFloat(4),c.getString(5),c.getString(6));
			test.setResource(1,c.getFloat(7),c.getString(8),c.getString(9));
			test.setResource(2,c.getFloat(10),c.getString(11),c.getString(12));
			test.setResource(3,c.getFloat(13),c.getString(14),c.getString(15));
			test.setResource(4,c.getFloat(16),c.getString(17),c.getString(18));

			c.close();

			c = db.rawQuery("select id, marque, mrqp from items where tests_id = " + test_id,null);
			c.moveToFirst();

			while(! c.isAfterLast())
			{
				// The third column counts as true only when it is stored as 1; any other value
				// gives false.
				Test.Product p = new Test.Product(c.getInt(0),c.getString(1),c.getInt(2) == 1);
				test.addProduct(p);

				c.moveToNext();
			}

			c.close();

			// Rows arrive grouped by items_id and ordered by position within each item. idx counts
			// the groups, so the nth distinct item's descriptions go to the nth product added
			// above; for example items 7, 7, 9, 9 give idx 0, 0, 1, 1.
			c = db.rawQuery("select items_id, value, label, gras from evaluations left join descriptions on evaluations.id = descriptions.evaluations_id where evaluations.tests_id = " + test_id + " and type = 1 order by items_id, position",null);
			c.moveToFirst();

			int last_result_id = -1,idx = -1;
			while(! c.isAfterLast())
			{
				if(last_result_id != c.getInt(0))
				{
					++idx;
					last_result_id = c.getInt(0);
				}

				// Only the first item's rows create the shared description headers with label and
				// bold flag, so every product's descriptions are expected in the same positions.
				if(idx == 0)
				{
					Test.Description d = new Test.Description();
					d.label = c.getString(2);
					d.bold = c.getInt(3) == 1;
					test.addDescription(d);
				}

				Test.Product p = test.getProduct(idx);
				p.addDescription(c.getString(1));

				c.moveToNext();
			}

			c.close();

			// Same grouping as above, for values of type 0: the first item defines each value's
			// label, bold flag and weight, and original_weight keeps the loaded weight beside the
			// one that may change.
			c = db.rawQuery("select items_id, value, label, ponderation, gras from evaluations left join notes on evaluations.id = notes.evaluations_id where evaluations.tests_id = " + test_id + " and type = 0 order by items_id, position",null);
			c.moveToFirst();

			last_result_id = -1; idx = -1;
			while(! c.isAfterLast())
			{
				if(last_result_id != c.getInt(0))
				{
					++idx;
					last_result_id = c.getInt(0);
				}

				if(idx == 0)
				{
					Test.Value v = new Test.Value();
					v.label = c.getString(2);
					v.bold = c.getInt(4) == 1;
					v.weight = c.getInt(3);
					v.original_weight = v.weight;
					test.addValue(v);
				}

				Test.Product p = test.getProduct(idx);
				p.addValue(c.getString(1));

				c.moveToNext();
			}

			c.close();

			// Penalties come from their own tables but follow the same idx grouping; each product
			// stores the penalty value together with its comment.
			c = db.rawQuery("select items_id, value, commentaire, intitule, ponderation, gras, position from evaluations_malus left join malus on evaluations_malus.id = malus.evaluations_id where evaluations_malus.tests_id = " + test_id + " order by items_id, position",null);
			c.moveToFirst();

			last_result_id = -1; idx = -1;
			while(! c.isAfterLast())
			{
				if(last_result_id != c.getInt(0))
				{
					++idx;
					last_result_id = c.getInt(0);
				}

				if(idx == 0)
				{
					Test.Penalty py = new Test.Penalty();
					py.label = c.getString(3);
					py.bold = c.getInt(5) == 1;
					py.weight = c.getInt(4);
					py.original_weight = py.weight;
					test.addPenalty(py);
				}

				Test.Product p = test.getProduct(idx);
				p.addPenalty(c.getString(1),c.getString(2));

				c.moveToNext();
			}

			c.close();
		}
	}

	private class ProductAdapter extends ArrayAdapter<Test.Product>
	{
		/**
		 * Taken from the enclosing activity when the adapter is built, and used to open the
		 * bundled images.
		 */
		private AssetManager am = getAssets();

		public ProductAdapter(Context context, int textViewResourceId)
		{
			super(context,textViewResourceId);
		}

		/**
		 * Rows are recycled, so every field of the holder is set on each call, including both
		 * typeface branches and both visibility branches; otherwise a reused row would keep the
		 * previous product's style.
		 */
		public View getView(int index, View convert_view, ViewGroup parent_view)
		{
			View view;
			ViewHolder holder;

			// check to see if the row is being recycled
			if(convert_view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(ActTestResults.this);
				view = inflater.inflate(R.layout.row_test_results,parent_view,false);

				holder = new ViewHolder();
				holder.position = (TextView)view.findViewById(R.id.lbl_position);
				holder.line1 = (TextView)view.findViewById(R.id.lbl_line1);
				holder.line2 = (TextView)view.findViewById(R.id.lbl_line2);
				holder.line3 = (TextView)view.findViewById(R.id.lbl_line3);
				holder.line4 = (TextView)view.findViewById(R.id.lbl_line4);
				holder.score = (TextView)view.findViewById(R.id.lbl_score);
				holder.image = (ImageView)view.findViewById(R.id.img_product);
				holder.quality_price = (ImageView)view.findViewById(R.id.img_quality_price);

				view.setTag(holder);
			} else
			{
				view = convert_view;
				holder = (ViewHolder)convert_view.getTag();
			}

			Test.Product p = getItem(index);

			double score = p.getScore();
			// The score band chosen by the Test decides both the position badge and the row
			// background.
			Test.Resource r = test.getResource(score);

			// index + 1 is the rank because onStart sorts the adapter.
			holder.position.setText(String.valueOf(index + 1));
			holder.position.setBackgroundResource(r.list_pos_res_id);
			holder.line1.setText(p.getBrand());
			holder.line2.setText(p.getDescription(0));
			if(test.getDescription(0).bold)
			{
				holder.line2.setTypeface(null,Typeface.BOLD);
			} else
			{
				holder.line2.setTypeface(null,Typeface.NORMAL);
			}
			holder.line3.setText(p.getDescription(1));
			if(test.getDescription(1).bold)
			{
				holder.line3.setTypeface(null,Typeface.BOLD);
			} else
			{
				holder.line3.setTypeface(null,Typeface.NORMAL);
			}
			holder.line4.setText(p.getDescription(2));
			if(test.getDescription(2).bold)
			{
				holder.line4.setTypeface(null,Typeface.BOLD);
			} else
			{
				holder.line4.setTypeface(null,Typeface.NORMAL);
			}

			// A downloaded image under DATA_PATH takes precedence; otherwise the image is loaded
			// from the bundled free_tests assets, and if neither exists the row shows none.
			File img = new File(DATA_PATH + "tests/" + p.getId() + ".jpg");
			if(img.exists())
			{
				holder.image.setImageURI(Uri.fromFile(img));
			} else
			{
				try
				{
					// The asset is looked up by product id; a missing asset throws IOException,
					// and the image is then cleared so a recycled row shows none.
					InputStream istr = am.open("free_tests/" + p.getId() + ".jpg");
					Bitmap bitmap = BitmapFactory.decodeStream(istr);
					istr.close();
					holder.image.setImageBitmap(bitmap);
				} catch(IOException e)
				{
					e.printStackTrace();
					holder.image.setImageDrawable(null);
				}
			}

			if(p.isQualityPrice())
			{
				holder.quality_price.setVisibility(View.VISIBLE);
			} else
			{
				// INVISIBLE rather than GONE keeps the mark's space, so rows keep the same layout
				// with or without it.
				holder.quality_price.setVisibility(View.INVISIBLE);
			}

			// One decimal in the default locale, so 7.26 shows as 7.3, or as 7,3 where the locale
			// uses a comma.
			holder.score.setText(String.format("%.1f",score));

			view.setBackgroundResource(r.bg_res_id);

			return view;
		}

		/**
		 * Caches the row's views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolder
		{
			TextView position;
			TextView line1;
			TextView line2;
			TextView line3;
			TextView line4;
			TextView score;
			ImageView image;
			ImageView quality_price;
		}
	}
}
