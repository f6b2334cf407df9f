package com.norlenex.nubo.data.network.error.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.HttpException;

/**
 * A failed login or token request, with the server's error code: 0 user not found, 1 wrong
 * password, 2 account blocked; -1 when the answer carries none.
 */
public class AuthorizationError extends Exception {

    private int errorCode = -1;

    public AuthorizationError(Throwable cause) {
        super(cause);
        if (cause instanceof HttpException && ((HttpException) cause).response() != null) {
            try {
                JsonObject body = new JsonParser().parse(((HttpException) cause).response().errorBody().string())
                        .getAsJsonObject();
                if (body.has("error_code")) {
                    errorCode = body.get("error_code").getAsInt();
                }
            } catch (Exception ignored) {
                // no readable error body: the code stays -1
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
