/*
 * Carries one failure to the callbacks: its status, the server response if there is one, and the
 * exception.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core.common;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class ErrorResult {
    public BaseResultHandler.ResultStatus errorType;
    public ApiRequest.ApiResponse errorResponse;
    public Exception exception;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the exception's message is printed, or null when there is no exception.
        sb.append(getClass().getSimpleName()).append(" ")
                .append("errorType:").append(errorType).append(" ")
                .append("errorResponse:").append(errorResponse).append(" ")
                .append("exception:").append(exception != null ? exception.getMessage() : null);

        return sb.toString();
    }
}
