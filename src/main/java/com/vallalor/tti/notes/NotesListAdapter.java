/*
 * Backs the notes list for one note id: rows built from NoteStorage.loadNotes feed getView, which
 * inflates a layout per RowType and tags each clickable child with its row so onClick can recover
 * it. A nested adapter draws the photo strip from the PhotoNoteState last bound by getView, and
 * taps toggle paths in its pending set. Trash and share modes turn header and audio actions into
 * check toggles. Recording and playback use one AudioRecorder, with Timer tasks counting
 * elapsedSeconds on a background thread and posting list refreshes to the UI thread, where getView
 * redraws progress and stops the recorder or player once the limit passes.
 */
package com.vallalor.tti.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.devsmart.android.ui.HorizontalListView;
import com.vallalor.tti.Disposable;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ImageViewUtils;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.obrenia.phoneworks.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

public class NotesListAdapter extends BaseAdapter implements View.OnClickListener, Disposable  {

    /**
     * Set in the constructor and used by both this adapter and thumbAdapter to inflate views.
     */
    LayoutInflater inflater = null;
    Context context = null;
    /**
     * Independent flags that can both be on; header and audio rows test trashMode first, while
     * thumbAdapter tests shareMode first.
     */
    boolean trashMode = false;
    boolean shareMode = false;
    /**
     * Photo state read by thumbAdapter; starts empty and is replaced whenever getView binds a
     * VIEW_PHOTOS row.
     */
    PhotoNoteState data = new PhotoNoteState();
    /**
     * Order comes from NoteCollection.buildRows; onClick inserts audio and location rows directly
     * below their headers, and reloadNotes replaces the whole list.
     */
    List<NoteRow>rows;
    private final RelativeLayout addNotesLayout;
    private final int noteId;

