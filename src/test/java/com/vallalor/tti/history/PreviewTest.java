package com.vallalor.tti.history;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ToolHistoryTest;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.tools.headphone.PlayRecordedFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PreviewTest {

    /** The view of the page that shows the file with this ending. */
    static View page(PreviewImageActivity preview, String ending) {
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getString("path").endsWith(ending)) return f.getView();
        }
        throw new AssertionError(ending);
    }

    @Test
    public void previewsSwipesPlaysSharesAndAddsToNotes() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long id = ToolHistoryTest.projectWithRecords();
        String dir = context().getFilesDir() + "/";
        picture(dir + "l.jpeg", Color.BLUE);
        picture(dir + "l-screenshot.png", Color.TRANSPARENT);
        ToolHistoryActivity history = ToolHistoryTest.open(id);
        tap(((ListView) history.findViewById(R.id.history_listView)).getChildAt(1));
        Intent intent = shadowOf(history).getNextStartedActivity();
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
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
        Intent mail = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Kitchen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri shared = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obrenia.phoneworks/files/Shared/share.jpeg", shared.toString());
        try (InputStream in = context().getContentResolver().openInputStream(shared)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        preview.findViewById(R.id.pshare_facebook).performClick();
        idle();
        assertEquals(preview.getString(R.string.install_facebook), ShadowToast.getTextOfLatestToast());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(context().getPackageManager()).installPackage(facebook);
        preview.findViewById(R.id.pshare_facebook).performClick();
        idle();
        Intent post = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", post.getPackage());

        preview.findViewById(R.id.iv_notes).performClick();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(new File(dir + "Notes/" + id + "/image/l.jpeg").exists());
        assertNotNull(notes.findViewById(R.id.iv_thumb));

        swipe(pager, true);
        assertEquals("Video", header.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(preview, ".mp4").findViewById(R.id.bt_play).performClick();
        Intent video = shadowOf(preview).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(dir + "s.mp4", video.getStringExtra("url"));
        swipe(pager, false);
        swipe(pager, false);
        assertEquals("Audio", header.getText().toString());
        page(preview, ".wav").findViewById(R.id.bt_play).performClick();
        Intent audio = shadowOf(preview).getNextStartedActivity();
        assertEquals(PlayRecordedFileActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(dir + "h.wav", audio.getStringExtra("AUDIOFILE"));
    }
}
