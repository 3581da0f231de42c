/*
 * Response reporting upload state: the file revision, current and received byte counts, and a
 * completed flag held as a string rather than a boolean.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * 「putDocumentsFile」のレスポンス
 */
public class PutDocumentsFileResponse extends ApiRequest.ApiResponse {
    /** ファイルリビジョン */
    public String file_revision;
    /** 現在のファイルの総合サイズ */
    public long current_bytes;
    /** 受信したファイルのサイズ */
    public long received_bytes;
    /** 操作が完了したか */
    public String completed;

    /**
     * Two distinct codes carry the storage-full name, so a storage-full check has to compare
     * against both.
     */
    public static final String ERROR_CODE_STORAGE_FULL_1 = "50700";
    public static final String ERROR_CODE_STORAGE_FULL_2 = "50701";
}
