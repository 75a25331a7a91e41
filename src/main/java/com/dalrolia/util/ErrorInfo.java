package com.dalrolia.util;

/**
 * The outcome of a billing operation: a response code (0 = success) and a message.
 */
public class ErrorInfo {
    private final int response;
    private final String message;

    public ErrorInfo(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + message + " (response " + response + ")";
    }
}
