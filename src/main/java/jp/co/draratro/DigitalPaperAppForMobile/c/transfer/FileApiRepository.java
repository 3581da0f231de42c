/*
 * Runs the device's file API calls on the caller's thread and reports every outcome through a
 * callback rather than a return value or exception. Each list, search or create method builds one
 * call object from the context, server settings and queries, runs executeChecked(), and maps an
 * ApiException of level Error to onError and other levels to onFatalError. Uploads create a
 * document per file and send its stream in 8 MiB pieces. Downloads save into a new timestamped
 * folder with one subfolder per entry id, and both transfers report progress against the summed
 * sizes.
 */
package jp.co.draratro.DigitalPaperAppForMobile.c.transfer;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetDocuments2Call;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetDocumentFileCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetFolders2Call;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetFoldersEntries2Call;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostDocuments2Call;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostFolders2Call;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PutDocumentsFileCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PostDocuments2Request;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PostFolders2Request;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutDocumentsFileRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocumentFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostDocuments2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutDocumentsFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.BaseResultHandler;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ResultCallback;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * ファイル一覧・転送系のApi実行クライアント。
 */
public class FileApiRepository extends BaseResultHandler {
    final private static String TAG = FileApiRepository.class.getSimpleName();

    /**
     * アプリケーションコンテキスト
     */
    final private Context appContext;

    /**
     * アップロードするファイル情報
     */
    public static class UploadFile {
        /**
         * 実ファイル
         */
        public File file;

        /**
         * Part of equality and logging; the bytes sent come from stream, not from this.
         */
        public Uri uri;

        /**
         * Given to every piece request for this file and closed by uploadDocuments after the
         * file's last piece.
         */
        public InputStream stream;

        /**
         * ファイル名
         */
        public String fileName;

