/*
 * A location note row holding the geocoded text and its file path. It always shows as
 * VIEW_LOCATION, and its path is shared or deleted when checked.
 */
package com.vallalor.tti.notes;

public class LocationNote implements NoteRow {
    String text;
    String filePath;
    private boolean checked;

    @Override
    public void setChecked(boolean value) {
        checked = value;
    }

    @Override
    public NotesListAdapter.RowType getType() {
        return NotesListAdapter.RowType.VIEW_LOCATION;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
