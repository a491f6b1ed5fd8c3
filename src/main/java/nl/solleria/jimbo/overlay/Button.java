/*
 * Draws a button made of a rounded rectangle and a bitmap on a map canvas, and checks whether taps
 * land on it. Each button keeps an enabled flag and a pressed flag. draw picks the background
 * paint and the bitmap from these flags, and disabled overrides pressed. Drawing is skipped while
 * the canvas is scaled. The drawn position is relative to the canvas clip bounds, but isTargetted
 * compares raw touch coordinates with the stored rect.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class Button {

	/**
	 * Static scratch objects shared by every button and reused on each isDragging call, so no new
	 * matrix is allocated per frame.
	 */
	private static final Matrix canvasTransform_ = new Matrix();
	private static final float[] transformValues_ = new float[9];

	/**
	 * Converts 8 dp to pixels and truncates the result; at density 2.625 this gives 21.
	 */
	static int offset(Context context) {
		return (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Converts 4 dp to a float pixel radius, for example 10.5 at density 2.625.
	 */
	static float cornerRadius(Context context) {
		return 4 * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Hit area in view coordinates; its size comes from the enabled image only.
	 */
	private Rect rect;

	private float radius;

	private Bitmap enabledImage;

	private Bitmap disabledImage;

    private Bitmap pressedImage;

	private boolean enabled = true;
	private boolean pressed = false;

	private Paint enabledPaint;

	private Paint disabledPaint;

	private Paint pressedPaint;

	static Paint defaultEnabledPaint = new Paint();

	static Paint defaultDisabledPaint;

    static Paint defaultPressedPaint;

	static {
		defaultEnabledPaint.setAntiAlias(true);
		defaultEnabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		defaultEnabledPaint.setARGB(255, 255, 255, 255);
		defaultDisabledPaint = new Paint();
		defaultDisabledPaint.setAntiAlias(true);
		defaultDisabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		defaultDisabledPaint.setARGB(255, 100, 100, 100);
        defaultPressedPaint = new Paint();
        defaultPressedPaint.setAntiAlias(true);
        defaultPressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        defaultPressedPaint.setARGB(255, 192, 192, 192);
	}

	public Button(Bitmap enabledImage, Bitmap disabledImage, Bitmap pressedImage, int x, int y, float radius, Paint enabledPaint, Paint disabledPaint, Paint pressedPaint) {
		this.rect = new Rect(x, y, x + enabledImage.getWidth(), y + enabledImage.getHeight());
		this.enabledImage = enabledImage;
		this.disabledImage = disabledImage;
        this.pressedImage = pressedImage;
		this.enabledPaint = enabledPaint;
		this.disabledPaint = disabledPaint;
        this.pressedPaint = pressedPaint;
		this.radius = radius;
	}


	/**
	 * Uses one bitmap for all three states, so only the background paint shows the state.
	 */
	public Button(Bitmap image, int x, int y, float radius) {
		this(image, image, image, x, y, radius, defaultEnabledPaint, defaultDisabledPaint, defaultPressedPaint);
	}

	private static Matrix bitmapTransform_ = new Matrix();

	// The canvas is scaled while the map is being pinch-zoomed.
	static boolean isDragging(Canvas canvas) {
		canvas.getMatrix(canvasTransform_);
		canvasTransform_.getValues(transformValues_);
		return transformValues_[Matrix.MSCALE_X] != 1;
	}

	public void draw(Canvas canvas) {
		if (isDragging(canvas)) return;

		// getClipBounds returns a new Rect, so shifting it leaves the canvas untouched, and the
		// button's corner is placed relative to the clip's top-left. Example: a clip starting at
		// (100, 50) and a rect at left 16, top 500, 48 pixels square gives a drawn box from (116,
		// 550) to (164, 598).
		final Rect tmpRect = canvas.getClipBounds();
		tmpRect.offset(rect.left, rect.top);
		tmpRect.right = tmpRect.left + rect.width();
		tmpRect.bottom = tmpRect.top + rect.height();
		// The bitmap is drawn unscaled at the same corner as the background.
		bitmapTransform_.setTranslate(0, 0);
		bitmapTransform_.postTranslate(tmpRect.left, tmpRect.top);
		canvas.drawRoundRect(new RectF(tmpRect), radius, radius, enabled ? (pressed ? pressedPaint : enabledPaint) : disabledPaint);
		canvas.drawBitmap(enabled ? (pressed ? pressedImage  : enabledImage) : disabledImage, bitmapTransform_, null);
	}

	public Rect getRect() {
		return rect;
	}

	public boolean isTargetted(MotionEvent e) {
		return rect.contains((int) e.getX(), (int) e.getY());
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public void enableIf(boolean enable) {
		if (enable) enable();
		else disable();
	}

	public boolean isEnabled() {
		return enabled;
	}

    public boolean isPressed()  {  return pressed; }

    public void setPressed(boolean b) {
        pressed = b;
    }
}
