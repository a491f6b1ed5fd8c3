package nl.solleria.jimbo.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import nl.solleria.jimbo.util.DialogHelper;

/**
 * A base activity to extend the Jimbo default BaseActivity so that it can access pictures from
 * either front or back side camera. Handles both elements in the view and can switch between the
 * camera's when pressed on the camera view.
 */
public abstract class CameraActivity extends BaseActivity {

    protected static final String SELFIE_MODE = "nl.solleria.jimbo.camera.selfie";

    protected Camera camera;
    protected CameraSurfaceView preview;
    protected FrameLayout cameraPreviewHolder;
    protected View pauseView;
    protected boolean selfieMode = false;
    protected boolean takingPicture = false;
    protected Vibrator vibrator;

    /**
     * Get the content layer id with which to replace the current view.
     *
     * @return the content view id.
     */
    protected abstract int getContentViewId();

    /**
     * Handle the picture as can be retrieved from {@link #preview}.
     * Run on a background thread!
     *
     * @param bitmap the resulting bitmap to be taken care of.
     */
    protected abstract void processPicture(Bitmap bitmap, String absolutePath);

    /**
     * Initialise any services needed by this activity.
     */
    protected abstract void initServices();

    /**
     * Retrieve the {@link FrameLayout} to use for displaying the camera preview.
     *
     * @return the preview view.
     */
    protected abstract FrameLayout findCameraPreviewHolderView();

    /**
     * Retrieve the view to use as pause view (e.g. the view to display when the picture
     * is taken, but not processed yet).
     *
     * @return the pause view.
     */
    protected abstract View findPauseView();

