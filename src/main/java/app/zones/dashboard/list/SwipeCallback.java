/*
 * Turns a swipe on a RecyclerView row into an item on a stream; dragging is refused, so only
 * swipes are reported, and subscribers decide what happens to the row.
 */
package app.zones.dashboard.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Hands on each row that the user swiped away.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * A PublishSubject keeps no history: only subscribers already attached when the swipe happens
     * receive it.
     */
    private final PublishSubject<RecyclerView.ViewHolder> swipes = PublishSubject.create();

    public SwipeCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public Observable<RecyclerView.ViewHolder> observeSwipes() {
        return swipes;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        swipes.onNext(viewHolder);
    }
}
