// Stands in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (DynamicGrid, not served): the items
// and column count of a DynamicGridView; set(List) replaces the items.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<>();
    private final int columnCount;

    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items.addAll(items);
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, unlike DynamicGrid's adapter, which keeps a stable id for
        // each item object.
        return position;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Context getContext() {
        return context;
    }

    public void set(List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
