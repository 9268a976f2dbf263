/*
 * Shows the products of one Test as detail pages: a swipeable pager in portrait or a horizontal
 * list in landscape, chosen once from the orientation read in onCreate. The Test comes from the
 * launching intent or from the saved state. onStart sorts the product list and builds a fresh
 * adapter for the active orientation, and both adapters build their pages through
 * createProductView. Values and penalties edited in the evaluations screen are written back into
 * the Test, and that Test is returned to the caller on back. In landscape, a vertical scroll of
 * any product column is copied to the other visible columns.
 */
package ch.aldeto.android;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import eu.alnerio.android.widget.SyncedScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ActTestDetail
	extends ActBase
	implements ViewPager.OnPageChangeListener,
			   SyncedScrollView.OnScrollListener
{
	
	/**
	 * Used only in portrait; this adapter and the pager stay null in landscape.
	 */
	private ProductPagerAdapter adapter_portrait;
	private ViewPager pgr_products;
	
	/**
	 * Used only in landscape; this adapter and the list stay null in portrait.
	 */
	private ProductListAdapter adapter_landscape;
	private HorizontalListView lst_products;
	
	/**
	 * Read once in onCreate, this value decides which of the two view pairs onCreate and onStart
	 * set up.
	 */
	private int orientation;
	
	private Test test;
	
	/**
	 * Taken from the Test in onCreate and sorted on every onStart; both adapters take their item
	 * count from this list.
	 */
	private ArrayList<Test.Product> products;
	
	private ImageView btn_values = null;
	private ImageView btn_info = null;
	private ImageView btn_article = null;
	private ImageView btn_help = null;
	
	/**
	 * Comes from the intent or the saved state (default 0), is updated only by onPageSelected in
	 * portrait, and is applied to the pager or list in onStart.
	 */
	private int product_index;
	
	private AssetManager am;
	
	/**
	 * Request code that onActivityResult matches to recognise the evaluations editor.
	 */
	private static final int REQUEST_EVALUATIONS = 1;
	
	/**
	 * Set only when the evaluations editor returns RESULT_OK; onBackPressed returns a result only
	 * when it is true.
	 */
	private boolean evaluations_changed = false;
	
	/**
	 * Last vertical offset reported by any product scroll view. ProductListAdapter.getView applies
	 * it to newly built columns so they line up with the rest.
	 */
	private int landscape_scroll_y = 0;
	
	/**
	 * Re-entry guard. Scrolling sibling columns can fire their own scroll callbacks, which would
	 * otherwise fan out again.
	 */
	private boolean scroll_views_syncing = false;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_test_detail);
		
		orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			pgr_products = (ViewPager)findViewById(R.id.pgr_products);
			pgr_products.setOnPageChangeListener(this);
		}
		else
		{
			lst_products = (HorizontalListView)findViewById(R.id.lst_products);
		}
		
		initButtons();
		showBackButton();
		
		btn_values =  (ImageView)findViewById(R.id.btn_values);
		btn_info =    (ImageView)findViewById(R.id.btn_info);
		btn_article = (ImageView)findViewById(R.id.btn_article);
		btn_help =    (ImageView)findViewById(R.id.btn_help);
		
		btn_values.setOnClickListener(this);
		btn_info.setOnClickListener(this);
		btn_article.setOnClickListener(this);
		btn_help.setOnClickListener(this);
		
		// A fresh launch reads the Test from the intent, and a recreation reads it from the bundle
		// written by onSaveInstanceState. An edited Test therefore survives rotation.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			test = (Test)intent.getSerializableExtra("test");
			product_index = intent.getIntExtra("product_index", 0);
		}
		else
		{
			test = (Test)savedInstanceState.getSerializable("test");
			product_index = savedInstanceState.getInt("product_index", 0);
		}
		
		// test must be non-null here, or this dereference throws NullPointerException.
		products = test.getProducts();
		
		am = getAssets();
		
		setTitle(test.getName());
	}
	
	
	public void onRestart()
	{
		super.onRestart();
		
		// Runs when coming back from a stopped state, such as returning from another screen.
		// Scores are recalculated before onStart re-sorts the products and rebuilds the pages that
		// display p.getScore().
		test.calculateScores();
	}
	
	
	public void onStart()
	{
		Log.d("ActTestDetail", "onStart");
		super.onStart();
		
		// A new adapter is created on each start, so every page is rebuilt with the current order
		// and scores.
		Collections.sort(products, Test.Product.comparator);
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			adapter_portrait = new ProductPagerAdapter();
			
			pgr_products.setAdapter(adapter_portrait);
			pgr_products.setCurrentItem(product_index);
		}
		else
		{
			adapter_landscape = new ProductListAdapter();
			
			lst_products.setAdapter(adapter_landscape);
			lst_products.setSelection(product_index);
		}
	}
	
	
	protected void onSaveInstanceState(Bundle outState)
	{
		// These two keys are the ones onCreate reads back when savedInstanceState is present.
		outState.putSerializable("test", test);
		outState.putInt("product_index", product_index);
	}
	
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_values:
			{
				// The editor gets the current values and penalties, and its answer arrives in
				// onActivityResult under REQUEST_EVALUATIONS.
				Intent intent = new Intent(this, ActEvaluations.class);
				intent.putExtra("values", test.getValues());
				intent.putExtra("penalties", test.getPenalties());
	
				startActivityForResult(intent, REQUEST_EVALUATIONS);
				break;
			}
			
		case R.id.btn_info:
			{
				Intent intent = new Intent(this, ActWebPage.class);
				intent.putExtra("action", "getInfos");
				intent.putExtra("article_id", test.getArticleId());
				startActivity(intent);
				break;
			}
			
		case R.id.btn_article:
			{
				Intent intent = new Intent(this, ActWebPage.class);
				intent.putExtra("action", "getArticle");
				intent.putExtra("article_id", test.getArticleId());
				startActivity(intent);
				break;
			}
			
		case R.id.btn_help:
			{
				// Unlike the info and article pages, the help page is opened without an article
				// id.
				Intent intent = new Intent(this, ActWebPage.class);
				intent.putExtra("action", "getHelp");
				startActivity(intent);
				break;
			}
			
		default:
			// Ids not handled here, including buttons set up by initButtons, fall through to
			// ActBase.
			super.onClick(v);
		}
	}
	
	
	public void onActivityResult(int request_code, int result_code, Intent intent)
	{
		if (request_code == REQUEST_EVALUATIONS)
		{
			// A cancelled edit leaves the Test untouched. The casts expect the editor to return
			// ArrayLists under the same keys it was given.
			if (result_code == RESULT_OK)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Test.Value> vs = (ArrayList<Test.Value>)intent.getSerializableExtra("values");
				@SuppressWarnings("unchecked")
				ArrayList<Test.Penalty> ps = (ArrayList<Test.Penalty>)intent.getSerializableExtra("penalties");
				
				test.setValues(vs);
				test.setPenalties(ps);
				
				evaluations_changed = true;
			}
		}
	}
	
	
	public void onBackPressed()
	{
		// Without changes no result is set, so the caller receives the default RESULT_CANCELED.
		if (evaluations_changed)
		{
			Intent intent = new Intent();
			
			intent.putExtra("test", test);
			
			setResult(RESULT_OK, intent);
		}

		super.onBackPressed();
	}
	
	
	Test getTest()
	{
		return test;
	}

	
	/**
	 * Required by OnPageChangeListener; nothing to do.
	 */
	public void onPageScrolled(int position, float position_offset, int position_offset_pixels)
	{
	}


	public void onPageScrollStateChanged(int state)
	{
	}


	public void onPageSelected(int position)
	{
		// Keeps product_index in step with the visible page, so a rotation or restart reopens the
		// same product.
		product_index = position;
	}
	
	
	/**
	 * Called by each landscape column's SyncedScrollView. Example: the user drags one column to
	 * y=120. landscape_scroll_y becomes 120, the flag is set, and every other child is scrolled to
	 * (new_l, 120). Any callback this fires sees the flag and only records 120. Finally the flag
	 * is cleared.
	 */
	public void onScrollChanged(View scrl_view, int new_l, int new_t, int old_l, int old_t)
	{
		landscape_scroll_y = new_t;
		
		if (!scroll_views_syncing)
		{
			scroll_views_syncing = true;
			
			for (int i = 0; i < lst_products.getChildCount(); i++)
			{
				View product = lst_products.getChildAt(i);
				
				if (product != scrl_view)
				{
					product.scrollTo(new_l, new_t);
				}
			}

			scroll_views_syncing = false;
		}
	}
	

	/**
	 * Builds a new, unrecycled view for the product at the given index. The Resource chosen from
	 * its score supplies the position badge background, the quality label and the info background
	 * colour.
	 */
	private View createProductView(int product_index)
	{
		LayoutInflater inflater = getLayoutInflater();
		
		View frg_product_detail = inflater.inflate(R.layout.frg_test_detail, null, false);
		
		// Get references to UI widgets
		ImageView img_product =       (ImageView)frg_product_detail.findViewById(R.id.img_product);
		ImageView img_quality_price = (ImageView)frg_product_detail.findViewById(R.id.img_quality_price);
		TextView lbl_score =          (TextView)frg_product_detail.findViewById(R.id.lbl_score);
		TextView lbl_quality =        (TextView)frg_product_detail.findViewById(R.id.lbl_quality);
		TextView lbl_position =       (TextView)frg_product_detail.findViewById(R.id.lbl_position);
		FrameLayout lout_product_info = (FrameLayout)frg_product_detail.findViewById(R.id.lout_product_info);
		LinearLayout lout_descriptions = (LinearLayout)frg_product_detail.findViewById(R.id.lout_descriptions);
		LinearLayout lout_evaluations = (LinearLayout)frg_product_detail.findViewById(R.id.lout_evaluations);
		LinearLayout lout_penalties =   (LinearLayout)frg_product_detail.findViewById(R.id.lout_penalties);
		
		Test.Product p = test.getProduct(product_index);
		
		double score = p.getScore();
		
		Test.Resource r = test.getResource(score);
		
		// Position badge, score and product image
		lbl_position.setText(String.valueOf(product_index + 1));
		lbl_position.setBackgroundResource(r.detail_pos_res_id);

		lbl_score.setText(String.format("%.1f", score));

		// A downloaded image under DATA_PATH/tests is preferred. Otherwise the bundled free_tests
		// asset is used, and if that is missing the IOException is only logged and the image stays
		// empty.
		File img = new File(DATA_PATH + "tests/" + p.getId() + ".jpg");
		
		if (img.exists())
		{
			img_product.setImageURI(Uri.fromFile(img));
		}
		else
		{
			try
			{
				InputStream istr = am.open("free_tests/" + p.getId() + ".jpg");
				Bitmap bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
				
				img_product.setImageBitmap(bitmap);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
			
		if (p.isQualityPrice())
		{
			img_quality_price.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
			// between products.
			img_quality_price.setVisibility(View.INVISIBLE);
		}
		
		lbl_score.setText(String.format("%.1f", score));
		lbl_quality.setText(r.name_fr);
		   
		lout_product_info.setBackgroundColor(getResources().getColor(r.bg_color));
		
		// Descriptions
		// Create first row with the brand (mark)
		LinearLayout lout = (LinearLayout)inflater.inflate(R.layout.row_test_detail, null);

		TextView name = (TextView)lout.findViewById(R.id.lbl_name);
		TextView value = (TextView)lout.findViewById(R.id.lbl_value);
		TextView penalty = (TextView)lout.findViewById(R.id.lbl_penalty);

		name.setText(getString(R.string.label_mark));
		value.setText(p.getBrand());
		
		name.setTypeface(null, Typeface.BOLD);
		value.setTypeface(null, Typeface.BOLD);
		
		penalty.setVisibility(View.GONE);
		
		lout_descriptions.addView(lout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Other descriptions
		int desc_idx = 0;

		for (Test.Description d : test.getDescriptions())
		{
			lout = (LinearLayout)inflater.inflate(R.layout.row_test_detail, null);
		
			name = (TextView)lout.findViewById(R.id.lbl_name);
			value = (TextView)lout.findViewById(R.id.lbl_value);
			penalty = (TextView)lout.findViewById(R.id.lbl_penalty);
		
			name.setText(d.label);
			
			value.setText(p.getDescription(desc_idx++));
			
			if (d.bold)
			{
				name.setTypeface(null, Typeface.BOLD);
				value.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				name.setTypeface(null, Typeface.NORMAL);
				value.setTypeface(null, Typeface.NORMAL);
			}
			
			penalty.setVisibility(View.GONE);
		
			lout_descriptions.addView(lout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// Evaluations
		int value_idx = 0;

		for (Test.Value v : test.getValues())
		{
			lout = (LinearLayout)inflater.inflate(R.layout.row_test_detail, null);
		
			name = (TextView)lout.findViewById(R.id.lbl_name);
			value = (TextView)lout.findViewById(R.id.lbl_value);
			penalty = (TextView)lout.findViewById(R.id.lbl_penalty);
		
			name.setText(v.label);
			
			// One decimal with the default locale, so 4.25 shows as 4.3, or 4,3 in a comma-decimal
			// locale.
			value.setText(String.format("%.1f", new Double(p.getValue(value_idx++))));
			
			if (v.bold)
			{
				name.setTypeface(null, Typeface.BOLD);
				value.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				name.setTypeface(null, Typeface.NORMAL);
				value.setTypeface(null, Typeface.NORMAL);
			}
			
			penalty.setVisibility(View.GONE);
		
			lout_evaluations.addView(lout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		int penalty_idx = 0;
		
		ArrayList<Test.Penalty> penalties = test.getPenalties();
		
		// Null hides the whole penalties section. An empty list still shows the section, just with
		// no rows.
		if (penalties == null)
		{
			lout_penalties.setVisibility(View.GONE);
		}
		else
		{
			for (Test.Penalty py : penalties)
			{
				lout = (LinearLayout)inflater.inflate(R.layout.row_test_detail, null);
			
				name = (TextView)lout.findViewById(R.id.lbl_name);
				value = (TextView)lout.findViewById(R.id.lbl_value);
				penalty = (TextView)lout.findViewById(R.id.lbl_penalty);
				
				name.setText(py.label);
				
				double peval = new Double(p.getPenaltyValue(penalty_idx));
				
				// A positive penalty shows in red with a minus sign, so 0.5 becomes "-0.5". Zero
				// or a negative value shows just "-".
				if (peval > 0)
				{
					penalty.setTextColor(getResources().getColor(R.color.red));
					penalty.setText(String.format("-%.1f", peval));
				}
				else
				{
					penalty.setText("-");
				}
				
				value.setText(p.getPenaltyComment(penalty_idx++));
				
				if (py.bold)
				{
					name.setTypeface(null, Typeface.BOLD);
					value.setTypeface(null, Typeface.BOLD);
					penalty.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					name.setTypeface(null, Typeface.NORMAL);
					value.setTypeface(null, Typeface.NORMAL);
					penalty.setTypeface(null, Typeface.NORMAL);
				}
				
				penalty.setVisibility(View.VISIBLE);
			
				lout_penalties.addView(lout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			lout_penalties.setVisibility(View.VISIBLE);
		}
		
		return frg_product_detail;
	}


	/**
	 * Each page is a freshly built view that also serves as its own key, which is why
	 * isViewFromObject compares identities.
	 */
	private class ProductPagerAdapter
		extends PagerAdapter
	{
		public int getCount()
		{
			return products.size();
		}
		

		public Object instantiateItem(ViewGroup container, int position)
		{
			Log.d("aldeto", "ProductPagerAdapter.instantiateItem " + position);
			
			View frg_product = createProductView(position);
		 	container.addView(frg_product);
		 	
		 	return frg_product;
		}
		
		
		public void destroyItem(ViewGroup container, int position, Object key)
		{
			Log.d("aldeto", "ProductPagerAdapter.destroyItem " + position);
			container.removeView((View)key);
		}
	
	
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
	
	
	/**
	 * convert_view is ignored, so every getView call builds a complete new product column.
	 */
	private class ProductListAdapter
		extends BaseAdapter
	{
		public int getCount()
		{
			return products.size();
		}

		
		public Object getItem(int position)
		{
			return products.get(position);
		}

		
		public long getItemId(int position)
		{
			// The product id doubles as the stable item id.
			return products.get(position).getId();
		}

		
		public View getView(int position, View convert_view, ViewGroup parent)
		{
			View frg_product_detail = createProductView(position);
			
			SyncedScrollView scrl = (SyncedScrollView)frg_product_detail.findViewById(R.id.lout_product);
			
			// Registering this activity lets the column drive scroll syncing. Applying the last
			// offset makes a newly shown column match the others.
			scrl.setOnScrollListener(ActTestDetail.this);
			scrl.scrollTo(0, landscape_scroll_y);

			return frg_product_detail;
		}
	}
}
