package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatDelegate;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.solleria.jimbo.activity.CameraActivity;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.view.PostcardHelper;

public class RoutePostcardActivity extends CameraActivity {
    /**
     * Set from the intent extra in initServices and drawn onto the picture in processPicture.
     */
    protected String greetingsText;

    static {
        // Runs once when the class loads, so AppCompat can use vector drawables from resources
        // before this activity inflates any view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.base_route_postcard;
    }

    @Override
    protected FrameLayout findCameraPreviewHolderView() {
        return findViewById(R.id.camera_preview);
    }

    @Override
    protected View findPauseView() {
        return findViewById(R.id.pause_view);
    }

    @Override
    protected void initServices() {
        // The extra may be absent; the text view is only filled if the layout has one.
        greetingsText = getIntent().getStringExtra("nl.solleria.jimbo.route.postcard.title");
        TextView postcardTextView = findViewById(R.id.postcardText);
        if (postcardTextView != null) {
            postcardTextView.setText(greetingsText);
        }
    }

    @Override
    protected void processPicture(Bitmap bitmap, String fileName) {
        FileOutputStream outputStream = null;
        String outputFileName = null;
        try {
            File outputFile = new File(fileName);
            outputStream = new FileOutputStream(outputFile);
            Canvas canvas = new Canvas(bitmap);

            // The dimensions are meant for the preview, so they are scaled by the width ratio; a
            // 2000 px bitmap over a 1000 px preview gives scale 2, and a 12 px text size becomes
            // 24 px.
            float scale = (float) bitmap.getWidth() / cameraPreviewHolder.getWidth();
            int textSize = (int)(getResources().getDimensionPixelSize(R.dimen.postcard_text_size) * scale);
            int borderWidth = (int)(getResources().getDimensionPixelSize(R.dimen.postcard_border_width) * scale);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(borderWidth);
            Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(rect, paint);

            String text = this.greetingsText;
            
            String fontFilename = getResources().getString(R.string.postcardFont);
            Typeface typeFace = Typeface.createFromAsset(getAssets(), fontFilename);
            typeFace = Typeface.create(typeFace, Typeface.BOLD);

            TextPaint textPaint = PostcardHelper.postcardTextPaint(this, textSize, Color.WHITE, typeFace);
            // Both layouts wrap at the bitmap width minus two borders with the same settings, so
            // their lines break alike and the outline lines up under the fill.
            StaticLayout textLayout = new StaticLayout(text, textPaint, bitmap.getWidth() - borderWidth * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            TextPaint textOutlinePaint = PostcardHelper.postcardTextPaint(this, textSize, Color.BLACK, typeFace);
            textOutlinePaint.setStyle(Paint.Style.STROKE);
            textOutlinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.postcard_text_outline) * scale);
            StaticLayout textBorderLayout = new StaticLayout(text, textOutlinePaint, bitmap.getWidth() - borderWidth * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            // Text starts at half the bitmap width and one border width from the top.
            int xPos = (bitmap.getWidth() / 2);
            int yPos = borderWidth;

            // The outline is drawn first so the fill covers its inner half; restore undoes the
            // translation before the logo is placed.
            canvas.save();
            canvas.translate(xPos, yPos);
            textBorderLayout.draw(canvas);
            textLayout.draw(canvas);
            canvas.restore();

            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.postcard_logo);
            // Logo sits in the bottom-right corner, inset by one border width from both edges.
            canvas.drawBitmap(logoBitmap, bitmap.getWidth() - logoBitmap.getWidth() - borderWidth, bitmap.getHeight() - logoBitmap.getHeight() - borderWidth, null);

            // JPEG quality 90; the bitmap is recycled once written and must not be used
            // afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            bitmap.recycle();
            outputFileName = outputFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w("base_activity", "Error during image processing", e);
            // Any failure is logged, the file is closed and the postcard viewer is not started.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
            return;
        }
        // Reached only on success; the viewer class is the one mapped to "onViewPostcard".
        Class<?> showPostcardClass = jimboApplication.getActivityClass("onViewPostcard");
        Intent showPostcard = new Intent(this, showPostcardClass);
        showPostcard.putExtra("source", "file://" + outputFileName);
        startActivity(showPostcard);
    }

    @Override
    protected String getCameraPermissionExplanation() {
        return getResources().getString(R.string.explain_camera_permission);
    }

    @Override
    protected void initView() {
        super.initView();
        // Hides the switch-camera button when no front camera is found and the layout has the
        // button.
        if (getFrontFacingCameraId() == null && findViewById(R.id.switchCameraButton) != null) {
            findViewById(R.id.switchCameraButton).setVisibility(View.GONE);
        }
    }
}
