package sdk.error;

import android.content.Context;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

/**
 * Makes the error for a code: 1 the camera is still there after removal, else an HTTP status.
 */
public final class MobileSdkErrorFactory {

    private MobileSdkErrorFactory() {
    }

    public static MobileSdkError create(int code) {
        Context context = M2Application.getAppContext();
        switch (code) {
            case 1:
                return new MobileSdkError(code, context.getString(R.string.CameraNotRemoved),
                        context.getString(R.string.CameraNotRemovedMessage));
            case 403:
                return new MobileSdkError(code, context.getString(R.string.WrongPassword),
                        context.getString(R.string.WrongPasswordMessage));
            default:
                return new MobileSdkError(code, context.getString(R.string.Error),
                        context.getString(R.string.AnErrorOccuredPleaseTryAgain));
        }
    }
}
