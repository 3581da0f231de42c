package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

/**
 * 「getSystemStatusStorage」のレスポンス
 */
public class GetSystemStatusStorageResponse extends ApiClient.ApiResponse {
    /** 空き容量 */
    public long available;
    /** 総容量 */
    public long capacity;
}
