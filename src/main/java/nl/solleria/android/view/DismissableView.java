/*
 * Provides a FrameLayout that can fade itself out and back in, tracking in dismissed whether it is
 * currently hidden. getTapAndFlingListener builds a gesture-backed touch listener that the caller
 * attaches to a view. A confirmed single tap or a fast enough horizontal fling on that view then
 * calls dismiss(true). Animated changes run for 500 ms and end in hide() or show(), which set the
 * final visibility, alpha and flag.
 */
package nl.solleria.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A hint view that can be dismissed by tap or fling gestures.
 *
 */
public class DismissableView extends FrameLayout {
	protected boolean dismissed;

	public DismissableView(Context context) {
		super(context);
		init(context);
	}

	public DismissableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DismissableView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DismissableView(Context context, AttributeSet attrs, int defStyleAttr,
						   int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	protected void init(Context context) {
		dismissed = false;
	}

	public View.OnTouchListener getTapAndFlingListener() {
		// Each call makes a new GestureDetector, so listeners returned by separate calls keep
		// separate gesture state.
		final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	protected void hide() {
		setVisibility(View.GONE);
		setAlpha(0.0f);
		dismissed = true;
	}

	protected void show() {
		setVisibility(View.VISIBLE);
		setAlpha(1.0f);
		dismissed = false;
	}

	public void dismiss(boolean animate) {
		// withEndAction needs API 16, so older devices always take the instant path.
		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			animate().alpha(0.0f)
					.setDuration(500)
					.withEndAction(new Runnable() {
						public void run() {
							hide();
						}
					})
					.start();
		} else {
			// Alpha is left as it was here; show(true) copes with that by resetting alpha to 0
			// whenever dismissed is set.
			setVisibility(View.GONE);
			dismissed = true;
		}
	}

	public void show(boolean animate) {
		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Starting a dismissed view at alpha 0 makes it fade in from invisible rather than
			// appear at its old alpha.
			if (dismissed) {
				setAlpha(0.0f);
				setVisibility(View.VISIBLE);
			}
			animate().alpha(1.0f)
					.setDuration(500)
					.withEndAction(new Runnable() {
						public void run() {
							show();
						}
					})
					.start();
		} else {
			show();
		}
	}

	public static final String TAG = "HintView";

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(TAG, "Fling event: " + e1 + ", " + e2 + ", " + velocityX + ", " + velocityY);
			// Only horizontal travel counts: for example 150 px at 300 px/s dismisses, while 150
			// px at 100 px/s, or any purely vertical swipe, returns false.
			if (Math.abs(e2.getX()-e1.getX()) > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				dismiss(true);
				return true;
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "Tap confirmed: " + e);
			dismiss(true);
			return true;
		}
	}
}
