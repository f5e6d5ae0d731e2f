// Stands in for org.askerov.dynamicgrid.DynamicGridView (DynamicGrid, not served): a GridView with
// as many columns as its BaseDynamicGridAdapter asks for (the app never reorders its cells).
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
    }
}
