/*
 * Plays the video whose location arrives in the "url" extra inside a VideoView, covered by a
 * thumbnail and a play button until playback starts. onCreate builds the thumbnail, points both
 * overlay views at onClick, and attaches a MediaController. The completion listener and onPause
 * bring the overlay back, the latter by reusing the click toggle, and onDestroy recycles the
 * thumbnail. The overlay visibility and the VideoView's playing state are kept in step only
 * through onClick and the completion listener.
 */
package com.vallalor.tti.history;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class VideoViewActivity extends AppCompatActivity implements View.OnClickListener, MediaController.MediaPlayerControl {

    private VideoView videoView;
    /**
     * Kept as a field so onDestroy can recycle it.
     */
    private Bitmap thumbnail;
    private Button playButton;
    private ImageView previewImage;

    @Override
    public void onClick(View v) {
        // One tap target toggles playback. Pausing shows the overlay again, and starting hides it
        // so the video is visible.
        if (v.getId() ==  R.id.bt_play || v.getId() ==  R.id.previewImage)
            if  (videoView.isPlaying())  {
                previewImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                // pause keeps the player, so the next tap resumes the video.
                videoView.pause();
            } else {
                previewImage.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        // MINI_KIND asks for a small frame from the file at url. If no frame can be read the
        // result is null, the image view stays blank, and onDestroy skips recycling.
        thumbnail = ThumbnailUtils.createVideoThumbnail(url,
                MediaStore.Video.Thumbnails.MINI_KIND);
        previewImage = (ImageView) findViewById(R.id.previewImage);
        previewImage.setImageBitmap(thumbnail);
        previewImage.setOnClickListener(this);

        playButton = (Button) findViewById(R.id.bt_play);
        playButton.setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.videoview);
        // The same string serves as a file path for the thumbnail and is parsed as a URI for the
        // player.
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        MediaController mediaController = new  MediaController(this);
        // Anchoring places the controller's on-screen controls relative to the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        // When playback ends the overlay reappears, so the next tap goes through onClick's start
        // branch.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                previewImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a failed thumbnail and repeated destruction.
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reuses the click toggle to pause playback when the screen leaves the foreground.
        if (videoView.isPlaying())
            playButton.performClick();
    }

    /**
     * The MediaPlayerControl overrides from here on do nothing and return 0 or false. onClick and
     * onPause query videoView directly for playback state.
     */
    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int pos) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
