package app.mobile.core.util;

import android.content.res.Resources;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;

/**
 * The words the wizard shows for an SDK error (of any product): while adding a camera some codes
 * have their own text; otherwise, and while setting a camera up, the SDK's description stays.
 */
public final class DeviceErrorMessages {

    private DeviceErrorMessages() {
    }

    public static MobileSdkError resolveAddingError(Resources resources, MobileSdkError error, String product) {
        return resolve(resources, error, R.string.FailedAddingCamera, true);
    }

    public static MobileSdkError resolveSetupError(Resources resources, MobileSdkError error, String product) {
        return resolve(resources, error, R.string.SomethingWentWrong, false);
    }

    private static MobileSdkError resolve(Resources resources, MobileSdkError error, int title, boolean adding) {
        String description;
        switch (adding ? error.getCode() : 0) {
            case 5:
                description = String.format(resources.getString(R.string.WizardErrorDuplicateResourceMessage), error.getId());
                break;
            case 6:
                description = resources.getString(R.string.YourCameraIsAddedToAnotherAccountOrNotDefaultCredentials);
                break;
            case 14:
                description = resources.getString(R.string.CameraSnifferenterCameraIperrorgeneric);
                break;
            default:
                description = error.getDescription();
                break;
        }
        return new MobileSdkError(error.getCode(), resources.getString(title), description, error.getId());
    }
}
