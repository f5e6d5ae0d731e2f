/*
 * Fills a reorderable grid with tool tiles, each showing a label, an icon and an activated state
 * taken from a MeasurementState. The holder caches the three views once per inflated tile, and
 * bind copies the item's values into them on every call.
 */
package com.vallalor.tti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallalor.tti.MeasurementState;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class MenuGridAdapter extends BaseDynamicGridAdapter {

	public MenuGridAdapter(Context context, ArrayList<MeasurementState> items) {

		// The 3 is passed to BaseDynamicGridAdapter as the grid's column count.
		super(context, items, 3);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GridRowHolder holder;

		if (convertView == null) {

			// Inflated without a parent, so layout parameters from the row's root element are not
			// applied.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_grid_row, null);
			holder = new GridRowHolder(convertView);
			convertView.setTag(holder);

		} else {

			holder = (GridRowHolder)convertView.getTag();
		}

		MeasurementState item = (MeasurementState)getItem(position);
		holder.bind(item);
		return convertView;
	}

	private static class GridRowHolder {

		private final TextView title;
		private final ImageView icon;
		private final View root;

		void bind(MeasurementState item) {

			title.setText(item.getLabelRes());
			// iconRes must hold a drawable resource.
			icon.setImageResource(item.getIconRes());
			// An activated tile marks the selected tool.
			root.setActivated(item.isSelected());
		}

		private GridRowHolder(View root) {

			title = (TextView)root.findViewById(R.id.title);
			icon = (ImageView)root.findViewById(R.id.menu_grid_image);
			this.root = root;
		}
	}
}
