/*
 * Creates MobileSdkError values in several forms: a titled error with a dotted id, a localized
 * removal error, a code with its built-in English description, and a mapping from a caught
 * Throwable. fromCode, withMessage and withDetails chain down to one constructor with the fixed
 * title. fromThrowable goes through create with a version and an operation.
 */
package sdk.camera.impl.common.error;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;

import android.content.Context;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Builds the SDK's errors from a code, a server failure or a message.
 */
public final class MobileSdkErrorFactory {

    private static final String TITLE = "Something went wrong";

    private MobileSdkErrorFactory() {
    }

    public static MobileSdkError create(String version, int code, String product, String operation, String message) {
        // The id joins its parts with dots: version "2.0", code 14 and operation "add" give
        // "2.0.<product>.1.14.add".
        return new MobileSdkError(code, TITLE, message, version + "." + product + ".1." + code + "." + operation);
    }

    /**
     * A camera removal's error: 1 the camera is still there after removal, else an HTTP status.
     */
    public static MobileSdkError create(int code) {
        // Titles and messages come from string resources, so the text follows the app's language.
        // Unlike the other forms, this error carries a null id.
        Context context = M2Application.getAppContext();
        switch (code) {
            case 1:
                return new MobileSdkError(code, context.getString(R.string.CameraNotRemoved),
                        context.getString(R.string.CameraNotRemovedMessage), null);
            // Every code other than 1 and 403 gets the generic error texts.
            case 403:
                return new MobileSdkError(code, context.getString(R.string.WrongPassword),
                        context.getString(R.string.WrongPasswordMessage), null);
            default:
                return new MobileSdkError(code, context.getString(R.string.Error),
                        context.getString(R.string.AnErrorOccuredPleaseTryAgain), null);
        }
    }

    public static MobileSdkError fromCode(int code) {
        return withMessage(code, describe(code));
    }

    public static MobileSdkError withMessage(int code, String message) {
        // The id is "1.a.1." plus the code. Through fromCode, code 7 gives id "1.a.1.7" and the
        // message "There is no free camera slot".
        return withDetails(code, message, "1.a.1." + code);
    }

    public static MobileSdkError withDetails(int code, String message, String id) {
        return new MobileSdkError(code, TITLE, message, id);
    }

    /**
     * An SDK error passes through; an HTTP failure keeps the server's status in its code, and a
     * failure to reach the server is code 14.
     */
    public static MobileSdkError fromThrowable(Throwable throwable, String operation, String version) {
        if (throwable instanceof MobileSdkError) {
            return (MobileSdkError) throwable;
        }
        // Starting at 1 makes any other throwable the generic error.
        int code = 1;
        if (throwable instanceof HttpException) {
            int status = ((HttpException) throwable).code();
            // Status 409 gives code 5, "The camera is already added", and 403 gives 6. Any other
            // status, such as 500, gives 1.
            code = status == 409 ? 5 : status == 403 ? 6 : 1;
        } else if (throwable instanceof IOException) {
            // Any IOException, such as a socket timeout, becomes 14.
            code = 14;
        }
        // The product part of the id is CLOUDCAM for every error made here.
        return create(version, code, MobileSdkError.Product.CLOUDCAM.value(), operation, describe(code));
    }

    /**
     * Codes without a case, including 1, get the generic text.
     */
    private static String describe(int code) {
        switch (code) {
            case 3:
                return "The device is not supported";
            case 4:
                return "The camera could not be looked up";
            case 5:
                return "The camera is already added";
            case 6:
                return "The camera is added to another account or does not use its default credentials";
            case 7:
                return "There is no free camera slot";
            case 12:
                return "The camera's credentials are incorrect";
            case 13:
                return "The camera could not be reached on its local address";
            case 14:
                return "The camera could not be reached";
            default:
                return "Something went wrong. Please try again later";
        }
    }
}
