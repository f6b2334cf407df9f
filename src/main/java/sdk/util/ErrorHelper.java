package sdk.util;

import java.io.IOException;

import retrofit2.HttpException;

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
}
