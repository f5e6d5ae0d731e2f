/*
 * Adds a market response's version, label, description, notes, url and Advertisement items to the
 * Market base type. The setters for version, url, description and notes ignore the literal text
 * "null" in any letter case, keeping the previous value. label has no such check, and the
 * on...Read methods have empty bodies here.
 */
package com.vallalor.tti.market;

import android.text.TextUtils;

import app.account.api.Market;

import java.util.List;

public class MarketResponse extends Market {

    private String version;
    private String label;
    private String description;
    private String notes;
    private String url;

    /**
     * items has a setter but no getter in this class.
     */
    private List<Advertisement> items;

    public String getVersion () {
        return version;
    }

    public String getLabel () {
        return label;
    }

    public String getUrl () {
        return url;
    }

    public String getDescription () {
        return description;
    }

    public String getNotes () {
        return notes;
    }

    public void setItems (List<Advertisement> items) {
        this.items = items;
    }

    public void setVersion (String version) {
        // The comparison ignores case, so "NULL" and "Null" are dropped too, while an empty or
        // null argument is still stored.
        if (!TextUtils.isEmpty(version) && version.equalsIgnoreCase("null")) return;
        this.version = version;
    }

    public void onVersionRead (String version) {

    }

    public void setLabel (String label) {
        this.label = label;
    }

    public void onLabelRead (String label) {

    }

    public void setUrl (String url) {
        if (!TextUtils.isEmpty(url) && url.equalsIgnoreCase("null")) return;
        this.url = url;
    }

    public void setDescription (String description) {
        if (!TextUtils.isEmpty(description) && description.equalsIgnoreCase("null")) return;
        this.description = description;
    }

    public void onDescriptionRead (String description) {

    }

    public void setNotes (String notes) {
        if (!TextUtils.isEmpty(notes) && notes.equalsIgnoreCase("null")) return;
        this.notes = notes;
    }

    public void onNotesRead (String notes) {

    }

}
