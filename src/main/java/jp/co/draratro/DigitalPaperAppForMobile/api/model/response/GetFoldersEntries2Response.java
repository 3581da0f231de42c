/*
 * Response listing entries as a count, an entry_list of Entry items and an entry_list_hash, shaped
 * like GetDocument2Response.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class GetFoldersEntries2Response extends ApiRequest.ApiResponse {
    /**
     * This is the same string as GetFolders2Response's folder code and GetAuthNonceResponse's
     * client-ID code, so its meaning depends on which request returned it.
     */
    public static final String ERROR_CODE_FOLDER_NOT_EXITS = "40401";

    /**
     * Entry has the same fields and types as Document2, but it has no constants and no toString.
     */
    public static class Entry {
        public String author;
        public String created_date;
        public String current_page;
        public String document_source;
        public String document_type;
        public String entry_id;
        public String entry_name;
        public String entry_path;
        public String entry_type;
        public String ext_id;
        public String file_hash;
        public String file_revision;
        public long file_size;
        public boolean is_new;
        public String mime_type;
        public String modified_date;
        public String parent_folder_id;
        public String reading_date;
        public String title;
        public String total_page;
    }

    /**
     * When a key is absent, Gson leaves count at 0 and entry_list null, so code that walks the
     * list must handle null.
     */
    public int count;
    public List<Entry> entry_list;
    public String entry_list_hash;
}
