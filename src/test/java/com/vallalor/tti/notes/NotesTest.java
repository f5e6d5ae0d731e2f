/*
 * Robolectric tests of the notes screen for project 7, "Kitchen". Its files live under
 * files/Notes/7: image and audio folders plus location.txt and content.txt. open starts
 * NotesActivity and idles. row maps the first adapter row of a RowType to the list child at the
 * same index, and click, text and thumb build on it. The tests cover photos, saving a previewed
 * image, audio memos and a recorder that fails, GPS location through GeocoderStandIn, the text
 * editor, sharing by mail or SMS, and deleting.
 */
package com.vallalor.tti.notes;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.*;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.media.MediaRecorder;
import android.provider.*;
import android.view.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.notes.NotesListAdapter.RowType;
import com.vallalor.tti.run.GeocoderStandIn;
import com.vallalor.tti.run.PhotoApps;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.IOException;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotesTest {
    /**
     * Matches the projectId 7 that open puts in the intent.
     */
    final File dir = new File(context().getFilesDir(), "Notes/7");
    NotesActivity notes;
    LocationManager gps;

    @Before
    public void setUp() {
        // Background tasks run inline; one test swaps this for a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gps = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Granting these up front lets camera, recorder and GPS actions proceed without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    void open() {
        open(null);
    }

    void open(String imagePath) {
        // open() passes a null imagePath, meaning no previewed image to save.
        Intent intent = new Intent(context(), NotesActivity.class).putExtra("projectId", 7).putExtra("project_name", "Kitchen")
                .putExtra("imagePath", imagePath);
        notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        idle();
    }

    /** The first row of the type, as the list shows it. */
    View row(RowType type) {
        idle();
        // Adapter index i equals list child i only while the list starts at row 0 with all rows
        // laid out, which the tall screen allows; a missing row type fails with its name.
        for (int i = 0; i < notes.notesAdapter.rows.size(); i++) {
            if (notes.notesAdapter.rows.get(i).getType() == type) return notes.notesList.getChildAt(i);
        }
        throw new AssertionError(type);
    }

    void click(RowType type, int id) {
        // Idles after the click so the list rebuilds before the next row lookup.
        row(type).findViewById(id).performClick();
        idle();
    }

    String text(RowType type, int id) {
        return texts(row(type).findViewById(id)).toString();
    }

    /**
     * getChildAt returns null past the last thumbnail, so thumb(n) == null proves there are only n
     * photos.
     */
    View thumb(int i) {
        return ((ViewGroup) row(RowType.VIEW_PHOTOS).findViewById(R.id.listview)).getChildAt(i);
    }

    @Test
    public void photoFromCameraOrGalleryShowsInPhotosRow() throws Exception {
        open();
        click(RowType.ADD_PHOTOS, R.id.iv_type_action);
        // Option 0 is the camera and option 1 the gallery, as the actions of the intents that
        // follow show.
        pickInDialog(0);
        Intent capture = started(notes);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Delivers an OK result with a red photo built for the capture intent, as a camera app
        // would return it.
        shadowOf(notes).receiveResult(capture, Activity.RESULT_OK, PhotoApps.takePhoto(notes, capture, Color.RED));
        assertEquals(1, new File(dir, "image").list().length);
        assertTrue(thumb(0) != null && thumb(1) == null);

        // Moves the clock a second on before the second photo, so the two are taken at different
        // times.
        later(1000);
        click(RowType.ADD_PHOTOS, R.id.iv_type_action);
        pickInDialog(1);
        Intent chooser = started(notes);
        // The gallery intent is a chooser wrapping the pick intent.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        shadowOf(notes).receiveResult(chooser, Activity.RESULT_OK, PhotoApps.pickPhoto(notes, pick, Color.GREEN));
        idle();
        assertEquals(2, new File(dir, "image").list().length);
        assertTrue(thumb(1) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a phone does
    public void imageOpenedFromAPreviewIsSavedIntoTheProjectAndShown() throws Exception {
        File shot = new File(context().getFilesDir(), "5.jpeg");
        picture(shot.getPath(), Color.BLUE);
        picture(AppUtilities.toScreenshotPath(shot.getPath()), Color.RED);
        List<Runnable> background = new ArrayList<>();
        // Queues background work instead of running it, so the save runs only after open has
        // loaded the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add); // the save ends after the list has loaded
        open(shot.getPath());
        // An index loop, unlike a for-each, also runs tasks queued while earlier ones run, without
        // ConcurrentModificationException.
        for (int i = 0; i < background.size(); i++) background.get(i).run();
        assertArrayEquals(new String[]{"5.jpeg"}, new File(dir, "image").list());
        assertTrue(thumb(0) != null);

        background.clear();
        // A .wav preview path leaves the image folder at just "5.jpeg".
        open(context().getFilesDir() + "/6.wav"); // a recording's preview: no image to save
        for (int i = 0; i < background.size(); i++) background.get(i).run();
        idle();
        assertArrayEquals(new String[]{"5.jpeg"}, new File(dir, "image").list());
    }

    /** Waits (bounded: the app's timers run on their own thread) until the row's timer moves on. */
    String tick(RowType type, String from) throws InterruptedException {
        // Polls at most 30 × 100 ms = 3 s and returns the current text even if it never moved,
        // letting the caller's assertion report the value.
        for (int i = 0; i < 30 && text(type, R.id.tv_audio_timer).equals(from); i++) Thread.sleep(100);
        return text(type, R.id.tv_audio_timer);
    }

    @Test
    public void audioMemoRecordsCountsDownStopsAndPlaysBack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
        click(RowType.ADD_AUDIO, R.id.iv_type_action);
        // A new memo counts down from two minutes; one second after recording starts it shows
        // [01:59].
        assertEquals("[02:00]", text(RowType.RECORD_AUDIO, R.id.tv_audio_timer));
        click(RowType.RECORD_AUDIO, R.id.iv_type_icon);
        assertEquals("[01:59]", tick(RowType.RECORD_AUDIO, "[02:00]"));
        click(RowType.RECORD_AUDIO, R.id.iv_type_icon);
        assertEquals(1, new File(dir, "audio").list().length);

        // The 3000 ms playback duration shows as [00:03].
        assertEquals("[00:03]", text(RowType.PLAY_AUDIO, R.id.tv_audio_timer));
        click(RowType.PLAY_AUDIO, R.id.iv_type_icon);
        assertEquals("[00:01]", tick(RowType.PLAY_AUDIO, "[00:00]"));
        // One second into a 3000 ms memo: 1000 / 3000 of 100 is 33 after truncation.
        assertEquals(33, ((ProgressBar) row(RowType.PLAY_AUDIO).findViewById(R.id.pb_audio_progress)).getProgress());
    }

    @Test
    public void memoUnderHalfASecondPlaysToItsEnd() throws Exception {
        // A 400 ms memo shows [00:00], and its bar stays at 0 during playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        open();
        click(RowType.ADD_AUDIO, R.id.iv_type_action);
        click(RowType.RECORD_AUDIO, R.id.iv_type_icon);
        click(RowType.RECORD_AUDIO, R.id.iv_type_icon);
        assertEquals("[00:00]", text(RowType.PLAY_AUDIO, R.id.tv_audio_timer));
        click(RowType.PLAY_AUDIO, R.id.iv_type_icon);
        assertEquals(0, ((ProgressBar) row(RowType.PLAY_AUDIO).findViewById(R.id.pb_audio_progress)).getProgress());
        tick(RowType.PLAY_AUDIO, "[00:00]");
        // After the short memo plays to its end, the recorder is no longer busy.
        assertFalse(notes.notesAdapter.audioRecorder.busy);
    }

    /** The phone's recorder when its output file cannot be opened: prepare fails, and start without it throws. */
    @Implements(MediaRecorder.class)
    public static class RecorderWithoutOutput extends ShadowMediaRecorder {
        /**
         * The unchecked cast to E is erased, so at a call with E = RuntimeException the compiler
         * asks for no throws clause while the IOException itself is thrown.
         */
        @SuppressWarnings("unchecked")
        static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }

        @Implementation
        protected void prepare() {
            // prepare throws an IOException although its signature declares none.
            RecorderWithoutOutput.<RuntimeException>raise(new IOException("cannot open output file"));
        }

        @Implementation
        protected void start() {
            // start without a successful prepare throws IllegalStateException.
            throw new IllegalStateException("start before prepare");
        }
    }

    @Test
    @Config(shadows = RecorderWithoutOutput.class)
    public void recorderThatCannotOpenItsFileLeavesTheMemoReadyToRecord() {
        open();
        click(RowType.ADD_AUDIO, R.id.iv_type_action);
        click(RowType.RECORD_AUDIO, R.id.iv_type_icon);
        // After the failed start, the timer stays at [02:00], the recorder is not busy and no
        // audio file is left.
        assertEquals("[02:00]", text(RowType.RECORD_AUDIO, R.id.tv_audio_timer));
        assertFalse(notes.notesAdapter.audioRecorder.busy);
        assertEquals(0, new File(dir, "audio").list().length);
    }

    static Address place(double latitude, double longitude, String area, String city, String country) {
        // Locale.UK is the address's locale; only coordinates, area, city and country are set.
        Address place = new Address(Locale.UK);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setSubLocality(area);
        place.setLocality(city);
        place.setCountryName(country);
        return place;
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void locationFromGpsFixIsWrittenToTheLocationNote() {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS location simulated below sits next to this place; the Paris entry has no
        // sub-locality.
        GeocoderStandIn.addPlace(place(51.5136, -0.1319, "Soho", "London", "UK"));
        GeocoderStandIn.addPlace(place(48.8566, 2.3522, null, "Paris", "France"));
        open();
        click(RowType.ADD_LOCATION, R.id.iv_type_action);
        click(RowType.VIEW_LOCATION, R.id.bt_get_location);
        // A searching dialog shows while the location is awaited.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Searching for location…"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5137);
        fix.setLongitude(-0.1320);
        shadowOf(gps).simulateLocation(fix);
        idle();
        // Area, city and country are joined with ", " and stored in location.txt.
        assertEquals("Soho, London, UK", NoteStorage.readTextFile(dir + "/location.txt").trim());
        assertEquals("[Soho, London, UK]", text(RowType.VIEW_LOCATION, R.id.tv_enter_location));

        click(RowType.VIEW_LOCATION, R.id.tv_enter_location);
        // Tapping the location text opens the editor on location.txt through the "filename" extra.
        assertEquals(dir + "/location.txt", started(notes).getStringExtra("filename"));
    }

    @Test
    public void textNoteIsWrittenByTheEditorAndShown() {
        open();
        click(RowType.ADD_NOTES, R.id.iv_type_action);
        Intent intent = started(notes);
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edittext_et)).setText("Bring the ladder");
        editor.findViewById(R.id.edittext_save).performClick();
        // Saving writes content.txt and finishes the editor.
        assertTrue(editor.isFinishing());
        assertEquals("Bring the ladder", NoteStorage.readTextFile(dir + "/content.txt").trim());
        // Robolectric does not pass the editor's result back, so it is delivered to the notes
        // screen here.
        shadowOf(notes).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        assertEquals("[Bring the ladder]", text(RowType.VIEW_NOTES, R.id.note_tv));
    }

    /** A photo, an audio memo, a location and a text note on file. */
    void notesOnFile() throws Exception {
        // Folders are made first, because picture and createNewFile write into them.
        new File(dir, "image").mkdirs();
        new File(dir, "audio").mkdirs();
        picture(dir + "/image/1.png", Color.BLUE);
        new File(dir, "audio/2.wav").createNewFile();
        AppUtilities.writeTextToFile(dir + "/location.txt", "Soho");
        AppUtilities.writeTextToFile(dir + "/content.txt", "Ladder");
    }

    /** Share mode, with the photo (when asked), the location and the text note ticked. */
    void tickToShare(boolean photo) {
        // In share mode, a row's add action ticks that note instead of adding one.
        notes.findViewById(R.id.iv_share).performClick();
        if (photo) tap(thumb(0));
        click(RowType.ADD_LOCATION, R.id.iv_type_action);
        click(RowType.ADD_NOTES, R.id.iv_type_action);
    }

    @Test
    public void notesAreSharedByMailOrSmsAndDeleted() throws Exception {
        notesOnFile();
        open();
        tickToShare(true);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.rl_share_bar).getVisibility());
        notes.findViewById(R.id.iv_email).performClick();
        Intent mail = sent(notes);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Three attachments, one per ticked item: the photo, the location and the text note.
        assertEquals(3, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[Kitchen]"));
        // Sending leaves share mode, hiding the bar.
        assertEquals(View.GONE, notes.findViewById(R.id.rl_share_bar).getVisibility());

        tickToShare(false);
        notes.findViewById(R.id.iv_more).performClick();
        // Each ticked text note gives its heading, its text and a blank line, location first.
        assertEquals("LocationSoho\n\nNotesLadder\n\n", sent(notes).getStringExtra("sms_body"));

        // Delete mode: tick the audio memo and the photo, then confirm.
        notes.findViewById(R.id.iv_delete).performClick();
        click(RowType.PLAY_AUDIO, R.id.iv_type_action);
        tap(thumb(0));
        notes.findViewById(R.id.tv_delete).performClick();
        idle();
        assertEquals(0, new File(dir, "audio").list().length + new File(dir, "image").list().length);
        // Only the headings and the location and text notes remain listed.
        assertEquals(List.of("Photos", "Audio Memo", "Location", "Soho", "Location", "Notes", "Ladder"), texts(notes.notesList));
    }

    @Test
    public void nothingToShareNoSmsForPhotosNoGpsAndAnUnchangedTextIsNotSaved() throws Exception {
        // With GPS off, asking for a location shows the gps_on toast.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        notes.findViewById(R.id.iv_share).performClick();
        // With no notes, the share tap does not show the share bar.
        assertEquals(View.GONE, notes.findViewById(R.id.rl_share_bar).getVisibility()); // nothing to share
        click(RowType.ADD_LOCATION, R.id.iv_type_action);
        click(RowType.VIEW_LOCATION, R.id.bt_get_location);
        assertEquals(notes.getString(R.string.gps_on), ShadowToast.getTextOfLatestToast());

        notesOnFile();
        // Reloads so the files just written become rows before ticking.
        notes.notesAdapter.reloadNotes();
        tickToShare(true);
        notes.findViewById(R.id.iv_more).performClick();
        // With a photo ticked, SMS starts nothing and a dialog asks for another way.
        assertNull(started(notes));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(notes.getString(R.string.no_sms_choose_other)));

        Intent intent = new Intent(context(), EditTextActivity.class).putExtra("filename", dir + "/content.txt").putExtra("content", "Ladder");
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        new File(dir, "content.txt").delete();
        editor.findViewById(R.id.edittext_save).performClick();
        // Text equal to the "content" extra is not saved: the result is canceled and the deleted
        // file is not written again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertFalse(new File(dir, "content.txt").exists());
    }
}
