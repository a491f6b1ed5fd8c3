package nl.solleria.jimbo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import nl.solleria.common.R;

/**
 * Plays the video that the "source" extra names (a file:// or http URL) with the standard media
 * controls. With the "finishOnCompletion" extra the screen closes when the video has ended.
 */
public class ViewVideoActivity extends BaseActivity {

    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);
        videoView = findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        if (getIntent().getBooleanExtra("finishOnCompletion", false)) {
            videoView.setOnCompletionListener(player -> finish());
        }
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("source")));
        videoView.start();
    }
}
