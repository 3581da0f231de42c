package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

/**
 * Declares no fields. Only the inherited ApiClient.ApiResponse state is available.
 */
public class PutRegisterCleanupResponse extends ApiClient.ApiResponse { }
