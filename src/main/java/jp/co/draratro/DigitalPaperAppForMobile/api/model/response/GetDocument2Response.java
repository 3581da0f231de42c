/*
 * Response holding a list of document entries with a count and a hash of the list. Each Document2
 * keeps its metadata as strings except file_size (long) and is_new (boolean). Its toString prints
 * the simple class name followed by the Gson JSON of the entry.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.response;

import com.google.gson.Gson;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;

public class GetDocument2Response extends ApiRequest.ApiResponse {

    public static class Document2 {
        public static final String DOCUMENT_TYPE_NORMAL = "normal";
        public static final String DOCUMENT_TYPE_NOTE = "note";
        public static final String ENTRY_TYPE_FOLDER = "folder";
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
        /**
         * These are typed long and boolean here, but GetFolders2Response declares file_size and
         * is_new as String.
         */
        public long file_size;
        public boolean is_new;
        public String mime_type;
        public String modified_date;
        public String parent_folder_id;
        public String reading_date;
        public String title;
        public String total_page;

        @Override
        public String toString() {
            return getClass().getSimpleName() + new Gson().toJson(this);
        }
    }

    /**
     * count is a separate field, and nothing here ties it to entry_list.size(). If the JSON lacks
     * a key, Gson leaves count at 0 and entry_list null.
     */
    public int count;
    public List<Document2> entry_list;
    public String entry_list_hash;

}
