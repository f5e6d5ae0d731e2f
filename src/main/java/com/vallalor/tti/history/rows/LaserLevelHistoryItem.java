/*
 * Builds the list row for a laser-level history entry, showing a fixed title and a deviation
 * message built from the stored horizontal and vertical deviations. bindView reuses a row tagged
 * with a LaserLevelHolder or inflates the laser-level layout and caches its views. The delete
 * button is tagged with the list position; the list-wide editMode argument decides whether it
 * shows, and the item's own edit flag picks the red or white icon.
 */
package com.vallalor.tti.history.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.Disposable;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.io.Serializable;

public class LaserLevelHistoryItem
        extends HistoryItem
        implements Disposable, Serializable
{
    /**
     * Both deviations are whole numbers set through the setters and read only when the row is
     * bound, so they must be set before bindView to appear.
     */
    private int horizontalDeviation;
    private int verticalDeviation;
    /**
     * Holder of the row most recently bound through this item; it is replaced on every bind.
     */
    private LaserLevelHolder holder;

    private static class LaserLevelHolder
    {
        AppCompatTextView projectNameText;
        AppCompatTextView deviationText;
        ImageView deleteButton;
    }

    @Override
    public View bindView(LayoutInflater inflater, Context context,
                         View rowView, ViewGroup parent,
                         int activePosition, int position,
                         View.OnClickListener onPlayClick,
                         View.OnClickListener onDeleteClick,
                         SwipeTouchListener mSwipListener,
                         View.OnClickListener onRowDelete, boolean editMode)
    {
        // Rows tagged with another item type's holder have different child views, so only
        // LaserLevelHolder rows are reused.
        if ( rowView != null && rowView.getTag() instanceof LaserLevelHolder ) {
            holder = (LaserLevelHolder) rowView.getTag();
        } else {
            holder = new LaserLevelHolder();
            rowView = inflater.inflate(R.layout.history_laserlevel_list_row, parent, false);
            holder.projectNameText =  rowView.findViewById(R.id.history_row_projectName);
            holder.deleteButton   =  rowView.findViewById(R.id.delete_row);
            holder.deviationText = rowView.findViewById(R.id.deviation_level);
            rowView.setTag(holder);
        }

        // Set Data
        String deviationMessage = context.getResources()
                                         .getString(R.string.device_deviation_level,this.getHorizontalDeviation(),this.getVerticalDeviation());
        // The message comes from the device_deviation_level string resource, with horizontal as
        // the first and vertical as the second format argument; for example, deviations 2 and -1
        // are passed in that order.
        holder.deviationText.setText(deviationMessage);
        holder.projectNameText.setText(R.string.laser_level_camil);
        // When onRowDelete is null, a reused row keeps whatever listener it had before.
        if(onRowDelete!=null)
            holder.deleteButton.setOnClickListener(onRowDelete);
        holder.deleteButton.setTag(position);
        // Example: with the list and the item both in edit mode the button shows the red icon, and
        // with the list alone in edit mode it shows the white one.
        if(editMode){
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(this.isEditMode())
                holder.deleteButton.setImageResource(R.drawable.notes_trash_red);
            else
                holder.deleteButton.setImageResource(R.drawable.notes_flow_trash_active_white);
        }else{
            // Leaving edit mode clears the item's own flag and hides the button without reserving
            // its space.
            this.setEditMode(false);
            holder.deleteButton.setVisibility(View.GONE);
        }
        return rowView;
    }

    public int getHorizontalDeviation() {
        return horizontalDeviation;
    }

    public int getVerticalDeviation() {
        return verticalDeviation;
    }

    public void setHorizontalDeviation(int horizontalDeviation) {
        this.horizontalDeviation = horizontalDeviation;
    }

    public void setVerticalDeviation(int verticalDeviation) {
        this.verticalDeviation = verticalDeviation;
    }
}
