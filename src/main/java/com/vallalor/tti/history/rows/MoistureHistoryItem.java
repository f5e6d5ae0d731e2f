/*
 * Builds the list row for a moisture reading, showing a material name and its reading as
 * ready-made strings. bindView reuses a row tagged with a MoistureHolder or inflates the moisture
 * layout and caches its views. The delete button is tagged with the list position; the list-wide
 * editMode argument decides whether it shows, and the item's own edit flag picks the red or white
 * trash icon.
 */
package com.vallalor.tti.history.rows;

import android.annotation.SuppressLint;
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
 * MoistureHistoryItem extends {@link HistoryItem} class to provide
 * backing data for {@link MoistureHolder} list elements
 */
public class MoistureHistoryItem
        extends HistoryItem
        implements Disposable, Serializable
{
    /**
     * Holder of the row most recently bound through this item; it is replaced on every bind.
     */
    private MoistureHolder holder = null;

    private static class MoistureHolder
    {
        AppCompatTextView materialText;
        AppCompatTextView readingText;
        ImageView deleteButton;
    }

    /**
     * Both strings are shown unchanged; no units or formatting are added here, so callers pass
     * display-ready text.
     */
    private String material;
    private String materialReading;

    /**
     * Suppresses Android lint's SetTextI18n warning for the text set in this method.
     */
    @SuppressLint("SetTextI18n")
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
        // MoistureHolder rows are reused.
        if ( rowView != null && rowView.getTag() instanceof MoistureHolder ) {
            holder = (MoistureHolder) rowView.getTag();
        } else {
            holder = new MoistureHolder();
            rowView = inflater.inflate(R.layout.history_moisture_list_row, parent, false);
            holder.materialText = rowView.findViewById(R.id.material);
            holder.readingText = rowView.findViewById(R.id.materialreading);
            holder.deleteButton = rowView.findViewById(R.id.delete_row);
            rowView.setTag(holder);
        }


        // Set data

        holder.materialText.setText(material);
        // An unset material or reading shows as empty text, because TextView treats null as empty.
        holder.readingText.setText(materialReading);
        // The position tag lets the shared delete listener find which item was tapped.
        holder.deleteButton.setTag(position);

        if(editMode){
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(this.isEditMode())
                holder.deleteButton.setImageResource(R.drawable.notes_trash_red);
            else
                holder.deleteButton.setImageResource(R.drawable.notes_flow_trash_active_white);
        }else{
            // Leaving edit mode clears the item's own flag, so the next edit session starts with
            // the white icon.
            this.setEditMode(false);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // When onRowDelete is null, a reused row keeps whatever listener it had before.
        if (onRowDelete!=null)
            holder.deleteButton.setOnClickListener(onRowDelete);

        return rowView;
    }

    public void setMaterialReading(String materialReading) {
        this.materialReading = materialReading;
    }

    public void setMaterial(String material) {
        this.material = material;
    }
}
