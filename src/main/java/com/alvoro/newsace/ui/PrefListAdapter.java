package com.alvoro.newsace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvoro.newsace.R;

/**
 * Adapter for the choice list of the preference dialog (pref_dialog). Each row shows one label
 * with a radio button that is checked for the row whose value is the current one.
 */
public class PrefListAdapter extends BaseAdapter {

	private String[] mLists = null;
	private int[] mListVals = null;
	private int mCurVal;
	private final LayoutInflater mInflater;

	public PrefListAdapter(String[] lists, int[] listVals, int curVal, Context context) {
		mLists = lists;
		mListVals = listVals;
		mCurVal = curVal;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mLists.length;
	}

	@Override
	public Object getItem(int position) {
		return mLists[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.pref_dialog_list_item, parent, false);
		}

		TextView text = (TextView) row.findViewById(R.id.pref_item_textview);
		text.setText(mLists[position]);

		RadioButton radio = (RadioButton) row.findViewById(R.id.pref_item_radio_button);
		radio.setChecked(mListVals[position] == mCurVal);

		return row;
	}
}
