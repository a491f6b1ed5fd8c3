/*
 * Shows the preview of a camera that the caller has already opened, on a SurfaceView whose holder
 * callback is registered in the constructor. Each time the surface reports a size, surfaceChanged
 * stops the preview and applies continuous focus, a preview size fitted to the surface and the
 * widest picture size. It then sets the display orientation derived from the screen rotation and
 * the device's natural orientation, and restarts the preview. getCameraRotation separately turns
 * the sensor orientation and screen rotation into the angle a captured image must be rotated by.
 * The camera is opened and released outside this class; this view only stops and starts its
 * preview.
 */
package nl.solleria.jimbo.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * Handles setting and maintenance of the camera preview.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String LOG_TAG = "CAMERASURFACEVIEW";

    protected SurfaceHolder surfaceHolder;
    protected Camera camera;
    /**
     * Filled once in the constructor from the camera id; getCameraRotation reads its facing and
     * orientation.
     */
    protected Camera.CameraInfo cameraInfo;
    protected WindowManager windowManager;

    public CameraSurfaceView(Context context, Camera camera, int cameraId, WindowManager windowManager) {
        super(context);

        this.camera = camera;
        this.cameraInfo = new Camera.CameraInfo();
        // The id must be the one the camera was opened with, or the facing and orientation used
        // later describe another camera.
        Camera.getCameraInfo(cameraId, cameraInfo);
        this.windowManager = windowManager;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        // Without this registration surfaceChanged is never called, and the preview is never
        // configured or started.
        surfaceHolder.addCallback(this);
    }

    /**
     * The angle is in degrees as reported by the camera parameters, and is 0 when no camera is
     * set.
     */
    public float getHorizontalViewAngle() {
        return camera != null ? camera.getParameters().getHorizontalViewAngle() : 0;
    }

    public float getVerticalViewAngle() {
        return camera != null ? camera.getParameters().getVerticalViewAngle() : 0;
    }

    /**
     * At rotation 0 or 180 the vertical angle is returned, at 90 or 270 the horizontal one, and 0
     * for any other value.
     */
    public float getViewAngle() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return getVerticalViewAngle();
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return getHorizontalViewAngle();
        } else {
            return 0;
        }
    }

    /**
     * Replaces only the camera reference; cameraInfo still describes the camera id given to the
     * constructor.
     */
    public void setCamera(android.hardware.Camera camera) {
        this.camera = camera;
    }

    /**
     * Looks up the angle from a fixed table keyed by the natural orientation and the current
     * rotation. The sensor orientation and facing in cameraInfo are not used. For example, a
     * portrait-natural device at ROTATION_90 gets 0, and at ROTATION_0 gets 90.
     */
    public int getCameraDisplayOrientation() {
        int screenRotation = windowManager.getDefaultDisplay().getRotation();
        // The argument is passed along, but getDeviceDefaultOrientation reads the rotation again
        // itself.
        int defaultDeviceOrientation = getDeviceDefaultOrientation(screenRotation);

        Log.d("CSV", "screenRotation:" + screenRotation + ", defaultDeviceOrientation: " + defaultDeviceOrientation);

        switch (defaultDeviceOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        return 0;
                    case Surface.ROTATION_90:
                        return 270;
                    case Surface.ROTATION_180:
                        return 180;
                    case Surface.ROTATION_270:
                    default:
                        return 90;
                }
            case Configuration.ORIENTATION_PORTRAIT:
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        return 90;
                    case Surface.ROTATION_90:
                        return 0;
                    case Surface.ROTATION_180:
                        return 270;
                    case Surface.ROTATION_270:
                    default:
                        return 180;
                }
            // getDeviceDefaultOrientation returns only LANDSCAPE or PORTRAIT, so this branch is
            // not reached from here.
            default:
                return 90;
        }
    }

    /**
     * The Surface rotation constants are 0 to 3, so degrees is 0, 90, 180 or 270. For example, a
     * back camera with sensor orientation 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A
     * front camera with orientation 270 at the same rotation gives (270 + 90) % 360 = 0.
     */
    public int getCameraRotation() {
        int screenRotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 90 * screenRotation;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            return (cameraInfo.orientation + degrees) % 360;
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative, because Java's % keeps
            // the sign of a negative left operand.
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Attempt to get the "natural" orientation which for many phones and tablets is the portrait orientation.
     * The current display rotation is read from the window manager.
     *
     * @return the natural orientation.
     */
    public int getDeviceDefaultOrientation(int screenRotation) {

        // The screenRotation parameter is ignored; the rotation is read here.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Configuration config = getResources().getConfiguration();

        int deviceDefaultOrientation;

        // A landscape configuration at rotation 0 or 180 means the unrotated device is landscape.
        // So does a portrait configuration at 90 or 270. Every other combination counts as
        // portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            deviceDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            deviceDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        return deviceDefaultOrientation;
    }

    /**
     * The width and height are the surface size in pixels, and are handed to setPreviewSize.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Nothing is configured until the holder has a surface.
        if (surfaceHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        if (camera != null) {
            // stop preview before making changes
            try {
                // Parameters and display may not be changed while a preview runs, so it is stopped
                // first.
                camera.stopPreview();
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview
            }

            // set preview size and make any resize, rotate or
            // reformatting changes here

            // start preview with new settings
            try {

                Camera.Parameters parameters = camera.getParameters();
                // Only set on the local parameters object; it reaches the camera through
                // setParameters in the block below.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                // If any of these fail, none of the new parameters are applied, including the
                // focus mode, and the preview still starts with the previous ones; the failure is
                // logged.
                try {
                    setPreviewSize(parameters, w, h);
                    setPictureSize(parameters);
                    camera.setParameters(parameters);
                } catch(Exception e){
                    Log.w("CSV", "Error setting camera parameters " + e.getMessage(), e);
                }
                // A failure in any of these three calls is logged, and the preview is then left
                // stopped.
                camera.setPreviewDisplay(surfaceHolder);
                camera.setDisplayOrientation(getCameraDisplayOrientation());
                camera.startPreview();

            } catch (Exception e){
                Log.w("CSV", "Error starting preview " + e.getMessage(), e);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Both helpers do nothing when no camera is set.
     */
    public void stopCameraPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void startCameraPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Picks the widest supported size. With an empty list, get(0) throws, and the catch in
     * surfaceChanged logs it so that no new parameters are applied.
     */
    private void setPictureSize(Camera.Parameters parameters) {
        // set the max picture size or parameters have no effect
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size largestSize = sizes.get(0);

        // Only widths are compared, and among equal widths the earliest size is kept.
        for (int i = 0; i < sizes.size(); ++i) {
            if (sizes.get(i).width > largestSize.width) {
                largestSize = sizes.get(i);
            }
        }

        parameters.setPictureSize(largestSize.width, largestSize.height);
    }

    /**
     * At rotation 0 or 180 the surface sides are swapped, so width is the longer side of a
     * portrait surface. For example, 1080x1920 becomes width 1920 and height 1080, a ratio of
     * about 1.778.
     */
    private void setPreviewSize(Camera.Parameters parameters, int w, int h) {
        int screenRotation = windowManager.getDefaultDisplay().getRotation();
        int width = w;
        int height = h;

        if (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) {
            width = h;
            height = w;
        }

        // cycle through the sizes to find the best for the screen
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        float screenAspectRatio = (float) width / height;
        float previewAspectRatio = 0;

        int elementWidth = 0;
        int elementHeight = 0;

        Log.d(LOG_TAG, "Screen resolution width:" + width + " height:" + height + " aspect ratio:" + screenAspectRatio);

        for (Camera.Size size : previewSizes) {
            float sizeRatio = (float) size.width / size.height;

            Log.d(LOG_TAG, "Candidate camera element: w:" + size.width + " h:" + size.height + " aspect ratio:" + sizeRatio);

            // This reduces to sizeRatio >= previewAspectRatio. Since the chosen ratio starts at 0,
            // the first size that fits the width always qualifies, and later ones must match or
            // exceed its ratio, not exceed the width, and be at least as wide. Trace for width
            // 1920 over [1280x720, 640x480, 1920x1080]: 1280x720 is taken at 1.778, 640x480 at
            // 1.333 is skipped, and 1920x1080 at 1.778 replaces it.
            if (screenAspectRatio - sizeRatio <= screenAspectRatio - previewAspectRatio) {
                if (size.width <= width && size.width >= elementWidth) {
                    elementWidth = size.width;
                    elementHeight = size.height;
                    previewAspectRatio = sizeRatio;
                }
            }
        }

        Log.d(LOG_TAG, "Chosen camera element: w:" + elementWidth + " h:" + elementHeight + " aspect ratio:" + previewAspectRatio);

        // When every supported size is wider than the computed width, the first listed size is
        // used.
        if ((elementWidth == 0) || (elementHeight == 0)) {
            Log.d(LOG_TAG, "Using the default camera parameters!");
            elementWidth = previewSizes.get(0).width;
            elementHeight = previewSizes.get(0).height;
        }

        // Supported sizes are in the sensor's landscape frame in every rotation, so the chosen one
        // is set as listed; setDisplayOrientation turns the preview upright.
        parameters.setPreviewSize(elementWidth, elementHeight);
    }
}
