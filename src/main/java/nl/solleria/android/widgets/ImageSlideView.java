/*
 * Shows a swipeable slideshow of images from URIs, with a page indicator, automatic advance and
 * tap callbacks. The constructor inflates the layout and connects an empty ImagePagerAdapter to
 * the pager. setImages waits for the pager's next layout so its size is known, then builds one
 * ImageView per URI, loads each through Picasso resized and center-cropped to that size, and hands
 * the views to the adapter. A Timer moves to the next page every ten seconds. It restarts on each
 * setImages call, when the user scrolls and when the view is attached again, and detaching cancels
 * it. Single taps report the current page to the listener.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageSlideView extends RelativeLayout
{
    /**
     * In milliseconds, used both for the first delay and for the period: 10000 ms is ten seconds.
     */
    private static final int AUTO_SCROLL_TIME = 10000;
    private static String TAG = "imageSlideView";

    private OnSingleTapListener onSingleTapListener;

    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    private CirclePageIndicator indicator;
    private View indicatorBackground;
    private Timer timer;

    /**
     * The timer task reads this list for the page count; it stays empty until the layout listener
     * in setImages has run.
     */
    private ArrayList<ImageView> imageViews;

    public interface OnSingleTapListener
    {
        void onSingleTap(int position);
    }

    public ImageSlideView(Context context)
    {
        this(context, null);
    }

    public ImageSlideView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    protected void init()
    {
        initContainer();
        initBinds();
    }

    protected void initContainer()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_slide_view, this, true);
    }

    protected void initBinds()
    {
        viewPager = findViewById(R.id.imagePager);
        imageViews = new ArrayList<>();
        adapter = new ImagePagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        indicator = findViewById(R.id.pageIndicator);
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener)
    {
        this.onSingleTapListener = onSingleTapListener;
    }

    protected RequestCreator loadImage(Picasso p, String uri)
    {
        if (uri.startsWith("asset://"))
        {
            String fileUri = uri.replace("asset://", "file:///android_asset/");
            return p.load(fileUri);
        } else if (uri.startsWith("res://"))
        {
            String resIdStr = uri.substring(6);
            int resId;
            try
            {
                resId = Integer.parseInt(resIdStr);
            } catch (NumberFormatException exc)
            {
                throw new RuntimeException(exc);
            }

            return p.load(resId);
        } else
        {
            return p.load(uri);
        }

    }

    protected void onImageSingleTap(int position)
    {
        if (onSingleTapListener != null)
        {
            onSingleTapListener.onSingleTap(position);
        }
    }

    public void setImages(final List<String> imageUris)
    {
        // A null or empty list changes nothing, so earlier images, timer and touch handling stay
        // as they were.
        if (imageUris != null && imageUris.size() > 0)
        {
            ViewTreeObserver vto = viewPager.getViewTreeObserver();
            if (vto.isAlive())
            {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removed first so the pages are built once, not again on every later
                        // layout.
                        viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // The pager has been laid out by now, so this is its real size, and every
                        // image is resized to fill it.
                        int imageWidth = viewPager.getWidth();
                        int imageHeight = viewPager.getHeight();

                        imageViews.clear();
                        for (String imageUri : imageUris)
                        {
                            ImageView imageView = new ImageView(getContext());
                            loadImage(Picasso.with(getContext()), imageUri)
                                    .resize(imageWidth, imageHeight)
                                    .centerCrop()
                                    .into(imageView);
                            // The list, emptied above, is shared with the adapter.
                            imageViews.add(imageView);
                        }

                        adapter.setImageViews(imageViews);
                        indicator.setViewPager(viewPager, 0);
                        viewPager.setCurrentItem(0);
                    }
                });
            }

            // Example: one URI hides the indicator, while two or more show it; INVISIBLE still
            // keeps the indicator's space in the layout.
            int indicatorVisibility = imageUris.size() > 1 ? View.VISIBLE : View.INVISIBLE;
            indicator.setVisibility(indicatorVisibility);

            // Replaces any earlier timer, so the ten seconds count from this call.
            addAutoScrollTimer();

            final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    Log.d(TAG, "onScroll; reset autoscroll timer");
                    // Dragging restarts the countdown, so the slideshow advances only after ten
                    // seconds without scrolling.
                    addAutoScrollTimer();
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event)
                {
                    Log.d(TAG, "onSingleTapConfirmed; lets see if this visual has a target");
                    onImageSingleTap(viewPager.getCurrentItem());

                    return false;
                }
            };

            final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
            // Set again on each call, replacing the previous listener; the callbacks above return
            // false, so the pager normally still gets the touches it needs to swipe.
            viewPager.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Once images were set, a view attached again scrolls on again.
        if (timer != null)
        {
            // Detaching cancelled the timer, so this starts a new countdown of ten seconds.
            addAutoScrollTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The timer's thread would otherwise keep running and hold this view.
        if (timer != null)
        {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    protected void addAutoScrollTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }

        // A new Timer each time, because a cancelled Timer cannot take new tasks.
        timer = new Timer();
        Date runDate = new Date(System.currentTimeMillis() + AUTO_SCROLL_TIME);
        // The first run comes ten seconds from now, then one runs every ten seconds, all on the
        // Timer's own background thread.
        timer.schedule(
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Posting moves the page change onto the UI thread, where the ViewPager
                        // has to be changed.
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ViewPager viewpager = findViewById(R.id.imagePager);
                                int imageCount = imageViews.size();

                                // Guards the modulo below, because the count is zero until the
                                // pages are built.
                                if (imageCount > 0)
                                {
                                    int currentPos = viewpager.getCurrentItem();
                                    // Wraps around: with three images, position 2 gives (2 + 1) %
                                    // 3 = 0, back to the first image.
                                    int nextPos = (currentPos + 1) % imageCount;
                                    viewpager.setCurrentItem(nextPos, true);
                                }
                            }
                        });
                    }
                }, runDate, AUTO_SCROLL_TIME);
    }
}
