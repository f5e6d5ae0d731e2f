/*
 * Lists saved project records, each row showing a name, a count and an icon for the tool table
 * that dominates the project, with a delete button revealed by swiping. getView tags each delete
 * button with its row position, and the shared touch listener reads that tag back to tell
 * rowListener which row was swiped or openListener which row was tapped. The delete button's
 * starting visibility comes from the selection flags of the application's history list, matched by
 * position. Rows come from rowValues, which setRowValues and removeRow change without notifying
 * the list view.
 */
package com.vallalor.tti.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.callback.IntValueListener;
import com.vallalor.tti.callback.StateListener;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.history.rows.HistoryRecord;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

/**
 * Adapter for the list of existing project records, with swipe-to-reveal delete buttons.
 */
public class ExistingProjectAdapter extends ContentListAdapter implements DatabaseSchema {

	/**
	 * Receives (position, true) when a row's delete button slides in and (position, false) when it
	 * slides out, so it must be set before the first swipe.
	 */
	StateListener rowListener;
	private final LayoutInflater inflater;
	ArrayList<HistoryRecord> projectList;
	private ArrayList<ContentValues> rowValues;
	private Context context;
	private ExistingRowHolder holder;
	private final DatabaseManager dbHelper;
	private View.OnClickListener clickListener;
	private IntValueListener openListener;

	/**
	 * Table names handed to the database manager.
	 */
	String[] toolNames = new String[] { "HeadPhones", "LaserLevel", "LaserPointer", "Moisture", "Distance", "Scope","Thermo" };

