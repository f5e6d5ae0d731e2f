/*
 * Builds the list row for an inspection capture, treated as video or photo by the file path's
 * extension. bindView reuses a row tagged with an InspectionHolder or inflates the inspection
 * layout. Paths ending in ".mp4" show the video title and a duration from formatDisplayTime; other
 * non-empty paths show the photo title and a blank time. The delete button is tagged with the
 * position and follows the list-wide and per-item edit-mode flags.
 */
package com.vallalor.tti.history.rows;

import android.content.Context;
import android.text.TextUtils;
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
 * InspectionHistoryItem extends {@link HistoryItem} class to provide
 * backing data for {@link InspectionHolder} list elements
 */
public class InspectionHistoryItem
        extends HistoryItem
        implements Disposable, Serializable

{

    /**
     * Starts at 0, so until setDuration gives a positive value, the video's duration is read from
     * its file on each bind.
     */
    private int duration = 0;
    /**
     * Holder of the row most recently bound through this item; it is replaced on every bind.
     */
    private InspectionHolder holder = null;

    private class InspectionHolder {
        AppCompatTextView projectNameText;
        AppCompatTextView timeText;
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

        if ((rowView != null) && (( rowView.getTag() instanceof InspectionHolder ))){
            holder = (InspectionHolder) rowView.getTag();
        } else {
            holder = new InspectionHolder();
            rowView = inflater.inflate(R.layout.history_inspection_list_row, parent, false);
            holder.projectNameText =  rowView.findViewById(R.id.scope_his_projectname);
            holder.timeText  = rowView.findViewById(R.id.scope_his_projecttime);
            holder.deleteButton   =  rowView.findViewById(R.id.delete_row);
            rowView.setTag(holder);
        }

        // With a null or empty path neither text is set, so a reused row keeps the title and time
        // it showed before.
        if(!TextUtils.isEmpty(getFilePath())) {
            // The suffix check is case-sensitive: "clip.mp4" takes the video branch, while
            // "clip.MP4" or "shot.jpg" take the photo branch.
            if(getFilePath().endsWith(".mp4")) {
                holder.projectNameText.setText(R.string.video_camil);
                // Uses the stored duration field; when it is not positive, the duration is read
                // from the video file.
                holder.timeText.setText(HistoryItem.formatDisplayTime(context,this.duration,getFilePath()));
            } else{
                holder.projectNameText.setText(R.string.photo_camil);
                // Clearing the time keeps a row reused from a video entry from showing its old
                // duration.
                holder.timeText.setText("");
            }
        }

        // The position tag lets the shared delete listener find which item was tapped.
        holder.deleteButton.setTag(position);
        if(editMode){
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(this.isEditMode())
                holder.deleteButton.setImageResource(R.drawable.notes_trash_red);
            else
                holder.deleteButton.setImageResource(R.drawable.notes_flow_trash_active_white);
        }else{
            // Leaving edit mode clears the item's own flag, so it starts unmarked when edit mode
            // is entered again.
            this.setEditMode(false);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // When onRowDelete is null, a reused row keeps whatever listener it had before.
        if (onRowDelete!=null)
            holder.deleteButton.setOnClickListener(onRowDelete);

        return rowView;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
