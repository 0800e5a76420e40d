/*
 * Plays the attachment's audio as soon as its file is available and lets one button toggle between
 * pause and play.
 */
package org.zenveren.demo.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.zenveren.demo.R;
import org.zenveren.demo.util.GuiUtil;

/**
 * Plays an audio attachment; the button pauses and plays it again.
 */
public class AudioAttachmentActivity extends AttachmentViewerActivity implements View.OnClickListener {

    private ImageButton playPauseButton;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_attachment);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(this);
        // Disabled until showAttachment has created and started the player, so onClick never runs
        // with a null player.
        playPauseButton.setEnabled(false);
        loadAttachment();
    }

    @Override
    protected void showAttachment() {
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            // prepare() is synchronous, so playback starts only once the file is ready. Any
            // failure, such as an unreadable file, ends in an error message and leaves the button
            // disabled.
            player.prepare();
            player.start();
            playPauseButton.setEnabled(true);
        } catch (Exception e) {
            GuiUtil.showError(this, "Could not play the audio. " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View view) {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // player is null when showAttachment never ran.
            player.release();
        }
        super.onDestroy();
    }
}
