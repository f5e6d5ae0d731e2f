/*
 * Turns the loaded photo, audio, location and text notes into the ordered rows of the notes list,
 * each section led by its add row.
 */
package com.vallalor.tti.notes;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteCollection {
    PhotoNoteState photos;
    List<AudioNote> audios;
    LocationNote locations;
    TextNote notes;

    /**
     * Every field must be non-null. The four placeholder rows are always added, and content rows
     * follow only when present. For example, no photos, two recordings and empty location and
     * notes give six rows.
     */
    public List<NoteRow> buildRows() {
        List<NoteRow> result = new ArrayList<>();
        result.add(new PlaceholderNote(NotesListAdapter.RowType.ADD_PHOTOS));
        if (photos.photoPaths.size() != 0) {
            result.add(photos);
        }
        result.add(new PlaceholderNote(NotesListAdapter.RowType.ADD_AUDIO));
        if (audios.size() != 0) {
            result.addAll(audios);
        }
        result.add(new PlaceholderNote(NotesListAdapter.RowType.ADD_LOCATION));
        if (!TextUtils.isEmpty(locations.text)) {
            result.add(locations);
        }
        result.add(new PlaceholderNote(NotesListAdapter.RowType.ADD_NOTES));
        if (!TextUtils.isEmpty(notes.content)) {
            result.add(notes);
        }
        return result;
    }
}
