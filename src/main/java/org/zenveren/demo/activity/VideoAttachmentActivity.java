/*
 * Plays a video attachment. showAttachment attaches a media controller anchored to the video view,
 * sets filePath as the source and starts playback at once.
 */
package org.zenveren.demo.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import org.zenveren.demo.R;

/**
 * Plays a video attachment.
 */
public class VideoAttachmentActivity extends AttachmentViewerActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_attachment);
        videoView = (VideoView) findViewById(R.id.video);
        // The video view is bound first, so it is ready before the inherited attachment loading
        // starts.
        loadAttachment();
    }

    @Override
    protected void showAttachment() {
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(filePath);
        videoView.start();
    }
}
