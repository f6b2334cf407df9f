/*
 * View contract for camera setup results: no linked camera, go to the dashboard, or show a
 * string-resource error.
 */
package app.shake.view;

import androidx.annotation.StringRes;

import app.mobile.client.ui.base.mvp.BaseView;

public interface CameraSetupView extends BaseView {

    void showNoCameraLinked();

    void showDashboard();

    void showErrorMessage(@StringRes int message);

}
