/*
 * Supplies a ListView with history rows, each of which draws itself through HistoryItem.bindView
 * using the listeners and selection flags held here. One SwipeTouchListener is shared by all rows;
 * it slides a row's delete icon in or out and reports the row position and new state to the
 * StateListener. Listeners are given through the setters after construction. The constructor needs
 * an Activity, since it casts the context to reach the window manager.
 */
package com.vallalor.tti.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallalor.tti.Disposable;
import com.vallalor.tti.callback.StateListener;
import com.vallalor.tti.history.rows.HistoryItem;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter implements Disposable{
	/**
	 * Public flag passed to every bindView call, so a change shows only when rows are next drawn.
	 */
	public boolean selectionMode = false;
	private Context context;
	StateListener listener;
	private final LayoutInflater inflater;
	/**
	 * Holds the caller's list itself. setItems swaps it without notifying the list, so the caller
	 * must call notifyDataSetChanged afterwards.
	 */
	private ArrayList<HistoryItem> items;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener itemTapListener;
	private View.OnClickListener itemActionListener;
	public RecordAdapter(Context ctx, ArrayList<HistoryItem> items) {
		this.context = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.items = items;
	}

	/**
	 * Swipe left reveals a row's delete icon and swipe right hides it. The icon's tag holds the
	 * row position as text, which is parsed and reported to listener with the new shown state.
	 * setListener and setTapListener must be called before the first swipe or tap.
	 */
	private SwipeTouchListener swipeTouchListener = new SwipeTouchListener(context) {
		@Override
		public void onSwipeLeft(View v) {
			super.onSwipeLeft(v);
			ImageView delete = (ImageView) v.findViewById(R.id.delete_row);
			if (delete.getVisibility() == View.INVISIBLE) {
				slideIn(delete);
				listener.onStateChange(Integer.parseInt(delete.getTag()
						.toString()), true);
			}
		}

		@Override
		public void onSwipeRight(View v) {
			super.onSwipeRight(v);
			ImageView delete = (ImageView) v.findViewById(R.id.delete_row);
			if (delete.getVisibility() == View.VISIBLE) {
				slideOut(delete);
				listener.onStateChange(Integer.parseInt(delete.getTag()
						.toString()), false);
			}
		}

		@Override
		public void onTap(View v) {
			super.onTap(v);
			itemTapListener.onClick(v);
		}
	};

	/**
	 * Passed to bindView as the selected row; nothing in this class changes it from -1.
	 */
	private int selectedIndex = -1;
	/**
	 * Starts the icon one full width to the right and moves it to its resting place in 300 ms. The
	 * animation is set before the visibility change so it plays as the view appears.
	 */
	private void slideIn(View view) {
		TranslateAnimation animate = new TranslateAnimation(
				view.getWidth(),
				0,
				0,
				0);
		animate.setDuration(300);
		view.setDrawingCacheEnabled(true);
		view.setAnimation(animate);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of slideIn: moves right by the view's width, then ends INVISIBLE rather than GONE,
	 * which is the exact state onSwipeLeft checks before sliding it back in.
	 */
	private void slideOut(View view) {
		TranslateAnimation animate = new TranslateAnimation(
				0,
				view.getWidth(),
				0,
				0);
		animate.setDuration(300);
		view.setDrawingCacheEnabled(true);
		view.setAnimation(animate);
		view.setVisibility(View.INVISIBLE);
	}

	public void setListener(StateListener listener){
		this.listener=listener;
	}

	public void setItems(ArrayList<HistoryItem> items) {
		this.items = items;
	}

	public void setActionListener(View.OnClickListener listener) { itemActionListener = listener; }

	public void setTapListener(View.OnClickListener listener) { itemTapListener = listener; }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Every row reports id 0, so rows cannot be told apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Falls back to BaseAdapter, which gives a single view type, so convertView may come from any
	 * row and bindView must cope with that.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The whole row, including its click, action and swipe handling, is set up by the item,
		// with convertView handed on for reuse.
		HistoryItem item = items.get(position);
		return item.bindView(inflater, context, convertView, parent, selectedIndex, position, itemClickListener, itemActionListener, swipeTouchListener, itemActionListener, selectionMode);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}
	/**
	 * Stored only to be passed to bindView in getView; rows drawn before this call keep the old
	 * listener until they are redrawn.
	 */
	public void setClickListener(View.OnClickListener listener){
		itemClickListener = listener;
	}

}
