/*
 * Lists project names, one text row per ContentValues entry read from its "project_name" key; the
 * same list goes to the superclass, which supplies the count and items.
 */
package com.vallalor.tti.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.obrenia.phoneworks.R;

import java.util.ArrayList;

public class ProjectsAdapter extends ContentListAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<ContentValues> projects;
	/**
	 * Reused across getView calls; it only points at the holder of the row currently being bound.
	 */
	private ProjectRowHolder holder;

	public ProjectsAdapter(Context context, ArrayList<ContentValues> projects) {

		super(context, projects);

		this.projects = projects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view already carries its holder as a tag, so only new views look up the text
		// view.
		if (convertView == null) {

			holder = new ProjectRowHolder();
			convertView = inflater.inflate(R.layout.row_projects, parent, false);

			holder.nameText = (AppCompatTextView)convertView.findViewById(R.id.Existing_projectName);

			convertView.setTag(holder);

		} else {

			holder = (ProjectRowHolder)convertView.getTag();
		}

		holder.nameText.setText(projects.get(position).getAsString("project_name"));
		return convertView;
	}

	private static class ProjectRowHolder {

		AppCompatTextView nameText;
	}
}
