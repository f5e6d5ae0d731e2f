/*
 * Robolectric test of the preview pager opened from a project's history list, walking its pages in
 * one run. It draws a picture and a transparent screenshot for record "l" and opens the history.
 * It taps the second row, checks both image views, shares by mail and to the social app, and sends
 * the image to notes. Then it swipes forward to the video page and plays it, and swipes back twice
 * to the audio page. page finds a pager page by the ending of its fragment's "path" argument.
 */
package com.vallalor.tti.history;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.*;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.*;
import androidx.viewpager.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ToolHistoryTest;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.tools.headphone.PlayRecordedFileActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;

/**
 * A 1000dp-tall screen lets the list lay out enough rows for getChildAt(1) to return the second
 * row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PreviewTest {

    /** The page that shows the file with this ending. */
    static View page(PreviewImageActivity preview, String ending) {
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            // A fragment without arguments would make getArguments() null and throw here; the
            // first path with a matching ending wins.
            if (f.getArguments().getString("path").endsWith(ending)) return f.getView();
        }
        // No page matched; the ending becomes the failure message.
        throw new AssertionError(ending);
    }

    @Test
    public void previewsSwipesPlaysSharesAndAddsToNotes() throws Exception {
        // AsyncTasks run at once on the calling thread, so file writes finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 5000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        long id = ToolHistoryTest.projectWithRecords();
        String dir = context().getFilesDir() + "/";
        picture(dir + "l.jpeg", Color.BLUE);
        picture(dir + "l-screenshot.png", Color.TRANSPARENT);
        ToolHistoryActivity history = ToolHistoryTest.open(id);
        // Child 1 is the second history row; the preview opens on it, as the assertion that the
        // current item is 1 confirms.
        tap(((ListView) history.findViewById(R.id.history_listView)).getChildAt(1));
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, started(history)).setup().get();
        idle();
        ViewPager pager = preview.findViewById(R.id.vp_projects);
        TextView header = preview.findViewById(R.id.top_bar_header_text_view);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Preview", header.getText().toString());
        assertNotNull(((ImageView) page(preview, "l.jpeg").findViewById(R.id.previewImage)).getDrawable());
        assertNotNull(((ImageView) page(preview, "l.jpeg").findViewById(R.id.previewImage_readings)).getDrawable());

        preview.findViewById(R.id.shareMoistureImage).performClick();
        preview.findViewById(R.id.pshare_mail).performClick();
        idle();
        Intent mail = sent(preview);
        assertEquals(Intent.ACTION_SEND + " Kitchen", mail.getAction() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri shared = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is written to files/Shared/share.jpeg and offered under the app's
        // content authority.
        assertTrue(shared.getAuthority().equals("com.obrenia.phoneworks") && shared.getPath().endsWith("/Shared/share.jpeg"));
        assertNotNull(BitmapFactory.decodeFile(dir + "Shared/share.jpeg"));
        preview.findViewById(R.id.pshare_facebook).performClick();
        idle();
        assertEquals(preview.getString(R.string.install_facebook), ShadowToast.getTextOfLatestToast());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once the package is installed, the second social tap starts an intent aimed at that
        // package instead of the install toast.
        shadowOf(context().getPackageManager()).installPackage(facebook);
        preview.findViewById(R.id.pshare_facebook).performClick();
        idle();
        assertEquals("com.facebook.katana", sent(preview).getPackage());

        preview.findViewById(R.id.iv_notes).performClick();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, started(preview)).setup().get();
        idle();
        // Adding to notes copies the previewed image into the project's Notes/<id>/image folder.
        assertTrue(new File(dir + "Notes/" + id + "/image/l.jpeg").exists());
        assertNotNull(notes.findViewById(R.id.iv_thumb));

        // From item 1 (image) forward reaches the video page; two swipes back pass the image again
        // and land on item 0, the audio page.
        swipe(pager, true);
        assertEquals("Video", header.getText().toString());
        // Starting an activity not declared in the manifest now throws, so the play intent must
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(preview, ".mp4").findViewById(R.id.bt_play).performClick();
        Intent video = started(preview);
        assertEquals(dir + "s.mp4", video.getStringExtra("url"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        idle();
        player.findViewById(R.id.bt_play).performClick();
        assertTrue(((VideoView) player.findViewById(R.id.videoview)).isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.previewImage).getVisibility());
        swipe(pager, false);
        swipe(pager, false);
        assertEquals("Audio", header.getText().toString());
        page(preview, ".wav").findViewById(R.id.bt_play).performClick();
        Intent audio = started(preview);
        assertEquals(PlayRecordedFileActivity.class.getName() + " " + dir + "h.wav", audio.getComponent().getClassName() + " " + audio.getStringExtra("AUDIOFILE"));
    }
}
