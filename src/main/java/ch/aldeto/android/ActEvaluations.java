/*
 * Screen for editing a test's evaluation weights (0 to 100 on seek bars) and penalty weights (0 or
 * 1 on check boxes), returning the edited lists as its result. The lists come from the launching
 * intent's "values" and "penalties" extras, or from saved state after recreation. onStart inflates
 * one row per item, and a holder set as the tag of both the row and its control links that control
 * to its list item. The listeners write each change straight into the list items, so Apply returns
 * the same lists with RESULT_OK. Cancel finishes without setting a result, and Reset copies each
 * item's original_weight back into it and its control.
 */
package ch.aldeto.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ActEvaluations extends ActBase implements
	SeekBar.OnSeekBarChangeListener,
	CompoundButton.OnCheckedChangeListener {

	/**
	 * May be null for a test without notes; a null penalties list hides the penalty section.
	 */
	private ArrayList<Test.Value> values;
	private ArrayList<Test.Penalty> penalties;

	private LinearLayout lst_evaluations = null;
	private LinearLayout lst_penalties = null;
	private TextView btn_cancel = null;
	private TextView btn_reset = null;
	private TextView btn_apply = null;



	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_evaluations);
		lst_evaluations = (LinearLayout) findViewById(R.id.lout_evaluations);
		lst_penalties = (LinearLayout) findViewById(R.id.lout_penalties);

		initButtons();
		showBackButton();
		// The action button stays visible but does nothing on this screen.
		disableActionButton();
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_reset = (TextView) findViewById(R.id.btn_reset);
		btn_apply = (TextView) findViewById(R.id.btn_apply);
		btn_cancel.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_apply.setOnClickListener(this);

		// On recreation the saved lists are used; they already hold the user's edits.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			values = (ArrayList<Test.Value>) intent.getSerializableExtra("values");
			penalties = (ArrayList<Test.Penalty>) intent.getSerializableExtra("penalties");
		} else {
			values = (ArrayList<Test.Value>) savedInstanceState.getSerializable("values");
			penalties = (ArrayList<Test.Penalty>) savedInstanceState.getSerializable("penalties");
		}
	}


	/**
	 * Rows are built again on every start from the lists, which hold the current weights; the rows
	 * of an earlier start are removed first, and child 0 of each list is its header.
	 */
	@Override
	public void onStart() {
		super.onStart();
		LinearLayout view;
		LayoutInflater lif = getLayoutInflater();
		// Index 0 is the header, so removeViews(1, count - 1) keeps it. On the first start the
		// count is 1, so nothing is removed.
		lst_evaluations.removeViews(1, lst_evaluations.getChildCount() - 1);
		lst_penalties.removeViews(1, lst_penalties.getChildCount() - 1);

		// Create list of evaluations; a test without notes has none
		if (values != null)
		for (Test.Value v : values) {
			EvaluationHolder holder = new EvaluationHolder();
			holder.value = v;

			view = (LinearLayout) lif.inflate(R.layout.row_set_evaluation, null);
			TextView name = (TextView) view.findViewById(R.id.lbl_name);
			name.setText(v.label);
			holder.sbar = (SeekBar) view.findViewById(R.id.seek_weight);
			// A maximum of 100 makes the progress equal the percentage shown.
			holder.sbar.setMax(100);
			holder.sbar.setProgress(v.weight);
			// The progress was set before this listener was attached, so the initial value does
			// not trigger onProgressChanged.
			holder.sbar.setOnSeekBarChangeListener(this);
			holder.sbar.setTag(holder); //pass a reference for onProgressChanged()
			holder.weight = (TextView) view.findViewById(R.id.lbl_weight);
			holder.weight.setText(String.valueOf(v.weight) + " %");

			view.setTag(holder);
			lst_evaluations.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		if (penalties == null) {
			lst_penalties.setVisibility(View.GONE);
		} else {
			// Create list of penalties
			for (Test.Penalty py : penalties) {
				PenaltyHolder holder = new PenaltyHolder();
				holder.penalty = py;

				FrameLayout lout = (FrameLayout) lif.inflate(R.layout.row_set_penalty, null);
				TextView name = (TextView) lout.findViewById(R.id.lbl_name);
				name.setText(py.label);
				holder.weight = (CheckBox) lout.findViewById(R.id.cbox_weight);
				// Weight 1 shows as checked; any other weight shows as unchecked.
				holder.weight.setChecked(py.weight == 1);
				// Attached after setChecked, so the initial state does not trigger
				// onCheckedChanged.
				holder.weight.setOnCheckedChangeListener(this);
				holder.weight.setTag(holder); //pass a reference for onCheckedChanged()
				lout.setTag(holder);

				lst_penalties.addView(lout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			lst_penalties.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("values", values);
		// These lists carry the in-place edits, so a rotation keeps the unapplied changes.
		outState.putSerializable("penalties", penalties);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_reset:
				reset();
				break;
			case R.id.btn_apply:
				// Return new weights
				Intent intent = new Intent();
				// The listeners have already updated these lists in place, so no copying from the
				// views is needed.
				intent.putExtra("values", values);
				intent.putExtra("penalties", penalties);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				super.onClick(v);
		}
	}


	/**
	 * Updates the weight label and value when the seek bar moves.
	 */
	@Override
	public void onProgressChanged(SeekBar sbar, int progress, boolean from_user) {
		// Also fires for the setProgress calls in reset. For example, dragging to 40 shows "40 %"
		// and sets the value's weight to 40.
		EvaluationHolder holder = (EvaluationHolder) sbar.getTag();
		holder.weight.setText(String.valueOf(progress) + " %");
		holder.value.weight = progress;
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//unused interface method
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//unused interface method
	}


	@Override
	public void onCheckedChanged(CompoundButton cbox, boolean is_checked) {
		PenaltyHolder holder = (PenaltyHolder) cbox.getTag();
		// Checked stores 1 and unchecked stores 0, matching the test applied when the rows are
		// built.
		holder.penalty.weight = is_checked ? 1 : 0;
	}


	private void reset() {
		// Reset values to original state
		
		EvaluationHolder holder;
		int count = lst_evaluations.getChildCount();
		// Starts at 1 to skip the header. Every other child was built in onStart and carries its
		// holder as its tag.
		for (int i = 1; i < count; i++) {
			holder = (EvaluationHolder) lst_evaluations.getChildAt(i).getTag();
			holder.value.weight = holder.value.original_weight;
			holder.weight.setText(String.valueOf(holder.value.weight) + " %");
			holder.sbar.setMax(100);
			// This can fire onProgressChanged, which writes the same restored weight back into the
			// value.
			holder.sbar.setProgress(holder.value.weight);
		}

		PenaltyHolder pholder;
		count = lst_penalties.getChildCount();
		for (int i = 1; i < count; i++) {
			pholder = (PenaltyHolder) lst_penalties.getChildAt(i).getTag();
			pholder.penalty.weight = pholder.penalty.original_weight;
			// When the checked state changes, onCheckedChanged fires and stores 1 or 0 to match.
			pholder.weight.setChecked(pholder.penalty.weight == 1);
		}
	}



	/**
	 * Links a seek bar and its percentage label to the list item they edit.
	 */
	private class EvaluationHolder {
		Test.Value value;
		TextView weight;
		SeekBar sbar;
	}



	/**
	 * Links a penalty check box to the list item it edits.
	 */
	private class PenaltyHolder {
		Test.Penalty penalty;
		CheckBox weight;
	}

}
