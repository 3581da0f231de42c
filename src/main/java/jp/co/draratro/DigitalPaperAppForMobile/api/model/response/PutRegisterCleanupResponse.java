package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * Declares no fields. Only the inherited ApiRequest.ApiResponse state is available.
 */
public class PutRegisterCleanupResponse extends ApiRequest.ApiResponse { }
