package com.norlenex.nubo.data.stomp.socket;

/**
 * A STOMP connection that could not be made: refused for its credentials, or not reached at all.
 */
public class WebSocketException extends Exception {

    public enum ErrorType {
        UNAUTHORIZED,
        CONNECTION_FAILED
    }

    private final ErrorType errorType;

    public WebSocketException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
