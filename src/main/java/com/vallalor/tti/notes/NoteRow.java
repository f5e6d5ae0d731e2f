/*
 * Row contract: a RowType plus a checked flag for selection.
 */
package com.vallalor.tti.notes;

public interface NoteRow {
    NotesListAdapter.RowType getType();
    boolean isChecked();
    void setChecked(boolean checked);
}
