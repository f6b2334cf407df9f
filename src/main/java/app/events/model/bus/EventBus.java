package app.events.model.bus;

/**
 * The app's one event bus.
 */
public final class EventBus {

    public static final org.greenrobot.eventbus.EventBus BUS = org.greenrobot.eventbus.EventBus.getDefault();

    private EventBus() {
    }
}
