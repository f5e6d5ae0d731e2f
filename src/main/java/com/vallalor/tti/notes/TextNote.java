/*
 * A text note row holding its content and file path. It always shows as VIEW_NOTES, and its path
 * is shared or deleted when checked.
 */
package com.vallalor.tti.notes;

public class TextNote implements NoteRow {
    String content;
    String filePath;
    private boolean checked;

    @Override
    public void setChecked(boolean value) {
        checked = value;
    }

    @Override
    public NotesListAdapter.RowType getType() {
        return NotesListAdapter.RowType.VIEW_NOTES;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
