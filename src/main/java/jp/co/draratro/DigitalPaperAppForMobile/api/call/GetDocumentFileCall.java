/*
 * Downloads a document's file by GET and streams the reply body straight into a File given by the
 * caller, instead of parsing it as a model. download stores an optional progress listener and runs
 * the request; the inherited execution then calls parseResponse, which hands off to writeResponse.
 * On HTTP 200 the bytes are copied to the file one buffer at a time, with a progress report after
 * each read; any other status falls back to the inherited parsing.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocumentFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class GetDocumentFileCall extends ApiRequest<Void, GetDocumentFileResponse> {

    public GetDocumentFileCall(
            Context context,
            ServerConfig serverConfig,
            String id,
            File file) {

        super(context, serverConfig, true, "documents/" + id + "/file", null, "GET", null);

        this.file = file;

        // Sets the copy buffer to 8 * 1024 * 1024 = 8,388,608 bytes; writeResponse sizes its read
        // buffer from getBufferSize.
        setBufferSize(8 * 1024 * 1024);
    }

    /**
     * Set by download before the request runs; while it is null, reportProgress does nothing.
     */
    private DownloadProgressListener listener;
    private void reportProgress(long completedBytes, long totalBytes) {
        if (listener != null) {
            listener.reportProgress(completedBytes, totalBytes);
        }
    }
    public interface DownloadProgressListener {
        void reportProgress(long completedBytes, long totalBytes);
    }

    @Override
    protected GetDocumentFileResponse parseResponse(int responseCode, InputStream stream, long size) throws IOException {
        return writeResponse(responseCode, stream, size);
    }

    public GetDocumentFileResponse download(DownloadProgressListener listener) throws ApiException {
        this.listener = listener;
        return super.executeChecked();
    }

    protected GetDocumentFileResponse writeResponse(int responseCode, InputStream stream, long length) throws IOException {
        Log.trace(responseCode, stream, length);

        GetDocumentFileResponse response;
        if (responseCode == HttpURLConnection.HTTP_OK) {
            response = new GetDocumentFileResponse();

            // Opening the stream creates or truncates the target file; try-with-resources closes
            // it even when a read or write throws, and that IOException then propagates.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buf = new byte[getBufferSize()];

                long totalRead = 0;
                int bytesRead;

                // Stops when read returns 0 or -1. Progress is cumulative: if length is 20,000,000
                // and two reads return 8,388,608 each, the reports are 8,388,608 and then
                // 16,777,216 out of 20,000,000.
                while ((bytesRead = stream.read(buf)) > 0) {
                    fos.write(buf, 0, bytesRead);

                    totalRead += bytesRead;
                    reportProgress(totalRead, length);
                }
            }

            response.file = file;
        } else {
            // This branch never opens the file and does not set response.file itself.
            response = super.parseResponse(responseCode, stream, length);
        }

        Log.trace(response);
        return response;
    }

    /**
     * Destination of the download, fixed at construction; each successful download overwrites it.
     */
    private final File file;
}
