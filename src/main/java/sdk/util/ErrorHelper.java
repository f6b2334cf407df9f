package sdk.util;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Interceptor;
import okhttp3.Response;

import retrofit2.HttpException;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;

/**
 * Sorts request failures: no network, refused credentials, or anything else.
 */
public final class ErrorHelper {

    private ErrorHelper() {
    }

    public static boolean isNetworkError(Throwable throwable) {
        return throwable instanceof IOException;
    }

    public static boolean isAuthorizationError(Throwable throwable) {
        return throwable instanceof HttpException
                && (((HttpException) throwable).code() == 401 || ((HttpException) throwable).code() == 403);
    }

    /**
     * A device's answer of 400 or more fails the call with its HTTP status and message.
     */
    public static Interceptor createErrorInterceptor() {
        return chain -> {
            Response response = chain.proceed(chain.request());
            if (response.code() >= 400) {
                response.close();
                throw new ProtocolException("HTTP " + response.code() + " " + response.message());
            }
            return response;
        };
    }

    /**
     * An SDK error of this code, with the server's message.
     */
    public static MobileSdkError fromHttpException(int code, HttpException exception) {
        return MobileSdkErrorFactory.withMessage(code, exception.message());
    }

    /**
     * An error for the server's HTTP status: 403 is no free slot (7), anything else code 1.
     */
    public static MobileSdkError fromHttpCode(int httpCode, String message) {
        return MobileSdkErrorFactory.withMessage(httpCode == 403 ? 7 : 1, message);
    }

    /**
     * A failure to reach the device is code 14, a server's answer its HTTP status, anything else
     * (such as a device's error answer) code 1.
     */
    public static MobileSdkError toMobileSdkError(Throwable throwable) {
        if (throwable instanceof MobileSdkError) {
            return (MobileSdkError) throwable;
        }
        if (throwable instanceof HttpException) {
            return MobileSdkErrorFactory.create(((HttpException) throwable).code());
        }
        boolean unreachable = isNetworkError(throwable) && !(throwable instanceof ProtocolException);
        return MobileSdkErrorFactory.withMessage(unreachable ? 14 : 1, String.valueOf(throwable.getMessage()));
    }
}