    /**
     * The context is cast to Activity here and in onClick, and must contain rl_add_notes and
     * tv_notes_done; the done view gets this adapter as its listener and is handled by the
     * null-tag branch of onClick.
     */
    public NotesListAdapter(Context context, int noteId) {
        this.context = context;
        this.noteId = noteId;
        NoteCollection notes = NoteStorage.loadNotes(context, noteId);
        rows = notes.buildRows();
        audioRecorder = new AudioRecorder();
        Activity owner = (Activity)context;
        addNotesLayout = owner.findViewById(R.id.rl_add_notes);
        AppCompatTextView notesDone = owner.findViewById(R.id.tv_notes_done);
        notesDone.setOnClickListener(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds the tapped photo's path to the pending set, or removes it if already there, then
     * redraws only the strip; the set changes in every mode, though icons show it only in trash or
     * share mode.
     */
    private void toggleSelection(AdapterView<?> parent, View view, int position, long id) {
        String photoPath = data.photoPaths.get(position);
        if (data.pendingPhotos.contains(photoPath)) {
            data.pendingPhotos.remove(photoPath);
        }
        else {
            data.pendingPhotos.add(photoPath);
        }
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Feeds the horizontal photo strip from data.photoPaths, so it always shows the PhotoNoteState
     * the outer getView bound last.
     */
    private final BaseAdapter thumbAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return data.photoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return data.photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Thumbnail views are recycled with a ThumbHolder tag so child lookups run once per
            // inflated view.
            ThumbHolder holder;
            if (convertView == null) {
                holder = new ThumbHolder();
                convertView = inflater.inflate(R.layout.row_notes_gallery, null);
                holder.thumb = convertView.findViewById(R.id.iv_thumb);
                holder.actionIcon = convertView.findViewById(R.id.iv_type_action);
                convertView.setTag(holder);
            } else {
                holder = (ThumbHolder)convertView.getTag();
            }

            ImageViewUtils.loadImage(holder.thumb, (String) getItem(position));

            // Pending means the path is in data.pendingPhotos; with neither mode on, the action
            // icon is cleared.
            boolean pending = data.pendingPhotos.contains(getItem(position));
            if (shareMode) {
                if (pending) {
                    holder.actionIcon.setImageResource(R.drawable.notes_flow_share_active_white);
                }
                else {
                    holder.actionIcon.setImageResource(R.drawable.notes_flow_multi_select_share_v1);
                }
            }
            else if (trashMode) {
                if (pending) {
                    holder.actionIcon.setImageResource(R.drawable.notes_trash_red);
                }
                else {
                    holder.actionIcon.setImageResource(R.drawable.notes_flow_deactive_trash_v1);
                }
            }
            else {
                holder.actionIcon.setImageDrawable(null);
            }

            return convertView;
        }
    };

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ThumbHolder {
        ImageView thumb;
        ImageView actionIcon;
    }

    /**
     * type records which layout was inflated; fields a layout lacks stay null, which the tagging
     * step in getView relies on.
     */
    private static class RowHolder {
        RowType type;
        HorizontalListView photoList;
        AppCompatTextView title;
        ImageView icon;
        ImageView action;
        Button locationButton;
        ProgressBar progress;
        AppCompatTextView timerText;
        TextView text;
    }

    /**
     * Works in two passes: reuse or inflate a view for the row's type, then bind the row's data
     * and the icons for the current mode.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        NoteRow row = rows.get(position);
        RowType type = row.getType();
        // A recycled view is reused only when its holder was built for the same RowType, because
        // each type has its own layout and child set.
        if (convertView == null || ((RowHolder)convertView.getTag()).type != type) {
            holder = new RowHolder();
            holder.type = type;
            switch (type) {
            case ADD_PHOTOS:
            case ADD_AUDIO:
            case ADD_LOCATION:
            case ADD_NOTES:
                convertView = inflater.inflate(R.layout.row_multi_notes, null);
                holder.title = convertView.findViewById(R.id.tv_note_title);
                holder.icon = convertView.findViewById(R.id.iv_type_icon);
                holder.action = convertView.findViewById(R.id.iv_type_action);
                holder.action.setOnClickListener(this);
                break;
            case VIEW_PHOTOS:
                convertView = inflater.inflate(R.layout.row_horizontal_list, null);
                holder.photoList = convertView.findViewById(R.id.listview);
                holder.photoList.setAdapter(thumbAdapter);
                // Tapping a thumbnail toggles its pending state rather than opening it.
                holder.photoList.setOnItemClickListener((AdapterView<?> listView, View view, int pos, long id) -> toggleSelection(listView, view, pos, id));
                break;
            case RECORD_AUDIO:
            case PLAY_AUDIO:
                convertView = inflater.inflate(R.layout.row_audio, null);
                holder.icon = convertView.findViewById(R.id.iv_type_icon);
                holder.progress = convertView.findViewById(R.id.pb_audio_progress);
                holder.timerText = convertView.findViewById(R.id.tv_audio_timer);
                holder.action = convertView.findViewById(R.id.iv_type_action);
                holder.action.setOnClickListener(this);
                holder.icon.setOnClickListener(this);
                break;
            case VIEW_LOCATION:
                convertView = inflater.inflate(R.layout.row_location, null);
                holder.text = convertView.findViewById(R.id.tv_enter_location);
                holder.locationButton = convertView.findViewById(R.id.bt_get_location);
                holder.text.setOnClickListener(this);
                holder.locationButton.setOnClickListener(this);
                break;
            case VIEW_NOTES:
                convertView = inflater.inflate(R.layout.row_note, null);
                holder.text = convertView.findViewById(R.id.note_tv);
                holder.text.setOnClickListener(this);
                break;
            }
            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder)convertView.getTag();
        }

        // Each clickable child carries the current row as its tag so onClick can find the NoteRow;
        // rebinding a recycled view overwrites the old row.
        if (holder.icon != null) {
            holder.icon.setTag(row);
        }
        if (holder.action != null) {
            holder.action.setTag(row);
        }
        if (holder.locationButton != null) {
            holder.locationButton.setTag(row);
        }
        if (holder.text != null) {
            holder.text.setTag(row);
        }

        switch (type) {
        case ADD_PHOTOS:
            holder.title.setText(context.getString(R.string.photos_camil));
            holder.icon.setImageResource(R.drawable.notes_flow_photo_v1);
            // Add actions for photos and audio are hidden while trash or share mode is on.
            if (!(trashMode || shareMode)) {
                holder.action.setVisibility(View.VISIBLE);
            }
            else {
                holder.action.setVisibility(View.GONE);
            }
            break;
        case ADD_AUDIO:
            holder.title.setText(context.getString(R.string.audio_memo));
            holder.icon.setImageResource(R.drawable.notes_flow_audio_v1);
            if (!(trashMode || shareMode)) {
                holder.action.setVisibility(View.VISIBLE);
            }
            else {
                holder.action.setVisibility(View.GONE);
            }
            break;
        case ADD_LOCATION:
            holder.title.setText(context.getString(R.string.location));
            holder.icon.setImageResource(R.drawable.notes_flow_geo_location_v1);
            // The add icon is the default, replaced by a check-state icon only when a LocationNote
            // follows this header and a mode is on.
            holder.action.setImageResource(R.drawable.notes_flow_add_v1);
            // A LocationNote, when present, sits right after its header row.
            int locIndex = rows.indexOf(row);
            NoteRow locRow = rows.get(locIndex+1);
            if (locRow instanceof LocationNote) {
                LocationNote note = (LocationNote)locRow;
                if (trashMode) {
                    if (note.isChecked()) {
                        holder.action.setImageResource(R.drawable.notes_trash_red);
                    }
                    else {
                        holder.action.setImageResource(R.drawable.notes_flow_multi_select_trash_v1);
                    }
                }
                else if (shareMode) {
                    if (note.isChecked()) {
                        holder.action.setImageResource(R.drawable.notes_flow_share_active_white);
                    }
                    else {
                        holder.action.setImageResource(R.drawable.notes_flow_multi_select_share_v1);
                    }
                }
            }
            break;
        case ADD_NOTES:
            holder.title.setText(context.getString(R.string.notes_camil));
            holder.icon.setImageResource(R.drawable.notes_flow_notes_v1);
            holder.action.setImageResource(R.drawable.notes_flow_add_v1);
            int textIndex = rows.indexOf(row);
            // Only look at the following row when there is one.
            if (textIndex + 1 != rows.size()) {
                NoteRow textRow = rows.get(textIndex + 1);
                if (textRow instanceof TextNote) {
                    TextNote note = (TextNote) textRow;
                    if (trashMode) {
                        if (note.isChecked()) {
                            holder.action.setImageResource(R.drawable.notes_trash_red);
                        } else {
                            holder.action.setImageResource(R.drawable.notes_flow_multi_select_trash_v1);
                        }
                    } else if (shareMode) {
                        if (note.isChecked()) {
                            holder.action.setImageResource(R.drawable.notes_flow_share_active_white);
                        } else {
                            holder.action.setImageResource(R.drawable.notes_flow_multi_select_share_v1);
                        }
                    }
                }
            }
            break;
        case VIEW_PHOTOS:
            // Binding the photo row only swaps the shared data object; the strip refreshes through
            // thumbAdapter.
            data = (PhotoNoteState)row;
            break;
        case RECORD_AUDIO:
            // In trash or share mode a record row shows the idle state, full bar and 02:00,
            // whether or not a recording runs.
            if (trashMode) {
                holder.action.setImageResource(R.drawable.notes_flow_multi_select_trash_v1);
                holder.timerText.setText("02:00");
                holder.progress.setProgress(100);
                holder.icon.setImageResource(R.drawable.notes_flow_record_v1);
            }
            else if (shareMode) {
                holder.action.setImageResource(R.drawable.notes_flow_multi_select_share_v1);
                holder.timerText.setText("02:00");
                holder.progress.setProgress(100);
                holder.icon.setImageResource(R.drawable.notes_flow_record_v1);
            }
            else {
                holder.action.setImageDrawable(null);
                AudioNote audioNote = (AudioNote) row;
                // While recording, the text shows time left and the bar drains: at 30 s elapsed
                // the text is formatDuration(90000) and the bar 100 - 3000 / 120 = 75; integer
                // division keeps the bar at 100 through the first second.
                if (audioNote.recording) {
                    holder.timerText.setText(AppUtilities.formatDuration((120 - elapsedSeconds) * 1000));
                    holder.progress.setProgress(100 - elapsedSeconds * 100 / 120);
                    holder.icon.setImageResource(R.drawable.notes_flow_recording_v1);
                    // This runs on the redraw posted by the record timer's last tick, so the
                    // recorder is stopped here on the UI thread rather than inside the timer task.
                    if (elapsedSeconds == 120) {
                        // Stop recording if the time runs out.
                        audioRecorder.stopRecording();
                        audioNote.recording = false;
                        audioNote.duration = audioRecorder.getDurationSeconds(context, audioNote.filePath);
                        // The stopped recording becomes a memo that plays.
                        audioNote.mode = 1;
                    }
                }
                else {
                    holder.icon.setImageResource(R.drawable.notes_flow_record_v1);
                    holder.timerText.setText("02:00");
                    holder.progress.setProgress(100);
                }
            }
            break;
        case PLAY_AUDIO:
            AudioNote audioNote = (AudioNote) row;
            // Trash and share modes reset the play row to a bare icon and empty bar, with the
            // action icon showing whether the memo is checked.
            if (trashMode) {
                if (audioNote.isChecked()) {
                    holder.action.setImageResource(R.drawable.notes_trash_red);
                }
                else {
                    holder.action.setImageResource(R.drawable.notes_flow_multi_select_trash_v1);
                }
                holder.timerText.setText("");
                holder.icon.setImageResource(R.drawable.notes_flow_play_v1);
                holder.progress.setProgress(0);
            }
            else if (shareMode) {
                if (audioNote.isChecked()) {
                    holder.action.setImageResource(R.drawable.notes_flow_share_active_white);
                }
                else {
                    holder.action.setImageResource(R.drawable.notes_flow_multi_select_share_v1);
                }
                holder.timerText.setText("");
                holder.icon.setImageResource(R.drawable.notes_flow_play_v1);
                holder.progress.setProgress(0);
            }
            else {
                holder.action.setImageDrawable(null);
                if (audioNote.playing) {
                    // Progress is elapsed over duration as a percentage, e.g. 5 s of a 20 s clip
                    // gives 25. A zero duration (a memo under half a second) counts as one second.
                    holder.progress.setProgress(elapsedSeconds * 100 / Math.max(audioNote.duration, 1));
                    holder.timerText.setText(AppUtilities.formatDuration(elapsedSeconds * 1000));
                    holder.icon.setImageResource(R.drawable.notes_flow_recording_v1);
                    // The play timer cancels itself on the same condition, so its final redraw
                    // lands here: for a 3 s memo the stop comes on tick 4.
                    if (elapsedSeconds > audioNote.duration) {
                        // Stop playback if the time runs out.
                        audioRecorder.stopPlaying();
                        audioNote.playing = false;
                    }
                }
                else {
                    holder.progress.setProgress(0);
                    // Idle rows show the memo length, e.g. a duration of 7 shows
                    // formatDuration(7000).
                    holder.timerText.setText(AppUtilities.formatDuration(audioNote.duration * 1000));
                    holder.icon.setImageResource(R.drawable.notes_flow_play_v1);
                }
            }
            break;
        case VIEW_LOCATION:
            LocationNote locationNote = (LocationNote)row;
            holder.text.setText(locationNote.text);
            break;
        case VIEW_NOTES:
            TextNote note = (TextNote)row;
            holder.text.setText(note.content);
            break;
        }

        return convertView;
    }

    /**
     * Flips the flag and returns the new value without redrawing; the list shows the change on its
     * next refresh.
     */
    public boolean toggleTrashMode() {
        trashMode = !trashMode;
        return trashMode;
    }

    public boolean toggleShareMode() {
        shareMode = !shareMode;
        return shareMode;
    }

    /**
     * Only valid after startRecordTimer, which creates both objects; cancelling the task and its
     * Timer stops further ticks.
     */
    private void stopRecordTimer() {
        recordTask.cancel();
        recordTimer.cancel();
    }

    /**
     * One counter shared by the record and play timers and reset by each start; written on the
     * Timer thread and read in getView on the UI thread.
     */
    private int elapsedSeconds = 0;

    /**
     * Its busy flag gates most actions in onClick, so new recordings, playback and editor launches
     * are skipped while it is set.
     */
    public AudioRecorder audioRecorder;
    Timer recordTimer;
    TimerTask recordTask;
    Timer playTimer;
    TimerTask playTask;

    /**
     * Action handed to PermissionHelper for the RECORDING permission; if startRecording reports
     * failure the note stays idle and no timer starts. Both paths return null for the declared
     * Unit type.
     */
    private Unit onRecordPermission(AudioNote note) {
        if (!audioRecorder.startRecording(note.filePath)) {
            return null;
        }
        note.recording = true;
        startRecordTimer();
        return null;
    }

    /**
     * Ticks every second from 1 s on and redraws the list on the UI thread, since the Timer thread
     * cannot touch views. The task cancels itself and its Timer after passing the duration.
     */
    private void startPlayTimer(int duration) {
        elapsedSeconds = 0;
        playTimer = new Timer();
        playTask = new TimerTask() {

            private void refresh() {
                // Update timer bar.
                notifyDataSetChanged();
            }

            @Override
            public void run() {
                elapsedSeconds++;
                ((Activity)context).runOnUiThread(() -> refresh());
                // E.g. duration 3: ticks 1 to 3 only refresh, tick 4 refreshes and cancels.
                if (elapsedSeconds > duration) {
                    cancel();
                    playTimer.cancel();
                }
            }
        };
        playTimer.schedule(playTask, 1000, 1000);
    }

    /**
     * Same one-second ticking as startPlayTimer, but stops at exactly 120 ticks, the two-minute
     * cap that the RECORD_AUDIO branch of getView mirrors with 02:00 and its own stop.
     */
    private void startRecordTimer() {
        elapsedSeconds = 0;
        recordTimer = new Timer();
        recordTask = new TimerTask() {

            private void refresh() {
                // Update timer bar.
                notifyDataSetChanged();
            }

            @Override
            public void run() {
                elapsedSeconds++;
                ((Activity)context).runOnUiThread(() -> refresh());
                if (elapsedSeconds == 120) {
                    // Stop recording if the time runs out.
                    cancel();
                    recordTimer.cancel();
                }
            }
        };
        recordTimer.schedule(recordTask, 1000, 1000);
    }

    /**
     * Rebuilds rows from storage and redraws both adapters; thumbAdapter keeps the previous
     * PhotoNoteState until getView binds the new photo row.
     */
    public void reloadNotes() {
        NoteCollection notes = NoteStorage.loadNotes(context, noteId);
        rows = notes.buildRows();
        thumbAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the NoteRow stored as the clicked view's tag; most branches end in the full
     * refresh at the bottom, while PLAY_AUDIO refreshes and returns itself and a refused ADD_AUDIO
     * insert returns without refreshing.
     */
    @Override
    public void onClick(View view) {
        // Untagged views are not note rows; only the done view acts, hiding the add-notes layout.
        if (view.getTag() == null) {
            if (view.getId() == R.id.tv_notes_done) {
                addNotesLayout.setVisibility(View.GONE);
            }
            return;
        }
        NoteRow row = (NoteRow)view.getTag();
        switch (row.getType()) {
        case ADD_PHOTOS: {
            if (audioRecorder.busy) {
                break;
            }
            NotesActivity activity = (NotesActivity)context;
            activity.showPhotoOptions();
            break;
        }
        case ADD_AUDIO: {
            if (audioRecorder.busy) {
                break;
            }
            int index = rows.indexOf(row);
            if (index != -1) {
                // A new record row is inserted only when the row below is a placeholder, or is
                // neither a RECORD_AUDIO row nor a recording AudioNote; the && short-circuits, so
                // the cast runs only for rows that are not RECORD_AUDIO.
                if (rows.get(index + 1) instanceof PlaceholderNote || (rows.get(index + 1).getType() != RowType.RECORD_AUDIO && !((AudioNote) rows.get(index + 1)).recording)) {
                    AudioNote note = new AudioNote();
                    note.filePath = NoteStorage.newAudioPath(context, noteId);
                    rows.add(index + 1, note);
                }
                else {
                    return;
                }
            }
            break;
        }
        case ADD_LOCATION:
            if (audioRecorder.busy) {
                break;
            }
            int locIndex = rows.indexOf(row);
            NoteRow noteRow = rows.get(locIndex+1);
            // An existing location row is toggled in trash or share mode and opened in the editor
            // otherwise; with none, normal mode inserts one below the header, reading any saved
            // location.txt.
            if (noteRow instanceof LocationNote) {
                LocationNote locNote = (LocationNote)noteRow;
                if (trashMode || shareMode) {
                    locNote.setChecked(!locNote.isChecked());
                    notifyDataSetChanged();
                }
                else {
                    // Every editor launch in this method passes the same three extras, file path,
                    // current text and title, with request code 3.
                    Intent intent = new Intent(context, EditTextActivity.class);
                    intent.putExtra("filename", locNote.filePath);
                    intent.putExtra("content", locNote.text);
                    intent.putExtra("title", context.getString(R.string.location));
                    ((Activity)context).startActivityForResult(intent, 3);
                }
            }
            else {
                if (trashMode || shareMode) {
                    break;
                }
                LocationNote newNote = NoteStorage.createLocationNote(context, noteId);
                rows.add(locIndex+1, newNote);
            }
            break;
        case ADD_NOTES:
            if (audioRecorder.busy) {
                break;
            }
            int index = rows.indexOf(row);
            TextNote note;
            // When the header is the last row, normal mode creates a TextNote from content.txt and
            // opens it in the editor without adding it to rows.
            if (rows.size() == index + 1) {
                // No text note row follows yet.
                if (trashMode || shareMode) {
                    // No text note yet, so nothing to do.
                    break;
                }
                else {
                    note = NoteStorage.createTextNote(context, noteId);
                }
            }
            else {
                note = (TextNote)rows.get(index + 1);
            }
            if (trashMode || shareMode) {
                note.setChecked(!note.isChecked());
                notifyDataSetChanged();
            }
            else {
                Intent intent = new Intent(context, EditTextActivity.class);
                intent.putExtra("filename", note.filePath);
                intent.putExtra("content", note.content);
                intent.putExtra("title", context.getString(R.string.notes_camil));
                ((Activity)context).startActivityForResult(intent, 3);
            }
            break;
        case RECORD_AUDIO:
            if (trashMode || shareMode) {
                break;
            }
            AudioNote audioNote = (AudioNote)row;
            // Only icon taps act on a record row; action taps fall through to the final refresh.
            switch (view.getId()) {
            case R.id.iv_type_icon:
                // Stop order: the timer first so no more ticks fire, then the recorder, then the
                // duration is measured from the finished file and mode set to 1 as loadAudioRows
                // does.
                if (audioNote.recording) {
                    stopRecordTimer();
                    audioRecorder.stopRecording();
                    audioNote.recording = false;
                    audioNote.duration = audioRecorder.getDurationSeconds(context, audioNote.filePath);
                    audioNote.mode = 1;
                }
                else if (audioRecorder.busy) {
                    break;
                }
                else {
                    PermissionHelper.requestPermission(context, PermissionType.RECORDING, () -> onRecordPermission(audioNote));
                }
                break;
            }
            break;
        case PLAY_AUDIO:
            AudioNote playNote = (AudioNote)row;
            switch (view.getId()) {
            // Icon taps toggle playback outside trash and share mode; starting is skipped while
            // the recorder is busy.
            case R.id.iv_type_icon:
                if (!(trashMode || shareMode)) {
                    if (playNote.playing) {
                        playTimer.cancel();
                        audioRecorder.stopPlaying();
                        playNote.playing = false;
                    } else if (!audioRecorder.busy) {
                        audioRecorder.play(playNote.filePath);
                        playNote.playing = true;
                        startPlayTimer(playNote.duration);
                    }
                }
                notifyDataSetChanged();
                return;

            case R.id.iv_type_action:
                // The checked flag toggles in every mode, not only trash or share.
                playNote.setChecked(!playNote.isChecked());
                notifyDataSetChanged();
                notifyDataSetChanged();
                return;

            default:
                notifyDataSetChanged();
                return;
            }
        case VIEW_LOCATION:{
            if (audioRecorder.busy) {
                break;
            }
            if (trashMode || shareMode) {
                break;
            }
            int idx = rows.indexOf(row);
            switch (view.getId()) {
            case R.id.tv_enter_location: {
                Intent intent = new Intent(context, EditTextActivity.class);
                intent.putExtra("filename", ((LocationNote)rows.get(idx)).filePath);
                intent.putExtra("content", ((LocationNote)rows.get(idx)).text);
                intent.putExtra("title", context.getString(R.string.location));
                ((Activity)context).startActivityForResult(intent, 3);
                break;
            }
            // Passes the location file path to NotesActivity.fetchLocation, so the context must be
            // a NotesActivity here.
            case R.id.bt_get_location:
                LocationNote locNote = (LocationNote)rows.get(rows.indexOf(row));
                NotesActivity activity = (NotesActivity)context;
                activity.fetchLocation(locNote.filePath);
                break;
            }

            break;
        }
        case VIEW_NOTES:
            if (audioRecorder.busy) {
                break;
            }
            if (trashMode || shareMode) {
                break;
            }
            int noteIdx = rows.indexOf(row);
            Intent intent = new Intent(context, EditTextActivity.class);
            intent.putExtra("filename",((TextNote)rows.get(noteIdx)).filePath);
            intent.putExtra("content",((TextNote)rows.get(noteIdx)).content);
            intent.putExtra("title", context.getString(R.string.notes_camil));
            ((Activity)context).startActivityForResult(intent, 3);
            break;
        }
        notifyDataSetChanged();
    }

    /**
     * Each value picks a layout and binding branch in getView and a handler in onClick; the four
     * ADD_ values are header rows sharing row_multi_notes.
     */
    public enum RowType {
        ADD_PHOTOS,
        ADD_AUDIO,
        ADD_LOCATION,
        ADD_NOTES,
        VIEW_PHOTOS,
        PLAY_AUDIO,
        VIEW_LOCATION,
        VIEW_NOTES,
        RECORD_AUDIO
    }
}
