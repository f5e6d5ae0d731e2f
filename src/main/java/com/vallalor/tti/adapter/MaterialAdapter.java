/*
 * Shows a list of material or region names with a check mark on the current choice. The row
 * styling and the test for the chosen entry depend on the material type given at construction:
 * region rows compare against country codes, moisture rows against the stored material label. Only
 * the selected row has its root view enabled.
 */
package com.vallalor.tti.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.moisture.MaterialActivity;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

public class MaterialAdapter extends ContentListAdapter {

	private final MaterialActivity.MaterialType materialType;
	private final Context context;
	private final String[] materials;
	private final LayoutInflater inflater;
	/**
	 * Built so index 0 is an empty code, then the supported country codes, then the US name last;
	 * row positions are matched against it by index.
	 */
	private final ArrayList<String> regionCodes = new ArrayList<>();
	private final String usCountryName;

	private MaterialRowHolder holder;

	public MaterialAdapter(Context context, MaterialActivity.MaterialType materialType, String[] materialList) {

		super(context, materialList);

		this.context = context;
		this.materialType = materialType;
		materials = materialList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		regionCodes.addAll(CountryUtil.getSupportedCountryCodes());
		regionCodes.add(0, "");
		usCountryName = context.getString(R.string.country_code_us);
		regionCodes.add(usCountryName);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			holder = new MaterialRowHolder();
			convertView = inflater.inflate(R.layout.row_metrial, parent, false);
			holder.nameText = (TextView)convertView.findViewById(R.id.meterial_name);
			holder.captionText = (TextView)convertView.findViewById(R.id.meterial_caption);
			holder.root = (ViewGroup)convertView.findViewById(R.id.rootView);
			holder.checkMark = (ImageView)convertView.findViewById(R.id.check_mark);

			convertView.setTag(holder);

		} else {

			holder = (MaterialRowHolder)convertView.getTag();
		}

		holder.nameText.setText(materials[position]);

		boolean selected = false;

		switch (materialType) {

			case REGION:
				String userCode = CountryUtil.getUserCountryCode(context);

				// Selected when: row 0 and no user country code is set; the last row and the user
				// code equals the US name; or the current country code matches this row's code
				// while a user code is set.
				if ((position == 0 && TextUtils.isEmpty(userCode)) || (position == (materials.length - 1) && userCode.equalsIgnoreCase(usCountryName)) ||
						(CountryUtil.getCountryCode(context).equalsIgnoreCase(regionCodes.get(position)) && !TextUtils.isEmpty(userCode))) {
					selected = true;
				}
				break;
			case MOISTURE_MATERIAL:
				// Rows 0, 3, 7 and 9 are bold and only rows 7 and 9 show their caption; both are
				// set on every bind because views are recycled.
				holder.nameText.setTypeface(null, (position != 0 && position != 3 && position != 7 && position != 9) ? Typeface.NORMAL : Typeface.BOLD);
				holder.captionText.setVisibility((position != 7 && position != 9) ? View.GONE : View.VISIBLE);
				selected = AppSettings.getMoistureMaterialLabel(context).equalsIgnoreCase(materials[position]);
				break;
		}

		if (selected) {

			holder.checkMark.setVisibility(View.VISIBLE);

		} else {

			holder.checkMark.setVisibility(View.INVISIBLE);
		}

		holder.root.setEnabled(selected);

		return convertView;
	}

	private static class MaterialRowHolder {

		TextView nameText;
		TextView captionText;
		ImageView checkMark;
		ViewGroup root;
	}
}
