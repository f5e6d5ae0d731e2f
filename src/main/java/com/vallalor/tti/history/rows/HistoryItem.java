package com.vallalor.tti.history.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.touch.SwipeTouchListener;

/**
 * HistoryItem the base class for all history items
 */
public class HistoryItem implements Cloneable {

    private String filePath;

    private long timestamp;

    private boolean editMode;

    private String label;

    public String getLabel() {
        return label;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Two items are equal only when they share a nonzero timestamp; an item whose timestamp is 0
     * is never equal to anything, including itself. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object otherObject) {

        if (otherObject instanceof HistoryItem) {
            HistoryItem item = (HistoryItem) otherObject;
            if (item != null && item.timestamp != 0 && item.timestamp == this.timestamp) {
                return true;
            }
        }

        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Hook taking the reading's units; does nothing here
     *
     * @param units the units
     */
    public void onUnitsSet(String units) {
        // do nothing - override if needed
    }

    /**
     * Hook taking the reading as text; does nothing here
     *
     * @param value the reading
     */
    public void onValueSet(String value) {
        // do nothing - override if needed
    }

    /**
     * Hook taking the project id; does nothing here
     *
     * @param projectId the project's id
     */
    public void onProjectIdSet(int projectId) {
        // do nothing - override if needed
    }

    /**
     * Gets the view for the item in the history
     *
     * @param context   the {@link Context}
     * @param inflater  the inflater to fill the xml layout
     * @param convertView the view to use for display
     * @param position  the position in the list
     * @return the resulting view
     */
    public View bindView(LayoutInflater inflater, Context context,
                         View convertView, ViewGroup parent, int activePosition, int position,
                         View.OnClickListener onPlayClick, View.OnClickListener onDelete,
                         SwipeTouchListener mSwipListener,
                         View.OnClickListener onRowDelete, boolean editMode) {
        // The base class shows no row; each subclass must override this to give a view.
        return null;
    }

    /**
     * Format the duration for display
     *
     * @param duration the duration to show; if not positive, the duration is read from the file
     * @return {@code String} formatted duration
     */
    public static String formatDisplayTime(Context context, int duration, String absolutePath) {
        // Example: with duration 5000 the value is formatted directly; with 0 the duration is read
        // from absolutePath first.
        String display_time;

        if (duration > 0) {
            display_time = AppUtilities.formatDuration(duration);
        } else {
            display_time = AppUtilities.formatDuration(AppUtilities.getMediaDuration(context, absolutePath));
        }

        return display_time;
    }

    @Override
    public HistoryItem clone() throws CloneNotSupportedException {
        // A shallow copy: the subclass's holder field still points to the same view holder.
        return (HistoryItem) super.clone();
    }
}
