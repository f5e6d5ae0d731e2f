/*
 * Holds one audio row's state; mode 0 makes it a recording row and any other mode a playback row,
 * which decides the RowType the notes list shows.
 */
package com.vallalor.tti.notes;

public class AudioNote implements NoteRow {
    String filePath;
    int mode;
    int duration;
    boolean recording;
    boolean playing;
    boolean canPlay = false;
    boolean canDelete = false;

    private boolean checked;

    @Override
    public void setChecked(boolean value) {
        checked = value;
    }

    @Override
    public NotesListAdapter.RowType getType() {
        if (mode == 0) {
            return NotesListAdapter.RowType.RECORD_AUDIO;
        }
        return NotesListAdapter.RowType.PLAY_AUDIO;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
