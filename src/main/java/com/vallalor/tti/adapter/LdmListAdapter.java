/*
 * Renders stored distance measurements one per row, in metres or in feet and inches depending on
 * the public metric flag. A plain measurement shows only its value; a selected one shows a
 * combined result (area, volume or triangle height) in yellow plus a breakdown of its child
 * measurements, labelled by shape. The label arrays are static and rebuilt on every construction
 * from the current context's strings. insertMeasurement and removeMeasurement edit the list passed
 * in without notifying the view.
 */
package com.vallalor.tti.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.vallalor.tti.tools.ldm.Measurement;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

import java.util.List;

/**
 * <code>LdmListAdapter</code> is an implementation of <code>ArrayAdapter</code> for generating the list of items for display of
 * stored distance measurements.
 */
public class LdmListAdapter extends ArrayAdapter<Measurement>{

	private final LayoutInflater inflater;
	private final Resources resources;
	/**
	 * When false, values held in metres are converted to feet before formatting.
	 */
	public boolean metric = false;
	Context context;
	List<Measurement> measurements;
	public static String[] diameterLabels;
	public static String[] areaLabels;
	public static String[] volumeLabels;
	public static String[] triangleLabels;

	/**
	 * Constructor
	 *
	 * @param context Context that will display the list this will fill
	 * @param resourceId ID of resource which is used as the row template
	 * @param list Collection of measurements to display in the list
	 */
	public LdmListAdapter(Context context, int resourceId, List<Measurement> list) {

		super(context,resourceId,list);
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		measurements = list;
		resources = context.getResources();
		// Children are labelled by index into these arrays, so a square or triangle can have at
		// most three children and a cube four; other shapes use "D" with a running number.
		diameterLabels = new String[] {"D"};
		areaLabels = new String[] {"L:","W:",context.getString(R.string.area_of_rectagle)};
		volumeLabels = new String[] {"L:","W:","H:",context.getString(R.string.volume_of_cude)};
		triangleLabels = new String[] {"B:",	"H:",context.getString(R.string.height_of_triangle)};
	}

	public void insertMeasurement(int index, Measurement measurement) {

		measurements.add(index,measurement);
	}

	/**
	 * Scans every row through the ArrayAdapter's getCount and getItem.
	 */
	public int countSelected() {

		int counter = 0;

		for (int i = 0;i < this.getCount();i++) {

			if (this.getItem(i).isSelected()) {

				counter++;
			}
		}
		return counter;
	}

	/**
	 * Stops at the first selected row.
	 */
	public boolean hasSelected() {

		for (int i = 0;i < this.getCount();i++) {

			if (this.getItem(i).isSelected()) {

				return true;
			}
		}
		return false;
	}

	public void removeMeasurement(int index) {

		measurements.remove(index);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {

		LdmRowHolder holder;
		View row;

		if (convertView == null) {

			holder = new LdmRowHolder();
			row = inflater.inflate(R.layout.ldm_list_row, parent, false);

			holder.readingText = (AppCompatTextView)row.findViewById(R.id.ldm_row_reading);
			holder.labelText = (AppCompatTextView)row.findViewById(R.id.ldm_row_label);

			row.setTag(holder);

		} else {

			holder = (LdmRowHolder)convertView.getTag();
			row = convertView;
		}

		Measurement measurement = measurements.get(position);
		String unit = metric ? " m" : " ft";
		String label;
		// Both colours are reset to white on every bind because a recycled row may still be yellow
		// from a selected measurement.
		holder.labelText.setTextColor(Color.WHITE);
		holder.readingText.setTextColor(Color.WHITE);
		holder.labelText.setText(measurement.getLabel());

		if(measurement.isSelected()) {

			// A reversed triangle shows the error string instead of a result.
			if(!(measurement.getType() == Measurement.ShapeType.TRIANGLE && measurement.isReversed())) {

				float value = measurement.measure(metric);
				StringBuffer stringBuffer = new StringBuffer();

				if (measurement.getType() == Measurement.ShapeType.SQUARE) {
					stringBuffer.append(context.getString(R.string.area));
					stringBuffer.append(" ");
					// The unit gains the squared suffix, so an imperial area reads as the area
					// prefix, the value, then " ft" and that suffix.
					unit += resources.getString(R.string.squared);
				} else if (measurement.getType() == Measurement.ShapeType.CUBE) {
					// A cube uses the volume prefix, and the unit gets the cubed suffix.
					stringBuffer.append(context.getString(R.string.tutorial_ldm_text_volume));
					stringBuffer.append(" ");
					unit += resources.getString(R.string.cubed);
				} else if(measurement.getType() == Measurement.ShapeType.TRIANGLE){
					stringBuffer.append(context.getString(R.string.height));
					stringBuffer.append(" ");
				}

				holder.readingText.setText(stringBuffer.toString() + value + unit);
			}else{
				holder.readingText.setText(R.string.error);
			}

			holder.readingText.setTextColor(resources.getColor(R.color.yellow));

			StringBuffer buffer = new StringBuffer();
			int count = measurement.childCount();

			for (int i = 0; i < count; i++) {

				// line measurements list their segments in reverse order
				int location = (measurement.getType() == Measurement.ShapeType.LINE) ? (count - 1) - i : i;
				// For a line with three children, i = 0, 1, 2 reads children 2, 1, 0.
				Measurement child = measurement.getChildren().get(location);
				// Selected children are measured in metres (argument true), others use their
				// stored value; either way the number is rounded to two places before formatting.
				float num = child.isSelected() ? child.measure(true) : child.getValue();
				num = AppUtilities.roundFloat(num, 2);

				if (measurement.getType() == Measurement.ShapeType.SQUARE) {
					label = areaLabels[i];
				} else if (measurement.getType() == Measurement.ShapeType.CUBE) {
					label = volumeLabels[i];
				} else if (measurement.getType() == Measurement.ShapeType.TRIANGLE) {
					label = triangleLabels[i];
				} else {
					label = diameterLabels[0] + (i + 1) + ":";
				}

				// Entries are joined with ", " except after the last; for a metric line with
				// children of 2.5 and 3.0 the reversed loop gives "D1:3.0, D2:2.5".
				if (!metric) {

					buffer.append(label + AppUtilities.formatFeetInches(context, (float) AppUtilities.metersToFeet(num)) + (i < (count - 1) ? ", " : ""));

				} else {
					buffer.append(label + num + (i < (count - 1) ? ", " : ""));
				}
			}

			holder.labelText.setText(buffer.toString());
			holder.labelText.setTextColor(ContextCompat.getColor(context,R.color.yellow));

		} else {

			// Unselected imperial rows convert metres to feet rounded to two places and format
			// them as feet and inches; metric rows show the raw value followed by " m".
			float val = metric ? measurement.getValue() : AppUtilities.roundFloat((float)AppUtilities.metersToFeet(measurement.getValue()), 2);

			if(!metric){
				holder.readingText.setText(AppUtilities.formatFeetInches(context, val));
			}else holder.readingText.setText(val + unit);
		}

		return row;
	}

	private static class LdmRowHolder {

		AppCompatTextView readingText;
		AppCompatTextView labelText;
	}
}