        /**
         * ファイルサイズ
         */
        public long fileSize;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UploadFile that = (UploadFile) o;
            // Equality uses uri, fileName and fileSize only; file and stream are ignored, so two
            // entries for the same source and size match even with different stream objects.
            return fileSize == that.fileSize && Objects.equals(uri, that.uri) && Objects.equals(fileName, that.fileName);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping the two consistent.
            return Objects.hash(uri, fileName, fileSize);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " FileName:" + fileName + " FileSize:" + fileSize + " Uri:" + uri;
        }
    }

    /**
     * アップロード結果。
     */
    public static class UploadResult {
        /**
         * ファイル名。
         */
        public String fileName;

        /**
         * サイズ。
         */
        public long size;

        /**
         * リビジョン。
         */
        public String revision;

        /**
         * サーバに登録されたファイルID。
         */
        public String documentId;

        @Override
        public String toString() {
            // Gson serializes the public fields, giving text such as
            // UploadResult{"fileName":"a.pdf","size":10,...}.
            return getClass().getSimpleName() + new Gson().toJson(this);
        }
    }

    /**
     * 進捗通知付き結果ハンドラ
     *
     * @param <RESPONSE> レスポンスデータ型
     */
    public interface ProgressCallback<RESPONSE> extends ResultCallback<RESPONSE> {
        /**
         * @param current 現在の転送済みサイズ
         * @param total   全ファイルの合計サイズ
         */
        void onProgress(long current, long total);
    }

    /**
     * サーバ接続設定
     */
    final private ServerConfig client;

    /**
     * @param appContext アプリケーションコンテキスト
     * @param client     サーバ接続設定
     */
    public FileApiRepository(Context appContext, ServerConfig client) {
        this.appContext = appContext;
        this.client = client;
    }

    /**
     * ダウンロードファイル保存用に、現在時刻を名前とするディレクトリを作成する。<br>
     *
     * @return 作成したディレクトリ
     * @throws IOException ディレクトリ作成時の例外
     */
    private File createDownloadDir() throws IOException {
        // The millisecond timestamp gives each download batch its own folder; mkdir suffices
        // because getDownloadDir has just ensured the parent exists, and a folder that already
        // exists is reused.
        File saveDir = new File(getDownloadDir(appContext) + File.separator + System.currentTimeMillis());
        if (!saveDir.exists()) {
            if (!saveDir.mkdir()) {
                throw new IOException("Save dir can not create.");
            }
        }
        return saveDir;
    }

    private static File getDownloadDir(Context context) throws IOException {
        // Fixed folder inside the app's private files directory, created on first use and reused
        // afterwards.
        File saveDir = new File(context.getFilesDir() + File.separator + "dpma_download");
        if (!saveDir.exists()) {
            if (!saveDir.mkdir()) {
                throw new IOException("Save dir can not create.");
            }
        }
        return saveDir;
    }

    /**
     * ダウンロード用ファイル格納先ディレクトリの作成。<br>
     * 同じentryIdのダウンロードを複数行う際に
     * 上書きされないようにするために、entryId単位のディレクトリを作成する。
     *
     * @param parent  ダウンロードファイルを格納する親ディレクトリ
     * @param entryId ドキュメントのentryId
     * @return ダウンロード用ファイル格納先ディレクトリ
     * @throws IOException ダウンロード用ファイル格納先ディレクトリの作成時にIO例外発生時
     */
    private File createEntryDir(File parent, String entryId) throws IOException {
        // Checked by resolveInside so an entry id such as "../x" cannot point outside the batch
        // folder; an existing folder is reused, so the same entry id can occur twice in one batch.
        File saveDir = resolveInside(parent, entryId);
        if (saveDir.exists()) {
            return saveDir;
        } else {
            if (saveDir.mkdir()) {
                return saveDir;
            } else {
                throw new IOException("EntryId-dir can not create. EntryId-dir:" + saveDir.getPath());
            }
        }
    }

    /**
     * 親ディレクトリ配下のファイルを生成する。
     *
     * @param parent 親ディレクトリ
     * @param name   ファイル名
     * @return 親ディレクトリ配下のファイル
     * @throws IOException 親ディレクトリ配下に収まらない場合
     */
    private static File resolveInside(File parent, String name) throws IOException {
        File child = new File(parent, name);
        // The trailing separator makes the prefix test exact: with parent /d/a, a child resolving
        // to /d/ab fails because it lacks "/d/a/", and a name of "." fails because it resolves to
        // /d/a itself.
        String base = parent.getCanonicalPath() + File.separator;
        if (!child.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid entry path. name:" + name);
        }
        return child;
    }

    /**
     * ドキュメントの一覧を取得する。
     *
     * @param limit    取得要求件数
     * @param sort     ソート種別
     * @param callback 結果ハンドラ
     */
    public void listDocuments(int limit, String sort, ResultCallback<GetDocument2Response> callback) {
        LinkedHashMap<String, String> queries = new LinkedHashMap<>();
        // LinkedHashMap keeps the queries in the order they are put: limit, then order_type.
        queries.put("limit", String.valueOf(limit));
        queries.put("order_type", sort);

        GetDocuments2Call get = new GetDocuments2Call(appContext, client, queries);
        try {
            // 実行
            GetDocument2Response response = get.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                // Every level other than Error is reported as fatal.
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * 指定フォルダの配下のドキュメント・フォルダ一覧を取得する。
     *
     * @param folderId エントリが存在するフォルダ
     * @param limit    取得要求件数
     * @param sort     ソート種別
     * @param callback 結果ハンドラ
     */
    public void listFolderEntries(String folderId, int limit, String sort, ResultCallback<GetFoldersEntries2Response> callback) {
        LinkedHashMap<String, String> queries = new LinkedHashMap<>();
        queries.put("limit", String.valueOf(limit));
        queries.put("order_type", sort);

        GetFoldersEntries2Call get = new GetFoldersEntries2Call(appContext, client, folderId, queries);
        try {
            // 実行
            GetFoldersEntries2Response response = get.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * 指定フォルダの配下のドキュメント・フォルダ一覧を取得する。
     *
     * @param folderId 問い合わせ対象フォルダID
     * @param limit    取得要求件数
     * @param callback 結果ハンドラ
     */
    public void listFolderEntriesLimited(String folderId, int limit, ResultCallback<GetFoldersEntries2Response> callback) {
        try {
            LinkedHashMap<String, String> queries = new LinkedHashMap<>();
            // Unlike listFolderEntries, no order_type is sent, so no sort is requested.
            queries.put("limit", String.valueOf(limit));

            // 生成
            GetFoldersEntries2Call get = new GetFoldersEntries2Call(appContext, client, folderId, queries);
            // 実行
            GetFoldersEntries2Response response = get.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * ドキュメントの検索
     *
     * @param entryType    entry_type
     * @param searchTarget ターゲット
     * @param keyword      キーワード
     * @param folderId     origin_folder_id
     * @param limit        制限数
     * @param sort         ソート順
     * @param callback     結果ハンドラ
     */
    public void searchDocuments(String entryType, String searchTarget, String keyword, String folderId, int limit, String sort, ResultCallback<GetDocument2Response> callback) {
        LinkedHashMap<String, String> queries = new LinkedHashMap<>();
        queries.put("entry_type", entryType);
        queries.put("search_target", searchTarget);
        queries.put("search_keyword", keyword);
        // All six keys are put even when a value is null; how a null is sent is left to
        // GetDocuments2Call.
        queries.put("origin_folder_id", folderId);
        queries.put("limit", String.valueOf(limit));
        queries.put("order_type", sort);

        GetDocuments2Call get = new GetDocuments2Call(appContext, client, queries);
        try {
            // 実行
            GetDocument2Response response = get.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * フォルダの作成。
     *
     * @param folderName     作成フォルダ名
     * @param parentFolderId 親フォルダID
     * @param callback       結果ハンドラ
     */
    public void createFolder(String folderName, String parentFolderId, ResultCallback<PostFolders2Response> callback) {
        try {
            PostFolders2Request request = new PostFolders2Request();
            request.folder_name = folderName;
            // Both fields are set before the call object is built from the request.
            request.parent_folder_id = parentFolderId;

            PostFolders2Call call = new PostFolders2Call(appContext, client, request);
            PostFolders2Response response = call.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * フォルダの一覧の取得。<br>
     *
     * @param folderId フォルダID
     * @param callback 結果ハンドラ
     */
    public void listFolders(String folderId, ResultCallback<GetFolders2Response> callback) {
        try {
            // The folder id is given to the call itself rather than as a query.
            GetFolders2Call call = new GetFolders2Call(appContext, client, folderId);
            GetFolders2Response response = call.executeChecked();
            callback.onSuccess(response);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        }
    }

    /**
     * ドキュメントのアップロード。<br>
     * 引数{@code files}で指定された複数ファイルを、それぞれドキュメントとして登録する。
     *
     * @param parentFolderId 親フォルダID
     * @param files          アップロードファイル。複数指定時はそれぞれが別のドキュメントとして登録される
     * @param callback       結果ハンドラ
     */
    public void uploadDocuments(List<UploadFile> files, String parentFolderId, ProgressCallback<List<UploadResult>> callback) {
        // 全ドキュメントの全長
        long totalSize = 0;
        for (UploadFile file : files) {
            // Sums the declared fileSize values, not bytes actually read; files of 10 MiB and 3
            // MiB give total 13 MiB.
            totalSize += file.fileSize;
        }
        final long total = totalSize;

        // プログレス通知
        PutDocumentsFileCall.UploadProgressListener listener = new PutDocumentsFileCall.UploadProgressListener() {
            // 全体の転送経過
            private long transferred = 0;

            @Override
            public void reportProgress(long bytesWritten, long contentLength) {
                // A report whose bytesWritten equals contentLength counts as a finished piece and
                // is added to transferred; smaller ones are shown on top of it. A 10 MiB file:
                // mid-piece 4 MiB reports 4, end of the first piece 8, then 1 MiB into the second
                // reports 9.
                if (bytesWritten == contentLength) {
                    transferred += bytesWritten;
                    callback.onProgress(transferred, total);
                } else {
                    callback.onProgress(transferred + bytesWritten, total);
                }
            }
        };

        Log.info(TAG, "uploadDocument totalSize:" + totalSize);

        List<UploadResult> results;
        try {
            // If any call throws, onSuccess is skipped and the results gathered so far are not
            // reported.
            results = new ArrayList<>();
            for (UploadFile fileInfo : files) {
                UploadResult uploadResult = new UploadResult();
                Log.info(TAG, "uploadDocument   fileInfo:" + fileInfo);

                // ポストファイル名から登録
                PostDocuments2Request request = new PostDocuments2Request();
                request.file_name = fileInfo.fileName;
                request.parent_folder_id = parentFolderId;
                PostDocuments2Call call = new PostDocuments2Call(appContext, client, request);
                // The document entry is created first to get document_id, which every piece
                // request for this file addresses.
                PostDocuments2Response response = call.executeChecked();
                Log.info(TAG, "uploadDocument     create document. response:" + response);

                uploadResult.fileName = fileInfo.fileName;
                uploadResult.documentId = response.document_id;

                // アップロード(8MiB単位で分割送信)
                long offset = 0;
                // Offset advances by the received_bytes each response reports, not by the 8 MiB
                // asked for. A file with fileSize 0 sends no piece at all and still yields a
                // result with a document id but no revision.
                while (offset < fileInfo.fileSize) {
                    Log.info(TAG, "uploadDocument     upload document. offset:" + offset + " total:" + fileInfo.fileSize);

                    // 8388608 is 8 × 1024 × 1024; with full pieces accepted, a 20 MiB file is sent
                    // at offsets 0, 8 MiB and 16 MiB, three requests.
                    PutDocumentsFileRequest put = new PutDocumentsFileRequest(response.document_id, fileInfo.fileName, fileInfo.stream, fileInfo.fileSize, 8388608, offset);
                    LinkedHashMap<String, String> puts = new LinkedHashMap<>();
                    // Both values are read back from the request, so the query matches what the
                    // request was built with.
                    puts.put("offset_bytes", String.valueOf(put.offset));
                    puts.put("total_bytes", String.valueOf(put.totalSize));
                    PutDocumentsFileCall upload = new PutDocumentsFileCall(appContext, client, puts, put);
                    PutDocumentsFileResponse uploadResponse = upload.upload(listener);
                    Log.info(TAG, "uploadDocument     upload document. response:" + uploadResponse);
                    // Overwritten on every piece, so the result keeps the revision from the last
                    // one.
                    uploadResult.revision = uploadResponse.file_revision;
                    uploadResult.size = fileInfo.fileSize;
                    offset += uploadResponse.received_bytes;
                }
                // A close failure is only logged at debug level and does not change the result,
                // since every piece has already been accepted.
                try {
                    fileInfo.stream.close();
                } catch (IOException e) {
                    Log.debug(TAG, e.getMessage(), e);
                }
                results.add(uploadResult);
            }
            callback.onSuccess(results);
        } catch (ApiException e) {
            // Only ApiException is caught here; it is logged before being mapped to onError or
            // onFatalError.
            Log.error(TAG, e.getMessage(), e);
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }

        }
    }

    /**
     * ドキュメントファイルのダウンロード。
     *
     * @param downloads ダウンロードするドキュメント群
     */
    public void downloadDocuments(List<GetDocument2Response.Document2> downloads, final ProgressCallback<List<GetDocumentFileResponse>> callback) {
        // 全ドキュメントの全長
        long totalSize = 0;
        for (GetDocument2Response.Document2 document : downloads) {
            // Total comes from the file_size listed for each document, so progress is measured
            // against listed sizes.
            totalSize += document.file_size;
        }
        final long total = totalSize;

        // プログレス通知
        GetDocumentFileCall.DownloadProgressListener listener = new GetDocumentFileCall.DownloadProgressListener() {
            // 全体の転送経過
            private long transferred = 0;

            @Override
            public void reportProgress(long bytesRead, long contentLength) {
                // Same piece-completion logic as the upload listener: a finished piece is added to
                // transferred, a partial one is shown on top of it.
                if (bytesRead == contentLength) {
                    transferred += bytesRead;
                    callback.onProgress(transferred, total);
                } else {
                    callback.onProgress(transferred + bytesRead, total);
                }
            }
        };

        try {
            // 保存ファイル作成
            File saveDir = createDownloadDir();

            List<GetDocumentFileResponse> results = new ArrayList<>();
            // ダウンロード
            for (GetDocument2Response.Document2 fileInfo : downloads) {
                // Saved as batchFolder/entryId/entryName, each step checked by resolveInside; an
                // entry_name like "../../x" throws IOException and ends the whole batch.
                GetDocumentFileCall call = new GetDocumentFileCall(appContext, client, fileInfo.entry_id, resolveInside(createEntryDir(saveDir, fileInfo.entry_id), fileInfo.entry_name));
                GetDocumentFileResponse response = call.download(listener);
                results.add(response);
            }
            callback.onSuccess(results);
        } catch (ApiException e) {
            // エラーの場合はcallbackを通して、それぞれeとともに通知
            if (e.level == ApiException.ErrorLevel.Error) {
                callback.onError(buildError(e.response, e.cause));
            } else {
                callback.onFatalError(buildFatalError(e.response, e.cause));
            }
        } catch (IOException e) {
            // IOException, such as from folder creation or a rejected path, is reported as an
            // ordinary error with no response.
            callback.onError(buildError(null, e));
        }
    }
}
