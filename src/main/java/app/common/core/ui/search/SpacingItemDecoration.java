package app.common.core.ui.search;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given space after every item, or, split in halves, around every item (for lists that
 * wrap items onto several rows).
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean around;

    public SpacingItemDecoration(int spacing) {
        this(spacing, false);
    }

    public SpacingItemDecoration(int spacing, boolean around) {
        this.spacing = spacing;
        this.around = around;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (around) {
            outRect.set(spacing / 2, spacing / 2, spacing - spacing / 2, spacing - spacing / 2);
            return;
        }
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
