/*
 * Plays one audio file, whose path comes from the AUDIOFILE intent extra, with a red waveform
 * visualizer and a seek bar bound to the music-stream volume. The play button's tag holds the
 * state: 0 while a player is active and 1 when stopped, and onClick, onPause and onComplete all
 * read or reset it. Starting goes through playFile, which creates a fresh MediaPlayer. Stopping
 * goes through releasePlayer, so each play session uses a new player.
 */
package com.vallalor.tti.tools.headphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.vallalor.tti.ProjectActivity;
import com.vallalor.tti.callback.CompletionListener;
import com.vallalor.tti.custom.VallalorVisualizationView;
import com.vallalor.tti.tools.headphone.wave.VolumeListener;
import com.vallalor.tti.tools.headphone.wave.VolumeMonitor;
import com.vallalor.tti.tools.headphone.wave.WaveformRenderer;
import com.obrenia.phoneworks.R;

import java.io.IOException;

public class PlayRecordedFileActivity extends ProjectActivity implements CompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView backButton, playButton, volumeLowIcon, volumeHighIcon;
    private SeekBar volumeSeekBar;
    private MediaPlayer mediaPlayer;
    private VolumeMonitor volumeObserver;
    String filePath;
    private AudioManager audioManager;

    /**
     * Keeps the seek bar in step with reported volume changes; setting the progress also runs
     * onProgressChanged, which writes the same level back to the stream.
     */
    VolumeListener volumeListener = new VolumeListener() {
        @Override
        public void onVolumeChanged(int volume) {
            volumeSeekBar.setProgress(volume);
        }
    };


    private VallalorVisualizationView visualizerView;


    private void setupVisualizer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(3f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);

        Paint peakPaint = new Paint();
        peakPaint.setStrokeWidth(6f);
        peakPaint.setAntiAlias(true);
        peakPaint.setColor(Color.RED);
        // The true argument makes the renderer reset its line colour to red before each frame.
        WaveformRenderer waveformRenderer = new WaveformRenderer(linePaint, peakPaint, true);

        visualizerView.addRenderer(waveformRenderer);
    }

    private void setupControls() {
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // Progress is set before setMax, so the bar's existing maximum clamps it. Because the
        // listener is already attached, this call also reaches onProgressChanged and sets the
        // music-stream volume.
        volumeSeekBar.setProgress(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    private void onPrepared(MediaPlayer mediaPlayer) {

        this.mediaPlayer.start();

    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        visualizerView.clearRenderers();
        visualizerView.setVisibility(View.INVISIBLE);

    }

    private void playFile(String audioFile) {
        // A new player is created on every call; onClick only calls this after the previous player
        // was released.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFile);
            // prepare() is synchronous. A failure here or in setDataSource is only logged, and the
            // method goes on to wire the callbacks and the visualizer.
            mediaPlayer.prepare();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(mediaPlayer -> {
            onPrepared(mediaPlayer);
        });

        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            onCompletion(mediaPlayer);

        });
        // Each call adds another WaveformRenderer, and the stop paths call clearRenderers so
        // renderers from earlier sessions do not pile up.
        visualizerView.linkMediaPlayer(mediaPlayer);
        setupVisualizer();

    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // stop() is called only while the player is playing; release() then frees it, and
            // nulling the field makes a second call a no-op.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onComplete() {
        visualizerView.clearRenderers();
        visualizerView.setVisibility(View.INVISIBLE);
        playButton.setBackgroundResource(R.drawable.audio_play);
        playButton.setTag(1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_sound:
                // Tag 0 means a session is active, so the click stops it; any other value starts a
                // fresh session on filePath.
                if (Integer.parseInt(playButton.getTag().toString()) == 0) {
                    releasePlayer();
                    playButton.setBackgroundResource(R.drawable.audio_play);
                    playButton.setTag(1);
                    visualizerView.clearRenderers();
                    visualizerView.setVisibility(View.INVISIBLE);
                } else {
                    playButton.setBackgroundResource(R.drawable.audio_pause);
                    playFile(filePath);
                    playButton.setTag(0);
                    visualizerView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.audio_player_back:
                visualizerView.clearRenderers();
                visualizerView.setVisibility(View.INVISIBLE);
                finish();
                break;
        }
    }

    void initViews() {
        playButton = (ImageView) findViewById(R.id.play_sound);
        backButton = (ImageView) findViewById(R.id.audio_player_back);
        volumeSeekBar = findViewById(R.id.seekBar_audio_player);
        visualizerView = (VallalorVisualizationView) findViewById(R.id.play_audio_file_wave);
        volumeLowIcon = findViewById(R.id.volume_level_start);
        volumeHighIcon = findViewById(R.id.volume_level_end);
        visualizerView.setVisibility(View.VISIBLE);
        playButton.setTag(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio_file);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeObserver = new VolumeMonitor(this, new Handler());
        volumeObserver.setListener(volumeListener);
        initViews();
        setupControls();
        // getExtras() must be non-null and hold AUDIOFILE before the first playFile call.
        filePath = this.getIntent().getExtras().getString("AUDIOFILE");
        playFile(filePath);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        visualizerView.clearRenderers();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while a session is active simulates a stop click, which releases the
        // player and resets the button.
        if (Integer.parseInt(playButton.getTag().toString()) == 0) {
            playButton.performClick();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Flags 0 changes the level without showing the system volume UI. The low icon is
        // highlighted only at zero.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        if (progress == 0) {
            volumeHighIcon.setAlpha(0.5f);
            volumeLowIcon.setAlpha(1f);
        } else {
            volumeHighIcon.setAlpha(1f);
            volumeLowIcon.setAlpha(0.5f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
