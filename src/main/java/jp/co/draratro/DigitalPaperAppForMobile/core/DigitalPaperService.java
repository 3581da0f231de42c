/*
 * Gives the app one entry point for pairing, login, document, folder and system calls to a reader
 * reached by an mDNS host and two ports. The constructor builds one ServerConfig holding the
 * stored client private key and passes that same object to four helpers. Each public method
 * forwards to a helper. It wraps the caller's Callback or ProgressListener so the helper's results
 * reach the caller unchanged. authenticate is the one multi-step flow: PIN registration, then
 * certificate login under clientId, then an initialized-flag update.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocumentFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetSystemStatusStorageResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutSystemConfigWifiAPModeResponse;
import jp.co.draratro.DigitalPaperAppForMobile.core.auth.AuthHandler;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ResultCallback;
import jp.co.draratro.DigitalPaperAppForMobile.controller.system.SystemStatusController;
import jp.co.draratro.DigitalPaperAppForMobile.registration.PinRegistration;
import jp.co.draratro.DigitalPaperAppForMobile.c.transfer.FileApiRepository;

public class DigitalPaperService {
    /**
     * Not final because authenticate reassigns it to the ServerConfig that AuthHandler reports.
     * AuthHandler returns its own field, which is the object built in the constructor.
     */
    private ServerConfig apiClient;
    /**
     * Null until setClientId runs. authenticate passes it to AuthHandler as the preference key of
     * the stored certificate, so setClientId must be called before authenticate.
     */
    private String clientId;

    private final AuthHandler authService;
    private final PinRegistration sessionService;
    private final FileApiRepository documentService;
    private final SystemStatusController systemService;

    public DigitalPaperService(Context context, String mdnsHost, int plainPort, int tlsPort)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        apiClient = new ServerConfig(mdnsHost, plainPort, tlsPort);
        // The key is read from preferences, or on first use a 2048-bit RSA key is generated and
        // saved; NoSuchAlgorithmException comes from that generation.
        apiClient.setPrivateKey(ClientKeyStore.getPrivateKey(context));

        // All four helpers share this one ServerConfig instance, so the certificate AuthHandler
        // sets on it is on the object every other helper was given.
        sessionService = new PinRegistration(context, apiClient);
        authService = new AuthHandler(context, apiClient);
        documentService = new FileApiRepository(context, apiClient);
        systemService = new SystemStatusController(context, apiClient);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        // Also passes the id to the pairing helper as its device name, keeping both in step.
        sessionService.setDeviceName(clientId);
    }

    public void fetchDocuments(String entryType, String searchTarget, String keyword, String folderId,
                               String sortKey, Callback<GetDocument2Response> callback) {
        // The page size is fixed at 100 here, as in fetchFolderEntries, listDocuments and
        // getFolderEntries.
        documentService.searchDocuments(entryType, searchTarget, keyword, folderId, 100, sortKey,
                new CallbackWrapper<>(callback));
    }

    public void fetchFolderEntries(String folderId, String sortKey, Callback<GetFoldersEntries2Response> callback) {
        documentService.listFolderEntries(folderId, 100, sortKey, new CallbackWrapper<>(callback));
    }

    /**
     * Each of the three steps starts only from the previous step's success. Any onError or
     * onFatalError goes straight to callback and ends the chain, so callback.onSuccess comes only
     * from the final flag update.
     */
    public void authenticate(String pin, Callback<Void> callback) {
        this.sessionService.apply(pin, new CallbackWrapper<Void>(callback) {
            @Override
            public void onSuccess(Void data) {
                // Runs inside the PIN step's success, so the certificate that registration stored
                // under clientId is already present when AuthHandler looks it up.
                authService.authenticate(clientId, new ApiCallback<Void>(callback) {
                    @Override
                    public void onSuccess(ServerConfig data) {
                        apiClient = data;
                        // The session is set before the flag update is sent, so that request is
                        // made with the config returned by login.
                        sessionService.setSession(data);
                        sessionService.updateInitializedFlag(new CallbackWrapper<>(callback));
                    }
                });
            }
        });
    }

    public void uploadDocuments(List<FileApiRepository.UploadFile> files, String directoryId, ProgressListener<List<FileApiRepository.UploadResult>> callback) {
        // ProgressWrapper passes each progress report and the final result list through unchanged.
        documentService.uploadDocuments(files, directoryId, new ProgressWrapper<>(callback));
    }

    public void fetchDocumentFiles(List<GetDocument2Response.Document2> documents, ProgressListener<List<GetDocumentFileResponse>> callback) {
        documentService.downloadDocuments(documents, new ProgressWrapper<>(callback));
    }

    public void startPairing(Callback<Void> callback) {
        sessionService.prepare(new CallbackWrapper<>(callback));
    }

    public void createFolder(String folderName, String parentFolderId, Callback<PostFolders2Response> callback) {
        documentService.createFolder(folderName, parentFolderId, new CallbackWrapper<>(callback));
    }

    /**
     * Logs in a paired reader by its serial number, the client id its certificate is stored under.
     * Any failure here reaches the caller as onFatalError, because AuthHandler reports every error
     * as fatal.
     */
    public void logIn(String serialNumber, final Callback<Void> callback) {
        // Unlike authenticate, this neither reassigns apiClient nor calls setSession, and it
        // leaves clientId as it was. Only the device name is updated, and success reaches the
        // caller with null.
        authService.authenticate(serialNumber, new ApiCallback<Void>(callback) {
            @Override
            public void onSuccess(ServerConfig data) {
                sessionService.setDeviceName(serialNumber);
                callback.onSuccess(null);
            }
        });
    }

    public void getStorageStatus(Callback<GetSystemStatusStorageResponse> callback) {
        systemService.fetchStorageStatus(new CallbackWrapper<>(callback));
    }

    public void listDocuments(String sort, Callback<GetDocument2Response> callback) {
        documentService.listDocuments(100, sort, new CallbackWrapper<>(callback));
    }

    public void setWifiApModeOff(Callback<PutSystemConfigWifiAPModeResponse> callback) {
        systemService.setWifiApModeOff(new CallbackWrapper<>(callback));
    }

    public void getFolders(String folderId, Callback<GetFolders2Response> callback) {
        documentService.listFolders(folderId, new CallbackWrapper<>(callback));
    }

    public void getFolderEntries(String folderId, Callback<GetFoldersEntries2Response> callback) {
        documentService.listFolderEntriesLimited(folderId, 100, new CallbackWrapper<>(callback));
    }

    // private classes
    private static abstract class ApiCallback<RESPONSE> implements ResultCallback<ServerConfig> {
        private final Callback<RESPONSE> delegate;

        ApiCallback(Callback<RESPONSE> callback) {
            delegate = callback;
        }

        /**
         * Left abstract because AuthHandler reports a ServerConfig while the caller expects
         * RESPONSE; each subclass decides what the caller receives. Both error paths pass through
         * unchanged.
         */
        @Override
        public abstract void onSuccess(ServerConfig data);

        @Override
        public void onError(ErrorResult result) {
            delegate.onError(result);
        }

        @Override
        public void onFatalError(ErrorResult result) {
            delegate.onFatalError(result);
        }
    }

    /**
     * Pure pass-through from a helper's ResultCallback to the public Callback, used where the
     * helper's result type is exactly what the caller gets.
     */
    private static class CallbackWrapper<RESPONSE> implements ResultCallback<RESPONSE> {
        private final Callback<RESPONSE> delegate;

        CallbackWrapper(Callback<RESPONSE> callback) {
            delegate = callback;
        }

        @Override
        public void onSuccess(RESPONSE data) {
            delegate.onSuccess(data);
        }

        @Override
        public void onError(ErrorResult result) {
            delegate.onError(result);
        }

        @Override
        public void onFatalError(ErrorResult result) {
            delegate.onFatalError(result);
        }
    }

    /**
     * Adapts FileApiRepository's progress callback to the public ProgressListener, forwarding
     * progress and the three outcomes as they arrive.
     */
    private static class ProgressWrapper<RESPONSE> implements FileApiRepository.ProgressCallback<RESPONSE> {
        private final ProgressListener<RESPONSE> delegate;

        private ProgressWrapper(ProgressListener<RESPONSE> callback) {
            this.delegate = callback;
        }

        @Override
        public void onProgress(long progress, long total) {
            delegate.onProgress(progress, total);
        }

        @Override
        public void onSuccess(RESPONSE data) {
            delegate.onSuccess(data);
        }

        @Override
        public void onError(ErrorResult result) {
            delegate.onError(result);
        }

        @Override
        public void onFatalError(ErrorResult result) {
            delegate.onFatalError(result);
        }
    }

    // public interfaces
    public interface Callback<RESPONSE> {
        /**
         * Mirrors ResultCallback so the wrappers can forward each method one-to-one. onFatalError
         * receives every error built as FatalError, for example every failure of logIn.
         */
        void onSuccess(RESPONSE data);
        void onError(ErrorResult result);
        void onFatalError(ErrorResult result);
    }

    public interface ProgressListener<RESPONSE> extends Callback<RESPONSE> {
        /**
         * Receives the progress and total values exactly as FileApiRepository reports them.
         */
        void onProgress(long progress, long total);
    }
}
