/*
 * Base list adapter that reads its rows from one of two sources, chosen by constructor: a list of
 * ContentValues or an array of label strings. The list takes precedence whenever it was supplied,
 * and each row's ID is simply its position.
 */
package com.vallalor.tti.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.widget.BaseAdapter;

import com.vallalor.tti.Disposable;
import com.vallalor.tti.database.DatabaseSchema;

import java.util.ArrayList;

public abstract class ContentListAdapter extends BaseAdapter implements Disposable, DatabaseSchema {

	private String[] labels = null;
	private ArrayList<ContentValues> items = null;

	public ContentListAdapter(Context context, ArrayList<ContentValues> items) {
		super();
		initialize(context);
		this.items = items;
	}

	public ContentListAdapter(Context context, String[] labels) {
		super();
		initialize(context);

		this.labels = labels;
	}

	private void initialize(Context context) {

	}

	/**
	 * One of the two sources must be non-null, because labels is only read when items is null.
	 */
	@Override public int getCount() {
		return items != null ? items.size() : labels.length;
	}

	@Override public Object getItem(int position) {
		return items != null ? items.get(position) : labels[position];
	}

	@Override public long getItemId(int position) {
		return position;
	}
}
