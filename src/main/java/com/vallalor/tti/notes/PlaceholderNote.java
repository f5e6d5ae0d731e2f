/*
 * A fixed add-section row of the notes list; it ignores setChecked and never reports checked, so a
 * selection never includes it.
 */
package com.vallalor.tti.notes;

public class PlaceholderNote implements NoteRow {
    NotesListAdapter.RowType type;

    public PlaceholderNote(NotesListAdapter.RowType type) {
        this.type = type;
    }

    @Override
    public NotesListAdapter.RowType getType() {
        return type;
    }

    @Override
    public void setChecked(boolean value) {
        // do nothing
    }

    @Override
    public boolean isChecked() {
        return false;
    }
}
