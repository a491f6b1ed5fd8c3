/*
 * Shows a finished postcard image and lets the user share it or save it to the device's picture
 * collection. Both the share and save buttons start a PrepareMediaTask. On a worker thread, it
 * decodes the file named by the "source" intent extra, inserts it into the media store and hands
 * the new content Uri to a callback on the main thread. Write permission is checked on create and
 * again before each save. A grant calls initView, a refusal shows an explanation, and declining
 * the rationale dialog finishes the activity.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.BaseViewImageActivity;
import nl.solleria.jimbo.util.DialogHelper;

public class RoutePostcardResultActivity extends BaseViewImageActivity {
    /**
     * Request code for the write-permission request; onRequestPermissionsResult only acts on
     * results that carry this code.
     */
    protected final int PERMISSION_REQUEST = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkWritePermission();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.base_route_postcard_result;
    }

    /**
     * Sends the stored image with ACTION_SEND through a chooser so the user picks the target app.
     * If storing fails the callback never runs, so no chooser opens and only the failure snackbar
     * from saveImageToMedia appears.
     */
    public void share(View view) {
        Snackbar.make(findViewById(android.R.id.content), R.string.prepare_camera_result, Snackbar.LENGTH_LONG).show();
        new PrepareMediaTask(this, new ImagePreparedCallback() {
            @Override
            public void imagePrepared(Uri imageUri) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // The read grant lets the receiving app open the media store Uri it is handed.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.postcard_share)));
            }
        }).execute();
    }

    /**
     * Storing the image is the whole action here; the callback only confirms it to the user.
     */
    public void save(View view) {
        Snackbar.make(findViewById(android.R.id.content), R.string.prepare_camera_result, Snackbar.LENGTH_LONG).show();
        new PrepareMediaTask(this, new ImagePreparedCallback() {
            @Override
            public void imagePrepared(Uri imageUri) {
                Snackbar.make(findViewById(android.R.id.content), R.string.camera_image_saved, Snackbar.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Only the path part of the "source" Uri is decoded, so it must point to a local file. Returns
     * the media store's Uri for the new image, or null when the image could not be stored.
     */
    protected Uri saveImageToMedia() {
        // Called on the task's worker thread; a dialog that the check shows needs the main thread.
        runOnUiThread(this::checkWritePermission);
        // The DCIM/Camera folder is created before inserting, so the media store has a camera
        // folder to write into.
        fixMediaDir();
        Uri sourceImageUrl = Uri.parse(getIntent().getStringExtra("source"));
        Bitmap bitmap = BitmapFactory.decodeFile(sourceImageUrl.getPath());
        // The postcard title string serves as both the image title and its description.
        String mediaLocationUrl = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getResources().getString(R.string.postcard_title) , getResources().getString(R.string.postcard_title));
        // insertImage returns null when the source cannot be read or the media store refuses it.
        if (mediaLocationUrl == null) {
            runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), R.string.postcard_not_prepared, Snackbar.LENGTH_LONG).show());
            return null;
        }
        return Uri.parse(mediaLocationUrl);
    }

    protected String getExternalWritePermissionExplanation() {
        return getResources().getString(R.string.explain_write_external_permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, is treated the same as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initView();
            } else {
                DialogHelper.inform(this, getExternalWritePermissionExplanation());
            }
        }
    }

    /**
     * Has three outcomes. If permission is already granted, nothing happens. If a rationale is
     * due, a confirm dialog opens: confirming requests the permission and declining finishes the
     * activity. Otherwise the permission is requested directly. Each request's answer arrives in
     * onRequestPermissionsResult.
     */
    public final void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogHelper.confirm(this, getExternalWritePermissionExplanation(), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void confirm() {
                            ActivityCompat.requestPermissions(RoutePostcardResultActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST);
                    }

                    @Override
                    public void deny() {
                        finish();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST);
            }
        }
    }

    /**
     * Creates DCIM/Camera under the external storage root when it is missing. The result of mkdirs
     * is not checked, so a failed creation goes unnoticed here.
     */
    public final void fixMediaDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            File mediaStorageDir = new File(sdcard, "DCIM/Camera");
            if (!mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }
        }
    }

    /**
     * Static, and holds the activity only weakly, so a running task does not keep a closed
     * activity in memory. Its result string is "missing activity" when the activity is gone and
     * "done" otherwise.
     */
    private static class PrepareMediaTask extends AsyncTask<Void, Void, String> {
        private WeakReference<RoutePostcardResultActivity> activityReference;
        private ImagePreparedCallback callback;

        PrepareMediaTask(RoutePostcardResultActivity context, ImagePreparedCallback callback) {
            activityReference = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            RoutePostcardResultActivity activity = activityReference.get();
            // With the activity collected, nothing is stored and the callback never runs.
            if (activity == null) {
                return "missing activity";
            }

            Uri imageUri = activity.saveImageToMedia();
            // The callbacks show a snackbar or start an activity, which belongs on the main thread.
            if (imageUri != null) {
                activity.runOnUiThread(() -> callback.imagePrepared(imageUri));
            }

            return "done";
        }
    }

    /**
     * Receives the content Uri of the stored image; it is only invoked on the main thread and
     * never with null.
     */
    private interface ImagePreparedCallback {
        void imagePrepared(Uri imageUri);
    }
}
