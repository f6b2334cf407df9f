/*
 * Receives InitialDataTask's status; AuthenticationManager calls it on the main thread.
 */
package app.init;

public interface InitialDataListener {

    void onResult(int status);
}
