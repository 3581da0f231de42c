/*
 * Immutable parameters for uploading one document's content from a stream: the target document,
 * file name, total size, split size and starting offset. The constructor stores each argument in a
 * final field and checks none of them, so null, zero or negative values pass through unchanged.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

import java.io.InputStream;

/**
 * 「putDocumentsFile」のリクエスト
 */
public class PutDocumentsFileRequest {
    /** ドキュメントID */
    public final String documentId;
    /** ファイル名 */
    public final String fileName;
    /** ファイル本体 */
    public final InputStream fileStream;
    /** ファイルサイズ */
    public final long totalSize;
    /** ファイル分割サイズ */
    public final int splitSize;
    /** ファイルオフセット */
    public final long offset;

    /**
     * コンストラクタ
     */
    public PutDocumentsFileRequest(String documentId, String fileName, InputStream fileStream, long totalSize, int splitSize, long offset) {
        this.documentId = documentId;
        this.fileName = fileName;
        // Only the stream reference is kept. This class neither reads nor closes the stream, so
        // the caller still owns it.
        this.fileStream = fileStream;
        this.totalSize = totalSize;
        this.splitSize = splitSize;
        this.offset = offset;
    }
}
