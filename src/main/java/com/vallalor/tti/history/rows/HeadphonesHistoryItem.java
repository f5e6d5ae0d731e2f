/*
 * Builds the list row for a headphones recording entry, with a time text, a play/pause button and
 * a delete button. bindView reuses a row tagged with a HeadphonesHolder or inflates the headphones
 * layout, then tags both buttons with the list position and attaches the given click listeners.
 * Only the row at activePosition shows the pause image. The time text comes from
 * formatDisplayTime, using the duration given through setDuration and the label as the file path.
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
 * HeadphonesHistoryItem extends {@link HistoryItem} class to provide
 * backing data for {@link HeadphonesHistoryItem} list elements
 */
public class HeadphonesHistoryItem
        extends HistoryItem
        implements Disposable, Serializable
{

    private HeadphonesHolder holder = null;
    /**
     * Starts at 0, so until setDuration is called with a positive value, every bind reads the
     * duration from the media file named by the label.
     */
    private int duration = 0;

    private static class HeadphonesHolder
    {
        AppCompatTextView valueText;
        AppCompatTextView timeText;
        ImageView playButton;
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
        // A row tagged with another item type's holder has different child views, so only
        // HeadphonesHolder rows are reused.
        if ( rowView != null && rowView.getTag() instanceof HeadphonesHolder ) {
            holder = (HeadphonesHolder) rowView.getTag();
        } else {
            holder = new HeadphonesHolder();
            rowView = inflater.inflate(R.layout.history_headphones_list_row, parent, false);
            holder.valueText = rowView.findViewById(R.id.dbValuess);
            holder.timeText  = rowView.findViewById(R.id.time);
            holder.playButton = rowView.findViewById(R.id.play_audio);
            holder.deleteButton = rowView.findViewById(R.id.delete_row);
            rowView.setTag(holder);
        }

        // Both buttons carry the position so that shared click handlers can map a tap back to its
        // item.
        holder.playButton.setTag(position);
        holder.deleteButton.setTag(position);

        if (onPlayClick != null)
            holder.playButton.setOnClickListener(onPlayClick);
        if (onDeleteClick != null)
            holder.deleteButton.setOnClickListener(onDeleteClick);

        // Example: list in edit mode with the item flag set gives a visible red trash icon; list
        // in edit mode without the flag gives the white icon; list not in edit mode hides the
        // button and clears the flag.
        if(editMode){
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(this.isEditMode())
                holder.deleteButton.setImageResource(R.drawable.notes_trash_red);
            else
                holder.deleteButton.setImageResource(R.drawable.notes_flow_trash_active_white);
        }else {
            this.setEditMode(false);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // This assignment has no null check, so it replaces any listener set from onDeleteClick
        // above, and a null onRowDelete leaves the button without a listener.
        holder.deleteButton.setOnClickListener(onRowDelete);
        // Example: with activePosition 3, the row at position 3 shows the pause image and the row
        // at position 4 shows play.
        if (activePosition == position)
            holder.playButton.setBackgroundResource(R.drawable.headphones_pause);
        else
            holder.playButton.setBackgroundResource(R.drawable.headphones_play);

        // Uses the stored duration field, not the position argument; while it is 0 or negative the
        // duration is read from the file named by the label.
        holder.timeText.setText(HistoryItem.formatDisplayTime(context,this.duration, getLabel()));

        return rowView;
    }

    /**
     * A positive value lets formatDisplayTime format it directly instead of reading the file.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
