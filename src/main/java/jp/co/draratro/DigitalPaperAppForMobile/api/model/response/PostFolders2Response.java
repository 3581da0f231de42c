/*
 * Response returning a folder_id string, with three named error codes. ERROR_CODE_FOLDER_NOT_EXIST
 * matches PostDocuments2Response's folder code, "40012".
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class PostFolders2Response extends ApiRequest.ApiResponse {
    public static final String ERROR_CODE_FOLDER_NOT_EXIST = "40012";
    public static final String ERROR_CODE_INVALID_PARAMETER = "40006";
    public static final String ERROR_CODE_OVERLAP_NAME = "40007";
    public String folder_id;
}
