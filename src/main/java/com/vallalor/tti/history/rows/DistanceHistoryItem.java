/*
 * Builds the list row for a distance-reading history entry. bindView reuses a row whose tag holds
 * a DistanceHolder, or inflates the distance row layout and caches its views in a new holder. The
 * row shows a fixed readings title and a delete button tagged with the list position, so one
 * shared click listener can tell rows apart. The list-wide editMode argument decides whether the
 * button is shown, while the item's own edit flag picks its icon.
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

/**
 * DistanceHistoryItem extends {@link HistoryItem} class to provide
 * backing data for {@link DistanceHolder} list elements
 */
public class DistanceHistoryItem
        extends HistoryItem
        implements Disposable, Serializable
{

    /**
     * Holder of the row most recently bound through this item; it is replaced on every bindView
     * call.
     */
    private DistanceHolder holder = null;

    private class DistanceHolder {
        AppCompatTextView projectNameText;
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

        // Only rows built for this item type are reused, because a row tagged with another type's
        // holder has different child views; anything else is inflated fresh.
        if ((rowView != null) && (( rowView.getTag() instanceof DistanceHolder ))){
            holder = (DistanceHolder) rowView.getTag();
        } else {
            holder = new DistanceHolder();
            rowView = inflater.inflate(R.layout.history_distance_list_row, parent, false);
            holder.projectNameText =  rowView.findViewById(R.id.distance_his_projectname);
            holder.deleteButton   =  rowView.findViewById(R.id.delete_row);
            rowView.setTag(holder);
        }
        //Set Data
        holder.projectNameText.setText(R.string.ldm_readings);
        // The position tag lets the shared delete listener find which item was tapped.
        holder.deleteButton.setTag(position);
        // This visibility is always replaced by the editMode branch below, which sets VISIBLE or
        // GONE in both cases.
        if(this.isEditMode()) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }else {
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        if(onRowDelete != null)
            holder.deleteButton.setOnClickListener(onRowDelete);

        if(editMode){
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(this.isEditMode())
                holder.deleteButton.setImageResource(R.drawable.notes_trash_red);
            else
                holder.deleteButton.setImageResource(R.drawable.notes_flow_trash_active_white);
        }else{
            // Leaving edit mode clears the item's own flag, so the next time the list enters edit
            // mode this row starts with the white icon rather than the red one.
            this.setEditMode(false);
            holder.deleteButton.setVisibility(View.GONE);
        }
        return rowView;
    }
}
