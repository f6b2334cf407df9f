package app.mobile.client.ui.base.mvp;

/**
 * A view that a presenter drives.
 */
public interface BaseView {
}
