/*
 * Uploads one chunk of a PDF to a document by PUT, as a multipart/form-data body with a single
 * file part. configureConnection puts the boundary into the Content-Type header, and writeBody
 * writes the same boundary around the part, so both must see one value; getBoundary generates it
 * on first use and caches it. upload stores an optional progress listener and runs the request.
 * writeBody then copies at most splitSize bytes from the request's file stream and reports
 * progress after each read.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.call;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutDocumentsFileRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutDocumentsFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class PutDocumentsFileCall extends ApiRequest<PutDocumentsFileRequest, PutDocumentsFileResponse> {

    public PutDocumentsFileCall(Context context,
            ServerConfig serverConfig,
            LinkedHashMap<String, String> queryParams,
            PutDocumentsFileRequest requestParams) {
        // documentId goes into the path, for example documents/abc/file, so requestParams must be
        // non-null. The request is also kept for writeBody.
        super(context, serverConfig, true, "documents/" + requestParams.documentId + "/file", queryParams, "PUT", requestParams);
        this.uploadRequest = requestParams;
    }

    private UploadProgressListener listener;
    private void reportProgress(long completedBytes, long totalBytes) {
        if (listener != null) {
            listener.reportProgress(completedBytes, totalBytes);
        }
    }
    public interface UploadProgressListener {
        void reportProgress(long completedBytes, long totalBytes);
    }

    /**
     * Each character is drawn uniformly by SecureRandom from the 62 characters of CHARSET, so a
     * length of 32 gives a 32-character token.
     */
    private String randomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            int r = random.nextInt(CHARSET.length());
            sb.append(CHARSET.substring(r, r + 1));
        }

        String r = sb.toString();
        Log.trace(length, r);

        return r;
    }
    /**
     * Lazy and cached: the header set in configureConnection and the delimiters written in
     * writeBody must match exactly, or the multipart body could not be split at its parts.
     */
    private String getBoundary() {
        if (boundary == null) {
            boundary = randomString(32);
        }
        return boundary;
    }

    @Override
    protected HttpURLConnection configureConnection(HttpURLConnection connection) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {

        connection = super.configureConnection(connection);

        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundary());

        return connection;
    }

    public PutDocumentsFileResponse upload(UploadProgressListener listener) throws ApiException {

        this.listener = listener;

        return super.executeChecked();
    }

    @Override
    public void writeBody(OutputStream stream) throws IOException {

        Log.info(TAG, "write start.");

        // writeBytes writes the low byte of each char, which suits the ASCII boundary and header
        // lines.
        DataOutputStream postStream = new DataOutputStream(stream);
        postStream.writeBytes("--" + getBoundary() + "\r\n");
        postStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + uploadRequest.fileName + "\"\r\n");
        postStream.writeBytes("Content-Type: application/pdf\r\n");
        postStream.writeBytes("\r\n");

        Log.info(TAG, "write header.");

        int docSplitRequestSize;
        // The chunk is the smaller of what remains and splitSize. totalSize 10,000,000, offset
        // 8,000,000 and splitSize 4,000,000 give 2,000,000, while offset 0 gives 4,000,000.
        if(uploadRequest.totalSize - uploadRequest.offset < uploadRequest.splitSize) {
            docSplitRequestSize = (int)(uploadRequest.totalSize - uploadRequest.offset);

        } else {
            docSplitRequestSize = uploadRequest.splitSize;

        }

        // Reading starts at the stream's current position; nothing here skips ahead to offset.
        InputStream is = uploadRequest.fileStream;

        byte[] buf = new byte[getBufferSize()];

        int uploaded = 0;
        int readRet = 0;

        // Each read is capped so the total stops at the chunk size. With a 1,048,576-byte buffer
        // and a 2,500,000-byte chunk, the reads ask for 1,048,576, then 1,048,576, then 402,848. A
        // zero-byte chunk asks for 0 bytes once and then leaves the loop.
        do {
            int size = buf.length;

            // never read past the end of this chunk
            if (docSplitRequestSize < size){
                size = docSplitRequestSize - uploaded;
            } else if(buf.length + uploaded > docSplitRequestSize){
                size = docSplitRequestSize - uploaded;
            }

            readRet = is.read(buf, 0, size);
            if (readRet > 0) {
                postStream.write(buf, 0, readRet);
            }

            uploaded += readRet;
            // Progress counts within this chunk only, so the totals run from 0 up to the chunk
            // size, not up to totalSize.
            reportProgress(uploaded, docSplitRequestSize);
        } while (uploaded < docSplitRequestSize);

        Log.verbose(TAG, "write contents buf.length:" + buf.length +" readRet:"+readRet+" uploaded:"+uploaded);

        // The CRLF ends the file data, and the boundary followed by -- closes the multipart body.
        postStream.writeBytes("\r\n");
        postStream.writeBytes("--" + getBoundary() + "--" + "\r\n");

        postStream.flush();
        // Closing the wrapper also closes the stream passed in by the caller.
        postStream.close();

        Log.info(TAG, "write complete!");
    }

    private static final String TAG = PutDocumentsFileCall.class.getSimpleName();
    private final PutDocumentsFileRequest uploadRequest;
    /**
     * Holds 62 letters and digits, all of them valid characters in a multipart boundary.
     */
    private static final String CHARSET = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Null until getBoundary first runs, then fixed for the life of this call.
     */
    private String boundary;
}
