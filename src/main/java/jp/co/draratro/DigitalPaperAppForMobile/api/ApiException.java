/*
 * Carries an API failure's severity, the parsed response if one exists, and the underlying
 * exception, which is also handed to the superclass so the standard cause chain works.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

public class ApiException extends Exception {

    public enum ErrorLevel {
        Error,
        FatalError
    }

    public final ErrorLevel level;
    public final ApiRequest.ApiResponse response;
    public final Exception cause;

    public ApiException(final ErrorLevel level, final ApiRequest.ApiResponse response, final Exception cause) {
        super(cause);

        this.level = level;
        this.response = response;
        this.cause = cause;
    }
}
