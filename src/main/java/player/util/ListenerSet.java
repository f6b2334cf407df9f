package player.util;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of listeners. Listeners can be added using {@link #add(Handler, Object)}. Events can be
 * dispatched to all added listeners using {@link #sendEvent(ListenerEvent)}. Listeners can be removed
 * using {@link #remove(Object)}.
 *
 * <p>Events are posted to each listener on the {@link Handler} given when it was added.
 *
 * @param <T> the type of listener held by this set.
 */
public final class ListenerSet<T> {

    /**
     * The copy-on-write list lets sendEvent and remove iterate over a snapshot while holders are
     * added or removed, including inside remove's own loop.
     */
    private final CopyOnWriteArrayList<ListenerHolder<T>> listeners;

    /**
     * Creates an empty listener set.
     */
    public ListenerSet() {
        this.listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Adds a new listener to the set. The handler and the listener must be non-null. If the listener
     * is already added, it is replaced.
     *
     * <p>The given message event will be executed using the given {@link Handler}.
     *
     * @param handler The handler on which to dispatch events to the listener.
     * @param listener The listener to be added.
     */
    public void add(Handler handler, T listener) {
        Util.checkArgument(handler != null && listener != null);
        // We need to remove existing listeners first to ensure there's at most one instance of each
        // listener.
        remove(listener);
        // A re-added listener gets a new holder, so its later events go to the newly given
        // handler.
        listeners.add(new ListenerHolder<>(handler, listener));
    }

    /**
     * Sends an event to all listener of the set.
     *
     * @param event The event to send to all listeners.
     */
    public void sendEvent(ListenerEvent<T> event) {
        for (ListenerHolder<T> holder : listeners) {
            // Events are posted, not invoked, so each listener runs later on its own handler's
            // thread.
            holder.postEvent(event);
        }
    }

    /**
     * Removes a listener from the set. If the listener was not part of the set, the method does
     * nothing.
     *
     * @param listener The listener to be removed.
     */
    public void remove(T listener) {
        for (ListenerHolder<T> holder : listeners) {
            // Matching is by identity, not equals, so an equal but distinct listener is not
            // removed.
            if (ListenerHolder.getListener(holder) == listener) {
                // Marking the holder released drops events that were already posted but have not
                // run yet. Removing it from the list alone would still deliver them.
                holder.release();
                listeners.remove(holder);
            }
        }
    }

    /**
     * An interface to send events to a listener.
     *
     * @param <T> The type of listener.
     */
    public interface ListenerEvent<T> {

        /**
         * Invokes the message on the given listener instance.
         *
         * @param listener The listener on which to invoke the event.
         */
        void invoke(T listener);
    }

    /**
     * A data class to hold a listener and its corresponding {@link Handler}.
     */
    public static final class ListenerHolder<T> {
        private final Handler handler;
        private final T listener;
        private boolean released;

        /**
         * Instantiates a new Listener holder.
         *
         * @param handler  the handler
         * @param listener the listener
         */
        public ListenerHolder(Handler handler, T listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Gets listener.
         *
         * @param holder holder where get listener.
         * @return the listener.
         */
        public static Object getListener(ListenerHolder holder) {
            return holder.listener;
        }

        /**
         * Method to invoke the event, unless the holder was released.
         *
         * @param event event to invoke.
         */
        private void invokeListener(final ListenerEvent event) {
            // The released check runs when the posted task executes, not when it was posted.
            if (!this.released) {
                event.invoke(listener);
            }
        }

        /**
         * Post an Event to the {@link Handler}.
         *
         * @param event Event to post.
         */
        public void postEvent(ListenerEvent<T> event) {
            handler.post(() -> invokeListener(event));
        }

        /**
         * Releases the holder.
         */
        public void release() {
            released = true;
        }
    }
}
