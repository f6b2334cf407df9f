/*
 * A text view that shows the pager's position as a one-based page number over the page count. It
 * is set at once and updated on each page selection. The pager must already have its adapter,
 * because the count is read right away.
 */
package shared.mobile.app.ui.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows which page of a pager is on screen, as "2 / 3".
 */
public class PageIndicatorView extends AppCompatTextView {

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        show(pager, pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(pager, position);
            }
        });
    }

    private void show(ViewPager pager, int position) {
        // A position of 1 in a three-page adapter shows "2 / 3". The count is read again each
        // time, so it follows the adapter's current size.
        setText((position + 1) + " / " + pager.getAdapter().getCount());
    }
}
