/*
 * Builds the list row for a temperature reading, showing a fixed temperature title and the stored
 * value followed by its unit. bindView reuses a row tagged with a ThermoHolder or inflates the
 * thermo layout and caches its views. The delete button is tagged with the list position; the
 * list-wide editMode argument decides whether it shows, and the item's own edit flag picks the red
 * or white icon.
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
 * ThermoHistoryItem extends {@link HistoryItem} class to provide
 * backing data for {@link ThermoHolder} list elements
 */
public class ThermoHistoryItem
        extends HistoryItem
        implements Disposable, Serializable
{
    /**
     * Holder of the row most recently bound through this item; it is replaced on every bind.
     */
    private ThermoHolder holder = null;
    /**
     * The value and unit are kept as text and joined with no separator when the row is shown.
     */
    private String temperatureValue;
    private String temperatureUnit;

    private class ThermoHolder {
        AppCompatTextView projectNameText;
        AppCompatTextView temperatureText;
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
        // ThermoHolder rows are reused.
        if ((rowView != null) && (( rowView.getTag() instanceof ThermoHolder ))){
            holder = (ThermoHolder) rowView.getTag();
        } else {
            holder = new ThermoHolder();
            rowView = inflater.inflate(R.layout.history_thermo_list_row, parent, false);
            holder.projectNameText =  rowView.findViewById(R.id.thermo_projectname);
            holder.temperatureText  =  rowView.findViewById(R.id.thermo_temperature);
            holder.deleteButton   = rowView.findViewById(R.id.delete_row);
            rowView.setTag(holder);
        }
        // Setting the data
        holder.projectNameText.setText(R.string.temperature);
        // Example: "21.5" and "°C" show "21.5°C"; string concatenation turns an unset field into
        // the text "null", so "21.5" with no unit shows "21.5null".
        holder.temperatureText.setText(temperatureValue+temperatureUnit);
        holder.deleteButton.setTag(position);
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
        // When onRowDelete is null, a reused row keeps whatever listener it had before.
        if(onRowDelete!=null)
            holder.deleteButton.setOnClickListener(onRowDelete);
        return rowView;
    }

    /**
     * Both setters should be called before bindView so that neither part shows as "null".
     */
    public void setTemperatureValue(String temperatureValue) {
        this.temperatureValue = temperatureValue;
    }
    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

}
