package nl.solleria.jimbo.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import nl.solleria.common.R;

/**
 * Plays the audio that the "source" extra names (a file:// or http URL) while the screen is open.
 * With the "finishOnCompletion" extra the screen closes when the audio has ended.
 */
public class ViewAudioActivity extends BaseActivity {

    protected static final String TAG = "viewAudio";

    protected MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_audio);
        mediaPlayer = new MediaPlayer();
        if (getIntent().getBooleanExtra("finishOnCompletion", false)) {
            mediaPlayer.setOnCompletionListener(player -> finish());
        }
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("source")));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + getIntent().getStringExtra("source"), e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }
}