	public ExistingProjectAdapter(Context context, ArrayList<ContentValues> rowValues) {

		super(context, rowValues);
		this.context = context;
		this.rowValues = rowValues;

		// The manager opened here is asked, on each bind, for the dominant table that picks the
		// row icon.
		this.dbHelper = new DatabaseManager(context, "TTIDatabase", 3, toolNames);
		DataBank bank = ((DataBank)context.getApplicationContext());
		projectList = bank.getHistory();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Maps a table name to its icon; null and any name without a case here, such as
	 * "LaserPointer", get the laser level icon.
	 */
	private int getIconResource(String dominantTable){
       if(dominantTable==null){
           return R.drawable.ll_on;
       }
		if (dominantTable.equals("LaserLevel")) {

			return R.drawable.ll_on;

		}
        if (dominantTable.equals("Moisture")) {

			return	R.drawable.mm_on;

		}
        if (dominantTable.equals("HeadPhones")) {

			return R.drawable.hp_on;

		}
        if (dominantTable.equals("Scope")) {

			return R.drawable.is_on;

		}
        if (dominantTable.equals("Thermo")) {

			return R.drawable.ir_on;

		}
        if (dominantTable.equals("Distance")) {

			return R.drawable.ldm_on;

		}

		return R.drawable.ll_on;
	}

	/**
	 * Slides the button in from one button-width to the right over 300 ms and makes it visible.
	 */
	private void slideIn(View deleteView){

		TranslateAnimation anim = new TranslateAnimation(deleteView.getWidth(), 0, 0, 0);
		anim.setDuration(300);
		deleteView.setDrawingCacheEnabled(true);
		deleteView.setAnimation(anim);
		deleteView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverse of slideIn; INVISIBLE keeps the button's space in the row layout, so the row does
	 * not reflow.
	 */
	private void slideOut(View deleteView){

		TranslateAnimation anim = new TranslateAnimation(0, deleteView.getWidth(), 0, 0);
		anim.setDuration(300);
		deleteView.setDrawingCacheEnabled(true);
		deleteView.setAnimation(anim);
		deleteView.setVisibility(View.INVISIBLE);
	}

	public void setRowListener(StateListener listener) {

		this.rowListener = listener;
	}

	public void setRowValues(ArrayList<ContentValues> rowValues) {

		this.rowValues = rowValues;
	}

	/**
	 * Shared by every row; the position always comes from the delete button's tag set in getView,
	 * so it stays correct after rows are recycled.
	 */
	SwipeTouchListener touchListener = new SwipeTouchListener(context) {

		@Override
		public void onSwipeLeft(View view) {

			super.onSwipeLeft(view);
			ImageView deleteView = (ImageView)view.findViewById(R.id.delete_row);

			// The visibility check keeps a repeated swipe from replaying the animation or
			// notifying twice.
			if (deleteView.getVisibility() == View.INVISIBLE) {

				slideIn(deleteView);
				rowListener.onStateChange(Integer.parseInt(deleteView.getTag().toString()),true);
			}
		}

		@Override
		public void onSwipeRight(View view) {

			super.onSwipeRight(view);
			ImageView deleteView = (ImageView)view.findViewById(R.id.delete_row);

			if(deleteView.getVisibility() == View.VISIBLE) {

				slideOut(deleteView);
				rowListener.onStateChange(Integer.parseInt(deleteView.getTag().toString()), false);
			}
		}

		@Override
		public void onTap(View view) {

			super.onTap(view);
			// A tap on the row reads the position from its delete button; a tap on an ImageView
			// reads the view's own tag. Both paths need openListener to be set.
			if(view instanceof RelativeLayout) {
				ImageView deleteView = (ImageView) view.findViewById(R.id.delete_row);
				openListener.onValue(Integer.parseInt(deleteView.getTag().toString()));
			}else if (view instanceof ImageView){
				openListener.onValue(Integer.parseInt(view.getTag().toString()));
			}
		}
	};

	/**
	 * Counts rowValues, not the list given to the superclass, so setRowValues and removeRow change
	 * the row count.
	 */
	@Override public int getCount() {

		return rowValues.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a fresh view gets a new holder; a recycled one already carries its holder as the
		// tag.
		if (convertView == null) {

			holder = new ExistingRowHolder();
			convertView = inflater.inflate(R.layout.row_existing_record, parent, false);

			holder.nameText = (AppCompatTextView)convertView.findViewById(R.id.Existing_projectName);
			holder.countText = (AppCompatTextView)convertView.findViewById(R.id.projects_count);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.delete_row);
			holder.iconView = (ImageView)convertView.findViewById(R.id.iconImage);

			HistoryRecord record = new HistoryRecord();
			record.setText(rowValues.get(position).getAsString("project_name"));
			record.onCountSet((rowValues.get(position).getAsInteger("count") != null) ? rowValues.get(position).getAsInteger("count") : 0);
			convertView.setTag(holder);

		} else {

			holder = (ExistingRowHolder)convertView.getTag();
		}

		if(clickListener != null) {

			holder.deleteButton.setOnClickListener(clickListener);
		}

		// Rows beyond the history list's size keep whatever visibility the recycled view had.
		if(projectList.size() > position) {

			if(projectList.get(position).isSelected()) {

				holder.deleteButton.setVisibility(View.VISIBLE);

			} else holder.deleteButton.setVisibility(View.INVISIBLE);
		}

		holder.nameText.setText(rowValues.get(position).getAsString("project_name"));
		// The project's dominant tool table, looked up by projectId, picks the row icon.
		String dominantTable = dbHelper.getDominantTable(rowValues.get(position).getAsInteger("projectId"));
		holder.iconView.setImageResource(getIconResource(dominantTable));
		// A missing count is shown as 0.
		int count = (rowValues.get(position).getAsInteger("count") != null) ? rowValues.get(position).getAsInteger("count") : 0;
		holder.countText.setText(count + "");
		// Re-tagged on every bind so a recycled row reports its current position to the touch
		// listener.
		holder.deleteButton.setTag(position);
		convertView.setOnTouchListener(touchListener);

		return convertView;
	}

	public void setClickListener(View.OnClickListener listener){

		this.clickListener = listener;
	}

	public void setOpenListener(IntValueListener listener){

		this.openListener = listener;
	}

	/**
	 * The row shown at position, from the list last given to setRowValues.
	 */
	@Override public Object getItem(int position) {

		return rowValues.get(position);
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must do so for the list to redraw.
	 */
	public void removeRow(int position) {

		rowValues.remove(position);
	}

	public void onRowSelected(int index) {}

	private static class ExistingRowHolder {

		private AppCompatTextView nameText;
		private AppCompatTextView countText;
		private ImageView deleteButton;
		private ImageView iconView;
	}
}
