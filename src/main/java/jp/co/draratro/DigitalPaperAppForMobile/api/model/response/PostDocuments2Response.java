/*
 * Response returning a document_id string. Its folder-missing code is "40012", not the "40401"
 * used by the folder lookups.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class PostDocuments2Response extends ApiRequest.ApiResponse {
    public static final String ERROR_CODE_FOLDER_NOT_EXITS = "40012";
    public String document_id;
}
