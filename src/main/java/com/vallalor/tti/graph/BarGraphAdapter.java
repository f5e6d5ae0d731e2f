/*
 * Adapter that turns each MoistureReading into one vertical bar view for a horizontal list. Each
 * bar view has a two-line date label, a percent label and a bar whose height is the humidity's
 * share of barAreaHeight. Views are recycled through a ViewHolder stored as the view tag, so
 * inflation and the fixed background band heights are set only once per view. Callers replace the
 * public readings list and then call notifyDataSetChanged to redraw.
 */
package com.vallalor.tti.graph;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrenia.phoneworks.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BarGraphAdapter extends BaseAdapter{
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd\nyyyy");
    /**
     * Public so the activities can swap in a freshly loaded list; getCount and getView always read
     * whatever list is current.
     */
    public List<MoistureReading> readings = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Pixel height available to a bar at 100%, measured by the owning activity after layout and
     * fixed for this adapter's lifetime.
     */
    private final int barAreaHeight;

    @Override
    public int getCount() {
        return this.readings.size();
    }

    public BarGraphAdapter(List<MoistureReading> readings, LayoutInflater inflater, int barAreaHeight){
        this.readings = readings;
        this.inflater = inflater;
        this.barAreaHeight = barAreaHeight;
    }


    @Override
    public Object getItem(int position) {
        return this.readings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.view_graph_bar, null);
            vh.dateText = (TextView) convertView.findViewById(R.id.bar_date);
            vh.bar = convertView.findViewById(R.id.bar_green);
            vh.valueText = (TextView) convertView.findViewById(R.id.bar_green_value);
            // Background bands are set at 30%, 50% and 70% of the bar area; for example,
            // barAreaHeight 400 gives bands of 120, 200 and 280 px. These are set only on fresh
            // inflation, because recycled views keep them.
            convertView.findViewById(R.id.bar_bg_4).getLayoutParams().height= (int) (barAreaHeight * 0.3);
            convertView.findViewById(R.id.bar_bg_3).getLayoutParams().height= (int) (barAreaHeight * 0.5);
            convertView.findViewById(R.id.bar_bg_2).getLayoutParams().height= (int) (barAreaHeight * 0.7);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        MoistureReading moisture = this.readings.get(position);
        Date date = new Date(moisture.timestamp);
        vh.dateText.setText(dateFormat.format(date));
        vh.valueText.setText(moisture.humidity+"%");
        // The bar height is the percentage scaled to the area: humidity 25.5 with barAreaHeight
        // 400 gives 0.255 × 400 = 102 px, truncated by the int cast.
        vh.bar.getLayoutParams().height = (int) (moisture.humidity / 100.0f * barAreaHeight);
        return convertView;
    }

    private static class ViewHolder {
        TextView dateText;
        TextView valueText;
        View bar;
    }
}
