/*
 * Receives the position of the list item the user selected.
 */
package app.mobile.core.ui.base.listener;

public interface WifiItemListener {

    void onItemSelected(int position);
}
