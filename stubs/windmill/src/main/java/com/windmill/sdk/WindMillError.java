// Stand-in for the WindMill ad SDK (not served by any registry here): an error with a code and a
// message, handed to the app's load and play error callbacks.
package com.windmill.sdk;

public class WindMillError {

    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "WindMillError{errorCode=" + errorCode + ", message='" + message + "'}";
    }
}
