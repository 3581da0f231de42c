/*
 * Response that declares no fields of its own beyond those of ApiResponse.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class PutSystemConfigWifiAPModeResponse extends ApiRequest.ApiResponse { }
