/*
 * Robolectric tests for the walk postcard: the camera screen, the result screen it starts, and
 * sharing and saving the picture. The class-level @Config installs JpegCamera and SavedBitmap for
 * every test. JpegCamera gives the picture callback a real JPEG and records the last camera
 * parameters. SavedBitmap records how the last compressed bitmap was built, so tests can read the
 * rotation and mirroring after a picture is taken. cameras() runs before each test to register a
 * camera feature, two permissions and two cameras, and open() then starts the camera screen with
 * the postcard title.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import nl.solleria.jimbo.activity.CameraSurfaceView;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.route.activity.WalkRouteTest.assertShows;
import static nl.solleria.jimbo.route.activity.WalkRouteTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The postcard from a walk: the camera screen started as the walking maps' menu starts it, on
 * Robolectric's camera with a back camera (sensor turned 90 degrees) and a front one (270).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoutePostcardTest.JpegCamera.class, RoutePostcardTest.SavedBitmap.class})
public class RoutePostcardTest {

    // Passed as the postcard title extra by open() and expected back as the greeting text over the
    // preview.
    static final String TITLE = "Groeten van Texel: dunes and lighthouse";

    /** Robolectric's camera hands the picture callback no bytes; this one hands it a 640x480 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Never calls the shutter or raw callbacks; it calls the JPEG callback directly, on the
         * calling thread, before takePicture returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // A landscape 640x480 image, so after the back camera's 90 degree turn the saved
                // picture measures 480x640, as the first test checks.
                ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (IOException e) {
                // ImageIO.write declares IOException, which this overriding method cannot throw,
                // so it is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
            // The second argument, the camera, is passed as null.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }

        /**
         * Static so tests can read it without the shadow instance; each setParameters call
         * overwrites it, and nothing resets it between tests.
         */
        static Camera.Parameters set;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            set = parameters;
            // Delegates to ShadowCamera so the parameters are still stored as Robolectric's shadow
            // stores them.
            super.setParameters(parameters);
        }
    }

    /** Robolectric's surface holder has no surface, so a preview never takes its sizes; this one has. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * Each getSurface call returns a new Surface over a new SurfaceTexture with texture name
         * 0, so the holder reports a surface.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };

        /**
         * Returns the same holder on every call, so preview.getHolder() in the test is the holder
         * this shadow handed out.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Keeps how the last bitmap saved was made (Robolectric's bitmaps describe their making). */
    @Implements(Bitmap.class)
    public static class SavedBitmap extends ShadowLegacyBitmap {
        /**
         * Overwritten by every compress call, so after a picture it describes the last bitmap
         * written, not the first.
         */
        static String description;

        @Implementation
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // Read before the real compress, while this shadow still belongs to the bitmap being
            // saved.
            description = getDescription();
            return super.compress(format, quality, stream);
        }
    }

    // Camera 0 faces back with its sensor at 90 degrees, camera 1 faces front at 270; the selfie
    // test later clears these and adds only camera 0.
    @Before
    public void cameras() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    @Test
    public void takesAPostcardOnTheWalkAndSharesAndSavesIt() {
        // setup() takes the screen through create, start and resume, so the camera is already
        // open.
        RoutePostcardActivity camera = open().get();
        // the back camera's preview, the greeting over it
        FrameLayout preview = camera.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraSurfaceView);
        // With two cameras registered, the screen opens id 0, the back one, first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(TITLE, ((TextView) camera.findViewById(R.id.postcardText)).getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.switchCameraButton).getVisibility());

        click(camera, R.string.postcard_take_picture);
        // The pause view shows at once after the click and must be gone again later, once the
        // picture has been handled.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.pause_view).getVisibility());
        // await keeps running the main looper until the result screen's intent has been started.
        Intent shown = await(() -> shadowOf(camera).getNextStartedActivity());
        assertEquals(app().getIntentForActivity("onViewPostcard").getComponent(), shown.getComponent());
        // the JPEG turned upright, with the logo in its corner
        String source = shown.getStringExtra("source");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size; the source extra is a URI string, and getPath
        // turns it into a file path.
        BitmapFactory.decodeFile(Uri.parse(source).getPath(), size);
        assertEquals(480 + "x" + 640, size.outWidth + "x" + size.outHeight);
        // Back camera: a 90 degree rotation with no mirroring afterwards.
        assertTrue(SavedBitmap.description, SavedBitmap.description.contains("set={rotate=90.0}, post=[]"));
        assertTrue(SavedBitmap.description, SavedBitmap.description.contains("drawable/postcard_logo"));
        await(() -> camera.findViewById(R.id.pause_view).getVisibility() == View.GONE);

        // The result screen is built from the very intent the camera screen started, as the system
        // would start it.
        RoutePostcardResultActivity result = Robolectric.buildActivity(RoutePostcardResultActivity.class, shown).setup().get();
        ImageView image = result.findViewById(R.id.image);
        // Each round idles the main looper 300 ms more, on top of await's own step, until the
        // image view holds a drawable.
        await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return image.getDrawable();
        });

        click(result, R.string.menu_share);
        // Sharing first shows the prepare_camera_result text, then starts a chooser.
        assertShows(result, R.string.prepare_camera_result);
        Intent chooser = await(() -> shadowOf(result).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app().getString(R.string.postcard_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri media = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a MediaStore external images URI rather than a file URI.
        assertTrue(media.toString(), media.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        click(result, R.string.postcard_save);
        // Polls the whole window until some view shows the camera_image_saved text.
        await(() -> {
            ShadowLooper.idleMainLooper();
            List<View> found = new ArrayList<>();
            WalkRouteTest.find(result.getWindow().getDecorView(), R.string.camera_image_saved, found);
            return !found.isEmpty();
        });
    }

    @Test
    public void aSelfieIsMirroredAndStaysSelfieWhenTheScreenIsRecreated() {
        ActivityController<RoutePostcardActivity> controller = open();
        // Switches to camera 1, the front one.
        click(controller.get(), R.string.postcard_switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // recreate() destroys and rebuilds the screen; camera 1 being reopened shows the choice
        // survives it.
        controller.recreate();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(controller.get(), R.string.postcard_take_picture);
        await(() -> shadowOf(controller.get()).getNextStartedActivity());
        // Front camera: rotate 270, then mirror horizontally with an x scale of -1.
        assertTrue(SavedBitmap.description, SavedBitmap.description.contains("set={rotate=270.0}, post=[scale -1.0 1.0]"));

        // a device with only a back camera offers no switch
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        assertEquals(View.GONE, open().get().findViewById(R.id.switchCameraButton).getVisibility());
    }

    @Test
    @Config(shadows = ShownSurfaceView.class)
    public void thePortraitPreviewTakesASupportedSize() {
        FrameLayout holder = open().get().findViewById(R.id.camera_preview);
        CameraSurfaceView preview = (CameraSurfaceView) holder.getChildAt(0);
        // Called directly with a portrait 480x800 RGBA surface, as the system would call it when
        // the surface appears.
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 480, 800);
        Camera.Size size = JpegCamera.set.getPreviewSize();
        // The preview size chosen must be one of the supported sizes in the same parameters, not
        // the raw 480x800.
        assertTrue(size.width + "x" + size.height, JpegCamera.set.getSupportedPreviewSizes().contains(size));
    }

    @Test
    public void aPictureCanBeTakenAfterAPauseAndAgainAfterAFailedSave() throws IOException {
        ActivityController<RoutePostcardActivity> controller = open();
        RoutePostcardActivity camera = controller.get();
        View pause = camera.findViewById(R.id.pause_view);
        // A pause and resume before the picture, so the camera must be reopened on resume.
        controller.pause().resume();
        // a file in the place of the pictures folder: the picture cannot be saved
        File pictures = camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The pictures directory is replaced by an empty file of the same name; the assertion also
        // checks that both steps worked.
        assertTrue(pictures.delete() && pictures.createNewFile());
        click(camera, R.string.postcard_take_picture);
        // The pause view shows, then goes once the save fails; a second click showing it again
        // proves the screen still takes pictures.
        assertEquals(View.VISIBLE, pause.getVisibility());
        await(() -> pause.getVisibility() == View.GONE);
        click(camera, R.string.postcard_take_picture);
        assertEquals(View.VISIBLE, pause.getVisibility());
    }

    @Test
    public void aRefusedPermissionIsExplainedAgainAndAPictureThatCannotBeReadIsReported() {
        // Storage permission is denied and a rationale is asked for, so saving must explain before
        // asking again.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // as on a device, a file that is not there decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The result screen is started directly with a source file that does not exist.
        Intent shown = app().getIntentForActivity("onViewPostcard").putExtra("source", "file:///nowhere/postcard.jpg");
        RoutePostcardResultActivity result = Robolectric.buildActivity(RoutePostcardResultActivity.class, shown).setup().get();

        click(result, R.string.postcard_save);
        await(() -> {
            List<View> found = new ArrayList<>();
            WalkRouteTest.find(result.getWindow().getDecorView(), R.string.postcard_not_prepared, found);
            return !found.isEmpty();
        });
        // Counts every alert dialog shown during the test.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    // Maps onPostcard to its intent through the app, adds the title and runs setup; the controller
    // is returned so tests can pause, resume or recreate.
    static ActivityController<RoutePostcardActivity> open() {
        Intent intent = app().getIntentForActivity("onPostcard").putExtra(ActivityConstants.POSTCARD_TITLE, TITLE);
        return Robolectric.buildActivity(RoutePostcardActivity.class, intent).setup();
    }

    // Orientation is the sensor's turn in degrees, which the screen uses to turn the saved picture
    // upright.
    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
