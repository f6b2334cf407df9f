// Stand-in for the overscroll-decor library (me.everything), which no registry serves; not the library.
package me.everything.android.ui.overscroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a list show the platform's overscroll effect at its ends.
 */
public final class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;

    private OverScrollDecoratorHelper() {
    }

    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
