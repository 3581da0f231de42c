/*
 * Base for helpers that report failures as ErrorResult. The two builders differ only in the status
 * they set, Error or FatalError. Neither checks the response or exception for null.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core.common;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public abstract class BaseResultHandler {
    /**
     * Success is never set by either builder here; failures carry only Error or FatalError.
     */
    public enum ResultStatus {
        Success,
        Error,
        FatalError
    }

    protected ErrorResult buildError(ApiRequest.ApiResponse response, Exception exception) {
        ErrorResult result = new ErrorResult();
        result.errorType = ResultStatus.Error;
        result.errorResponse = response;
        result.exception = exception;

        return result;
    }

    protected ErrorResult buildFatalError(ApiRequest.ApiResponse response, Exception exception) {
        ErrorResult result = new ErrorResult();
        result.errorType = ResultStatus.FatalError;
        result.errorResponse = response;
        result.exception = exception;

        return result;
    }
}
