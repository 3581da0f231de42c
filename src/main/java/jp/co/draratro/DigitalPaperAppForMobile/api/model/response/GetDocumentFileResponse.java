package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import java.io.File;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiClient;

/**
 * 「getDocumentFile」のレスポンス
 */
public class GetDocumentFileResponse extends ApiClient.ApiResponse {
    /** ドキュメント */
    public File file;
}
