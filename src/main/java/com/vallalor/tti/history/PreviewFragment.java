/*
 * Shows one history file as a pager page, choosing what to display from the file extension of its
 * path. onCreateView reads the "path" argument and wires the play button, onResume fills the two
 * image views, and onClick starts playback. A JPEG shows the image and its companion screenshot
 * with no play button, an MP4 shows a video thumbnail, and other paths clear both images. The path
 * field is set in onCreateView and read by the other two methods, so the argument must exist
 * before the view is created.
 */
package com.vallalor.tti.history;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.vallalor.tti.tools.headphone.PlayRecordedFileActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

public class PreviewFragment extends Fragment implements View.OnClickListener{

    /**
     * Holds the file this page represents; its extension decides both display and playback.
     */
    private String path;
    private ImageView previewImage, readingsImage;
    private Button playButton;
    private Bitmap readingsBitmap, previewBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "path" argument is put in place by PreviewPagerAdapter.getItem in
        // PreviewImageActivity.
        Bundle bundle = getArguments();
        path = bundle.getString("path");
        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.row_preview, container, false);
        previewImage = (ImageView) inflatedView.findViewById(R.id.previewImage);
        readingsImage = (ImageView) inflatedView.findViewById(R.id.previewImage_readings);
        playButton = (Button) inflatedView.findViewById(R.id.bt_play);
        // The fragment is its own listener, so onClick must dispatch on the view id.
        playButton.setOnClickListener(this);
        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (readingsBitmap != null) {
            readingsBitmap.recycle();
            readingsBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_play:
                // Audio recordings go to PlayRecordedFileActivity, which receives the path under
                // the "AUDIOFILE" extra.
                if (path.endsWith(".wav")) {
                    Intent intent = new Intent(getActivity(), PlayRecordedFileActivity.class);
                    intent.putExtra("AUDIOFILE", path);
                    getActivity().startActivity(intent);
                } else if (path.endsWith(".mp4")) {
                    // For MP4 any installed app that handles ACTION_VIEW on the parsed path is
                    // tried first. If none resolves, startActivity throws
                    // ActivityNotFoundException and the in-app VideoViewActivity plays the file
                    // from its "url" extra. Taps on other extensions do nothing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        intent.putExtra("url", path);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is reset on every resume because the JPEG branch hides the button. For
        // example ".jpeg" hides it, while ".mp4" and ".wav" keep it shown.
        playButton.setVisibility(View.VISIBLE);
        if (path.endsWith(".jpeg")) {
            previewImage.setImageBitmap(BitmapFactory.decodeFile(path));
            // The second image is decoded from the path returned by AppUtilities.toScreenshotPath
            // for the same file.
            readingsImage.setImageBitmap(BitmapFactory.decodeFile(AppUtilities.toScreenshotPath(path)));
            playButton.setVisibility(View.GONE);
        } else if (path.endsWith(".mp4")) {
            // MINI_KIND asks for a small frame. A null result simply leaves the image view empty.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            previewImage.setImageBitmap(bitmap);
            readingsImage.setImageDrawable(null);
        } else {
            previewImage.setImageDrawable(null);
            readingsImage.setImageDrawable(null);
        }
    }


}
