/*
 * Holds an external ID, a folder name and a parent folder ID, and defines no toString.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

public class PostFolders2Request {
    public String ext_id;
    public String folder_name;
    public String parent_folder_id;
}
