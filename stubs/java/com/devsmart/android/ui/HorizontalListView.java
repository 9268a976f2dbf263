/*
 * Stand-in for the HorizontalListView widget, which no registry serves: an AdapterView that lays
 * its adapter's views side by side, two columns to its width, starting at the selected one, and
 * moves them sideways as a horizontal drag goes, with no empty column before the first or after
 * the last. Vertical drags are left to the views in it.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter = null;
	private int selection = 0;
	// the column at the left edge, fractional while dragged
	private float first = 0;
	private float down_x, down_y, last_x;
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}
	};

	public HorizontalListView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter( ListAdapter a ) {
		if ( adapter != null )
			adapter.unregisterDataSetObserver( observer );
		adapter = a;
		if ( adapter != null )
			adapter.registerDataSetObserver( observer );
		reset();
	}

	@Override
	public View getSelectedView() {
		return getChildAt( selection );
	}

	@Override
	public void setSelection( int position ) {
		selection = position;
		first = position;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent e ) {
		if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
			down_x = last_x = e.getX();
			down_y = e.getY();
		}
		float dx = Math.abs( e.getX() - down_x );
		return e.getAction() == MotionEvent.ACTION_MOVE && dx > ViewConfiguration.get( getContext() ).getScaledTouchSlop() && dx > Math.abs( e.getY() - down_y );
	}

	@Override
	public boolean onTouchEvent( MotionEvent e ) {
		if ( e.getAction() == MotionEvent.ACTION_MOVE ) {
			first += ( last_x - e.getX() ) / ( getWidth() / 2 );
			requestLayout();
		}
		last_x = e.getX();
		return true;
	}

	private void reset() {
		removeAllViewsInLayout();
		if ( adapter != null )
			for ( int i = 0; i < adapter.getCount(); i++ ) {
				View child = adapter.getView( i, null, this );
				addViewInLayout( child, -1, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ), true );
			}
		requestLayout();
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout( changed, left, top, right, bottom );
		int width = ( right - left ) / 2;
		int height = bottom - top;
		first = Math.max( 0, Math.min( first, getChildCount() - 2 ) );
		for ( int i = 0; i < getChildCount(); i++ ) {
			View child = getChildAt( i );
			child.measure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
			int x = Math.round( ( i - first ) * width );
			child.layout( x, 0, x + width, height );
		}
	}
}
