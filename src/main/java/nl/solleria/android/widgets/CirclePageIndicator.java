/*
 * Draws one dot per page of the attached ViewPager in a centred row, then draws the selected
 * page's dot again on top with the opaque paint. setViewPager moves the page-change listener from
 * any previous pager to the new one, selects the initial page and invalidates. After that,
 * onPageSelected updates currentPage and invalidates. onDraw reads the pager adapter's count
 * afresh on each draw. The scroll callbacks are empty, so the filled dot jumps from page to page
 * rather than sliding.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. It follows
 * the pager as its pages change.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
    /**
     * Null until setViewPager is called; until then onDraw counts zero pages and draws nothing.
     */
    protected ViewPager viewPager;
    protected int currentPage;
    protected float radius;
    protected Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context)
    {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // 4 dp circles, white on the dark strip behind them; the other pages' circles half seen.
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.argb(128, 255, 255, 255));
        currentPagePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager view, int initialPosition)
    {
        // Stops the previous pager from still moving this indicator's current page.
        if (viewPager != null)
        {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        currentPage = initialPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // Centred in a row, three radii from centre to centre.
        float distance = 3 * radius;
        // Centres the row. For example, at density 2 the radius is 8 px and distance is 24; with 5
        // pages in a 300 px wide view, left = (300 - 96) / 2 = 102, so the centres fall at 102,
        // 126, 150, 174 and 198. With one page left is half the width.
        float left = (getWidth() - distance * (count - 1)) / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++)
        {
            canvas.drawCircle(left + i * distance, centerY, radius, pagePaint);
        }
        // With no pages there is no selected dot, so nothing is drawn over the row.
        if (count > 0)
        {
            canvas.drawCircle(left + currentPage * distance, centerY, radius, currentPagePaint);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