    /**
     * Request code for the camera permission; onRequestPermissionsResult only handles results
     * carrying this value.
     */
    protected final int PERMISSION_REQUEST = 44;
    protected abstract String getCameraPermissionExplanation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewId());
        // The camera facing must be restored before initView so the matching camera is opened.
        if (savedInstanceState != null) {
            selfieMode = savedInstanceState.getBoolean(SELFIE_MODE);
        }

        // The permission request is asynchronous; without the grant, opening the camera below
        // fails and is logged, and initView runs again once it is granted.
        checkCameraPermission();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initServices();

        initView();
    }

    /**
     * Initialise the container view for the camera preview.
     */
    protected void initView() {
        // Opens the camera for the current selfieMode and attaches a new preview; also resets the
        // capture state.
        if (!checkCameraHardware(this)) {
            // TODO: give feedback?
            return;
        }

        try {
            Integer cameraId = getCameraId(selfieMode);
            if (cameraId != null) {
                // Camera.open throws when the camera is in use or the permission is missing; the
                // catch below keeps the activity running without a preview.
                camera = Camera.open(cameraId);
                // The old preview is detached from its holder first so the holder never shows two
                // previews.
                if (preview != null) {
                    cameraPreviewHolder.removeView(preview);
                }
                preview = new CameraSurfaceView(this, camera, cameraId, getWindowManager());
                cameraPreviewHolder = findCameraPreviewHolderView();
                cameraPreviewHolder.addView(preview);
            }
        } catch (Exception e){
            Log.w(TAG, "Error getting camera", e);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        pauseView = findPauseView();
        if (pauseView != null) {
            pauseView.setVisibility(View.GONE);
        }
        // Any capture in progress is forgotten, since a reopened camera cannot deliver its
        // picture.
        takingPicture = false;
    }

    /**
     * Takes one picture at a time; further taps are ignored until processing has finished.
     */
    public void takePicture(View view) {
        if(takingPicture || camera == null) {
            return;
        }

        // Set before takePicture so a second tap during capture is rejected; it is cleared on the
        // main thread once processing ends.
        takingPicture = true;
        vibrator.vibrate(50);
        pauseView.setVisibility(View.VISIBLE);

        camera.takePicture(null, null, new Camera.PictureCallback() {

            public void onPictureTaken(byte[] data, Camera camera) {
                // The JPEG bytes are handled off the main thread so decoding and saving do not
                // block the UI.
                new ProcessTask(CameraActivity.this).execute(data);
            }
        });
    }

    public void switchCamera(View view) {
        if(takingPicture || camera == null) {
            return;
        }

        vibrator.vibrate(50);
        // The camera must be released before the other one can be opened.
        selfieMode = !selfieMode;

        releaseCamera();
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored so the same camera facing is reopened after recreation.
        savedInstanceState.putBoolean(SELFIE_MODE, selfieMode);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selfieMode = savedInstanceState.getBoolean(SELFIE_MODE);
        // The camera opened for the old facing is released before opening the restored one.
        releaseCamera();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing on pause lets other apps use the camera while this activity is in the
        // background; onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initView();
            } else {
                DialogHelper.inform(this, getCameraPermissionExplanation());
            }
        }
    }

    /**
     * Checks whether the permission has been granted. If not, requests for the permission to be
     * granted by the system.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogHelper.confirm(this, getCameraPermissionExplanation(), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        ActivityCompat.requestPermissions(
                                CameraActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISSION_REQUEST);
                    }

                    @Override
                    public void deny() {
                        // Declining the explanation closes the activity, since it cannot work
                        // without the camera.
                        CameraActivity.this.finish();
                    }
                });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST);
            }
        }
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Get the camera id with which to get access to the camera.
     *
     * @param selfieMode
     *          Specifies whether to use a front facing camera (<code>true</code>) or a back facing
     *          one (<code>false</code>).
     *
     * @return the camera id for the camera, or <code>null</code> when no camera facing the
     * requested way is available. Can be used when the camera instance is requested (in
     * {@link Camera#open(int)} for instance.
     */
    public static Integer getCameraId(boolean selfieMode) {
        return selfieMode ? getFrontFacingCameraId() : getBackFacingCameraId();
    }

    /**
     * Get the ID of a front-facing (selfie) camera.
     *
     * @return The camera ID.
     */
    public static Integer getFrontFacingCameraId() {
        int cameraId;
        int cameraCount = Camera.getNumberOfCameras();
        // Returns the first matching id in index order; on devices with several front cameras the
        // others are never chosen.
        for ( cameraId = 0; cameraId < cameraCount; cameraId++ ) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo( cameraId, cameraInfo );
            if ( Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing ) {
                return cameraId;
            }
        }
        return null;
    }

    /**
     * Get the ID of a back-facing camera.
     *
     * @return The camera ID.
     */
    public static Integer getBackFacingCameraId() {
        int cameraId;
        int cameraCount = Camera.getNumberOfCameras();
        for ( cameraId = 0; cameraId < cameraCount; cameraId++ ) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo( cameraId, cameraInfo );
            if ( Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo.facing ) {
                return cameraId;
            }
        }
        return null;
    }

    /**
     * Stops the preview before releasing; camera is set to null so takePicture and switchCamera do
     * nothing until initView reopens it.
     */
    private void releaseCamera(){
        if (camera != null){
            if (preview != null) {
                preview.stopCameraPreview();
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Task class to process the taken picture with.
     *
     */
    private static class ProcessTask extends AsyncTask<byte[], String, String> {

        /**
         * Weak reference so a task still running does not keep a finished activity in memory.
         */
        private WeakReference<CameraActivity> activityReference;

        ProcessTask(CameraActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String  doInBackground(byte[]... params) {
            CameraActivity activity = activityReference.get();
            if (activity == null) {
                // TODO: fix
                return "missing activity reference";
            }

            try {
                File path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Each picture gets a new unique file in the app's pictures directory, so earlier
                // pictures are never overwritten.
                File pictureFile = File.createTempFile("postcard", ".jpg", path);

                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(params[0]);
                fos.close();

                String absolutePath = pictureFile.getAbsolutePath();
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Mutable so the decoded bitmap can be changed further.
                bitmapOptions.inMutable = true;
                Bitmap picture = BitmapFactory.decodeFile(absolutePath, bitmapOptions);

                Matrix matrix = new Matrix();
                // Rotates the raw sensor image to match how the screen was held when the picture
                // was taken.
                matrix.setRotate(activity.preview.getCameraRotation());
                if (activity.selfieMode) {
                    // Scaling after the rotation mirrors the result horizontally so a selfie
                    // matches what the preview showed.
                    matrix.postScale(-1, 1);
                }
                Bitmap result = Bitmap.createBitmap(picture,0,0,picture.getWidth(),picture.getHeight(),matrix, true);
                // The unrotated copy is freed right away; keeping two full-size bitmaps at once
                // risks running out of memory.
                picture.recycle();
                // Runs on the background thread, so implementations must not touch views directly.
                activity.processPicture(result, absolutePath);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.w(TAG, "Error accessing file: " + e.getMessage(), e);
            } finally {
                // Also after a failure, so a next picture can be taken. Views may only be changed
                // on the main thread, hence the post to the main looper.
                new Handler(activity.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                activity.takingPicture = false;
                                activity.pauseView.setVisibility(View.GONE);
                            }
                        });
            }
            return "image processed";
        }
    }
}
