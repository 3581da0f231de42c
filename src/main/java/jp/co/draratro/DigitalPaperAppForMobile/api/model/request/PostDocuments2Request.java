/*
 * Holds an external ID, a file name and a parent folder ID, and defines no toString.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

public class PostDocuments2Request {
    public String ext_id;
    public String file_name;
    public String parent_folder_id;
}
