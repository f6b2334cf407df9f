/*
 * Holds the view in a WeakReference so that the presenter alone does not keep it reachable.
 * getView() returns null before attachView, after detachView, or once the view has been collected,
 * so callers check for null or isViewAttached() first.
 */
package app.mvp;

import java.lang.ref.WeakReference;

/**
 * A presenter holds its view weakly between attachView and detachView.
 */
public abstract class BasePresenter<V> {

    private WeakReference<V> viewRef;

    public void attachView(V view) {
        viewRef = new WeakReference<>(view);
    }

    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
