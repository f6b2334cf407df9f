package app.mobile.client.ui.wizard.common;

/**
 * Takes the access point the user picked from a list.
 */
public interface AccessPointConsumer<T> {

    void accept(T accessPoint);
}
