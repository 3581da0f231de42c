package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * Declares no fields beyond those inherited from ApiRequest.ApiResponse.
 */
public class M7PostRegisterResponse extends ApiRequest.ApiResponse { }
