/*
 * Exception with an optional status code, left at 0 by the constructors that take none.
 */
package ru.cydatia.sdk.exc;

public class ServerError extends Exception {
    public int statusCode;

    public ServerError(String message) {
        super(message);
    }

    public ServerError(String message, int code) {
        super(message);
        statusCode = code;
    }

    public ServerError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only 400, 401, 403, 404, 405 and 410 count as non-retriable; any other code, including the
     * default 0, returns true.
     */
    public boolean isRetriable() {
        switch (statusCode) {
            case 400:
            case 401:
            case 403:
            case 404:
            case 405:
            case 410:
                return false;
        }
        return true;
    }
}
