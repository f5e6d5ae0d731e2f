package com.vallalor.tti.notes;

import java.util.ArrayList;
import java.util.List;

/**
 * Row for a project's photos. pendingPhotos holds the ticked photo paths; extraPaths is the same
 * list, which NotesActivity shares or deletes and then clears.
 */
public class PhotoNoteState implements NoteRow {
    List<String> photoPaths = new ArrayList<>();
    List<String> pendingPhotos = new ArrayList<>();
    /**
     * This is the same list object as pendingPhotos, so clearing one clears both. Reassigning
     * either field breaks the link.
     */
    List<String> extraPaths = pendingPhotos;
    private boolean checked;

    @Override
    public void setChecked(boolean value) {
        checked = value;
    }

    @Override
    public NotesListAdapter.RowType getType() {
        return NotesListAdapter.RowType.VIEW_PHOTOS;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
