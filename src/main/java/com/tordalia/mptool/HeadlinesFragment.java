/*
 * Shows the main menu entries as a list with no selection state and passes the clicked position to
 * a single registered listener. Because HEADLINE_NAMES is in the same order as the MP_* constants,
 * each position equals its constant.
 */
package com.tordalia.mptool;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesFragment extends ListFragment implements
		OnItemClickListener {
	ArrayAdapter<String> mListAdapter;
	List<String> mHeadlinesList = new ArrayList<String>();
	final static int MP_TX = 0;
	final static int MP_RX = 1;
	final static int MP_REG_RW = 2;
	final static int MP_EFUSE_RW = 3;
	final static int MP_GET_PSD = 4;
	final static int MP_SETTINGS = 5;

	/**
	 * The order must match the MP_* indices above.
	 */
	final static String[] HEADLINE_NAMES = {"Start TX", "Start RX","MAC/BB/RF Register Read/Write", "eFuse Read/Write", "Get PSD Data", "WiFi & BT Settings"};
	OnHeadlineSelectedListener mHeadlineSelectedListener = null;

	public interface OnHeadlineSelectedListener {
		public void onHeadlineSelected(int idx);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The adapter built in onCreate is attached here, once the list view exists.
		setListAdapter(mListAdapter);
		getListView().setOnItemClickListener(this);
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared first so that running onCreate again on the same instance does not duplicate
		// entries.
		mHeadlinesList.clear();
		
		for (int idx = 0; idx < HEADLINE_NAMES.length; idx++) {
			mHeadlinesList.add(HEADLINE_NAMES[idx]);
		}
		mListAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.headline_item, mHeadlinesList);
	}

	public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener l) {
		mHeadlineSelectedListener = l;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks are ignored until a listener has been set.
		if (mHeadlineSelectedListener != null) {
			mHeadlineSelectedListener.onHeadlineSelected(position);
		}
	}

}
