// Stand-in for AndroidX viewpager (androidx.viewpager:viewpager, not available here): shows the
// adapter's first page filling the pager. The app never changes pages, so there is no paging.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

    private PagerAdapter adapter;
    /** The key instantiateItem returned for the page shown, or null. */
    private Object page;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drops the old adapter's page and shows the new adapter's first page. */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && page != null) {
            this.adapter.destroyItem(this, 0, page);
        }
        page = null;
        this.adapter = adapter;
        if (adapter != null && adapter.getCount() > 0) {
            // Only page 0 is made here, with no startUpdate, setPrimaryItem or finishUpdate calls,
            // unlike AndroidX's ViewPager, which also makes the pages within its offscreen limit
            // (1 by default).
            page = adapter.instantiateItem(this, 0);
        }
        requestLayout();
    }

    private boolean isCurrentPage(View child) {
        return page != null && adapter.isViewFromObject(child, page);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isCurrentPage(child)) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, 0, 0);
            }
        }
    }
}
