/*
 * Callback for a tap on a camera row, with the tapped view and its position.
 */
package app.dashboard.camera.listener;

import android.view.View;

public interface CameraClickListener {

    void onCameraClick(View view, int position);
}
