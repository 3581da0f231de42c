package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * 「getSystemStatusStorage」のレスポンス
 */
public class GetSystemStatusStorageResponse extends ApiRequest.ApiResponse {
    /** 空き容量 */
    public long available;
    /** 総容量 */
    public long capacity;
}
