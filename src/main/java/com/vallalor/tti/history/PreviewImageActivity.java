/*
 * Full-screen pager over the shared static list ToolHistoryActivity.filteredRecords, with a
 * header, a notes button and a share bar. onCreate reads the project name, project id and start
 * position, closes at once when the list is null or empty, then attaches PreviewPagerAdapter,
 * which builds a PreviewFragment for each index from getItemPath. Page changes close the share bar
 * and refresh the header. Sharing runs as a callback chain: an async save or copy, then
 * prepareImage, then onFileReady, which dismisses the progress dialog and sends the file by the
 * channel that shareByMail selected.
 */
package com.vallalor.tti.history;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.history.rows.HeadphonesHistoryItem;
import com.vallalor.tti.history.rows.HistoryItem;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.MediaSaver;
import com.vallalor.tti.utils.StringCallback;
import com.obrenia.phoneworks.R;

import java.io.File;

public class PreviewImageActivity extends AppCompatActivity implements View.OnClickListener {

    private String projectName = "";
    private int projectId;
    private ViewPager viewPager;
    private View topView;
    /**
     * Set by the mail and Facebook buttons just before shareCurrentItem, and read only at the end
     * of the async chain in shareFile.
     */
    private boolean shareByMail = true;
    private View shareTitleBar;
    private ProgressDialog progressDialog;
    private PreviewPagerAdapter pagerAdapter;
    private TextView headerText;
    private ImageView backButton;
    private ImageView notesButton;
    /**
     * Starting page taken from the "position" extra, defaulting to 0.
     */
    private int position;

    /**
     * Headphone records return their label as the path, and every other record returns
     * getFilePath. pos must be a valid index into filteredRecords.
     */
    private String getItemPath(int pos) {
        HistoryItem item = ToolHistoryActivity.filteredRecords.get(pos);
        if (item instanceof HeadphonesHistoryItem) {
            return item.getLabel();
        } else {
            return item.getFilePath();
        }
    }

    private void shareCurrentItem() {
        // Uses the page currently shown, not the start position.
        String path = getItemPath(viewPager.getCurrentItem());
        progressDialog.show();
        // The following steps read and write sharePath, not the original path.
        File file = AppUtilities.getShareFile(path, this);
        final String sharePath = file.getAbsolutePath();
        // The lambdas are declared in reverse order because each one captures the next: the save
        // or copy calls prepareCallback, prepareImage ends by calling finishCallback, and that
        // leads to onFileReady.
        StringCallback finishCallback = result -> onFileReady(sharePath, result);
        StringCallback prepareCallback = result -> prepareImage(sharePath, finishCallback, result);
        // Only .png and .jpeg go through the bitmap loader. Everything else, such as .wav or .mp4,
        // goes through AppUtilities.copyFileAsync.
        if (path.endsWith(".png") || path.endsWith(".jpeg")) {
            AppUtilities.loadAndSaveBitmap(this, path, sharePath, prepareCallback);
        } else {
            AppUtilities.copyFileAsync(path, sharePath, prepareCallback);
        }
    }

    /**
     * The result string is ignored and the file at sharePath is decoded again. If it is not a
     * bitmap, for example a copied audio or video file, it is finished unchanged. Otherwise it is
     * rotated by 270 degrees and saved back to sharePath before finishCallback runs.
     */
    private void prepareImage(String sharePath, StringCallback finishCallback, String result) {
        Bitmap bitmap = BitmapFactory.decodeFile(sharePath);
        if (bitmap == null) {
            finishCallback.onResult(sharePath);
        } else {
            AppUtilities.saveBitmapToFile(this, AppUtilities.rotateBitmap(bitmap, 270f), sharePath, finishCallback);
        }
    }

    /**
     * The dialog shown in shareCurrentItem is non-cancelable, so it stays up until the chain
     * reaches this point.
     */
    private void onFileReady(String sharePath, String result) {
        progressDialog.dismiss();
        shareFile(sharePath);
    }

