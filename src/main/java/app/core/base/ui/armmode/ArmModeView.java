/*
 * Callbacks ArmModePresenter makes: mode list, current mode, progress finished, error.
 */
package app.core.base.ui.armmode;

import app.events.Camera;

import java.util.List;

public interface ArmModeView {

    void showArmModes(List<Camera.ArmMode> modes);

    void showArmMode(Camera.ArmMode mode);

    void hideProgress();

    void showError();
}
