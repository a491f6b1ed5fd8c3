/*
 * Stacks its children in a FrameLayout and cycles through them, fading the current child to alpha
 * 0 and the next to alpha 1. A java.util.Timer fires every autoFadeTime ms and posts fadeToNext to
 * the UI thread. Every layout pass resets viewIndex, so the cycle starts again at the first child.
 * setImageURIs fills the view with Picasso-loaded ImageViews, and the timer is cancelled on detach
 * and recreated on reattach.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A view that fades between images using animation.
 *
 */
public class CrossfadeView extends FrameLayout {
	protected int autoFadeTime;
	protected int fadeAnimationTime;
	protected Timer timer;
	protected View currentView = null;
	protected int viewIndex;

	protected static final int AUTO_FADE_TIME = 5000;
	protected static final int FADE_ANIMATION_TIME = 1000;

	public CrossfadeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CrossfadeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossfadeView);
		// Both times are in milliseconds and default to 5000 and 1000; autoFadeTime must be
		// positive, since Timer.schedule rejects a period of zero or less.
		autoFadeTime = a.getInteger(R.styleable.CrossfadeView_autoFadeTime, AUTO_FADE_TIME);
		fadeAnimationTime = a.getInteger(R.styleable.CrossfadeView_fadeAnimationTime, FADE_ANIMATION_TIME);
		a.recycle();

		addAutoScrollTimer();
	}

	// Restarts the crossfade from the first child after each layout pass
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewIndex = -1;
		fadeToNext();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after a detach fades on again.
		if(timer == null) {
			addAutoScrollTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer's thread would otherwise keep running and hold this view.
		timer.cancel();
		timer = null;
		super.onDetachedFromWindow();
	}

	protected void fadeTo(View view) {
		if(currentView != null) {
			// Both animations start on their own at the next frame and run together, which gives
			// the crossfade.
			currentView.animate().alpha(0).setDuration(fadeAnimationTime);
		}
		if(view != null) {
			view.animate().alpha(1).setDuration(fadeAnimationTime);
		}
		currentView = view;

	}

	protected void fadeToNext() {
		if(getChildCount() > 0) {
			// With three children the index runs -1, 0, 1, 2, 0; with no children it is left
			// unchanged and nothing fades.
			viewIndex = (viewIndex +1) % getChildCount();
			fadeTo(getChildAt(viewIndex));
		}
	}

	protected void addAutoScrollTimer() {
		if(timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		Date firstTime = new Date(System.currentTimeMillis() + autoFadeTime);
		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the timer's own thread, so the fade is posted to the
					// view's UI thread.
					post(new Runnable() {
						public void run() {
							fadeToNext();
						}
					});
				}
		}, firstTime, autoFadeTime);
	}

	protected RequestCreator loadImage(Picasso picasso, String uri) {
		if(uri.startsWith("asset://")) {
			return picasso.load(uri.replace("asset://", "file:///android_asset/"));
		} else if(uri.startsWith("res://")) {
			String resDefinition = uri.substring("res://".length());
			try {
				return picasso.load(Integer.parseInt(resDefinition));
			} catch(NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else {
			return picasso.load(uri);
		}
	}

	public void setImageURIs(List<String> imageURIs) {
		removeAllViews();
		for(String uri : imageURIs) {
			ImageView imageView = new ImageView(getContext());
			loadImage(Picasso.with(getContext()), uri)
				.fit()
				.centerCrop()
				.into(imageView);
			// Adding a child triggers a new layout, whose onLayout restarts the cycle at the first
			// image.
			addView(imageView);
		}
	}
}
