package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import java.io.File;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

/**
 * 「getDocumentFile」のレスポンス
 */
public class GetDocumentFileResponse extends ApiRequest.ApiResponse {
    /** ドキュメント */
    public File file;
}