    /**
     * The notes button appears only for image pages. ".wav" sets the audio title, ".mp4" the video
     * title, and any other extension the preview title.
     */
    private void updateHeader(int position) {
        String path = getItemPath(position);
        if (path.endsWith(".wav") || path.endsWith(".mp4")) {
            notesButton.setVisibility(View.GONE);
            if (path.endsWith(".wav")) {
                headerText.setText(R.string.audio_camil);
            } else {
                headerText.setText(R.string.video_camil);
            }
        } else {
            notesButton.setVisibility(View.VISIBLE);
            headerText.setText(R.string.preview_camil);
        }
    }

    private void shareFile(String path) {
        if (shareByMail) {
            shareViaIntent(path);
        } else {
            AppUtilities.shareToFacebook(path, this);
        }

    }

    /**
     * Sends with type text/plain while attaching the file as EXTRA_STREAM, using the URI from
     * MediaSaver.getUriForPath. The chooser lets the user pick any matching handler.
     */
    private void shareViaIntent(String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, projectName);
        share.putExtra(Intent.EXTRA_TEXT, "Sent from Acme Toolbox");
        share.putExtra(Intent.EXTRA_STREAM, MediaSaver.getUriForPath(this, path));
        startActivity(Intent.createChooser(share, "Send mail..."));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opening the share bar hides the top bar, and closing it reverses that.
            case R.id.shareMoistureImage:
                topView.setVisibility(View.INVISIBLE);
                shareTitleBar.setVisibility(View.VISIBLE);
                break;
            case R.id.pshare_close:
                topView.setVisibility(View.VISIBLE);
                shareTitleBar.setVisibility(View.INVISIBLE);
                break;
            case R.id.pshare_mail:
                shareByMail = true;
                shareCurrentItem();
                break;
            case R.id.pshare_facebook:
                shareByMail = false;
                shareCurrentItem();
                break;
            // The notes screen receives the project name, the project id and the current page's
            // path under "imagePath".
            case R.id.iv_notes:
                Intent intent = new Intent(this, NotesActivity.class);
                intent.putExtra("project_name", projectName);
                intent.putExtra("projectId", projectId);
                intent.putExtra("imagePath", getItemPath(viewPager.getCurrentItem()));
                startActivity(intent);
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_image);

        // Spinner shown while a share file is being prepared. It cannot be cancelled, so the user
        // waits for onFileReady.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.preparing));
        progressDialog.setCancelable(false);

        notesButton = (ImageView) findViewById(R.id.iv_notes);
        notesButton.setVisibility(View.VISIBLE);
        notesButton.setOnClickListener(this);

        ImageView shareBtn = (ImageView) findViewById(R.id.shareMoistureImage);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);

        shareTitleBar = findViewById(R.id.pshare_title_bar);
        findViewById(R.id.pshare_close).setOnClickListener(this);
        findViewById(R.id.pshare_mail).setOnClickListener(this);
        findViewById(R.id.pshare_facebook).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        projectName = bundle.getString("project_name");
        projectId = bundle.getInt("projectId");
        position = getIntent().getIntExtra("position", 0);
        // The adapter and getItemPath index into this list, so with no records the activity
        // finishes. The return keeps the rest of onCreate from running on an empty list.
        if ((ToolHistoryActivity.filteredRecords == null) || (ToolHistoryActivity.filteredRecords.size() == 0)) {
            finish();
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        topView = findViewById(R.id.topView);
        headerText = (TextView) topView.findViewById(R.id.top_bar_header_text_view);
        backButton = (ImageView) topView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vp_projects);

        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Every swipe closes the share bar and refreshes the header for the new page.
            @Override
            public void onPageSelected(int position) {
                // Simulates a tap on the close button so the share bar is hidden through the same
                // onClick path.
                findViewById(R.id.pshare_close).performClick();
                updateHeader(position);
            }
        });
        // The header is set explicitly because when position is 0 the pager is already on that
        // page and setCurrentItem fires no selection event.
        updateHeader(position);
        viewPager.setCurrentItem(position);
    }

    /**
     * FragmentStatePagerAdapter keeps the saved state of off-screen pages and re-creates their
     * fragments through getItem.
     */
    class PreviewPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count is read live from the static list, so the list must not change size while
            // the pager shows it.
            return ToolHistoryActivity.filteredRecords.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Each page gets a new PreviewFragment whose "path" argument PreviewFragment reads in
            // onCreateView.
            Fragment fragment = new PreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", getItemPath(index));
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
