/*
 * Bridges two device API calls to ResultCallback: each call runs on the calling thread through
 * executeChecked and its response goes straight to onSuccess. An ApiException is sorted by its
 * level, so ErrorLevel.Error goes to onError through buildError and any other level goes to
 * onFatalError through buildFatalError, both inherited from BaseResultHandler. The context and
 * serverConfig given at construction are reused for every call.
 */
package jp.co.draratro.DigitalPaperAppForMobile.controller.system;

import android.content.Context;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.GetSystemStatusStorageCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PutSystemConfigWifiAPModeCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutSystemConfigWifiAPModeRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetSystemStatusStorageResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutSystemConfigWifiAPModeResponse;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.BaseResultHandler;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ResultCallback;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class SystemStatusController extends BaseResultHandler {
    /**
     * Handed to each call object together with serverConfig. Both are fixed at construction.
     */
    private final Context context;
    private final ServerConfig serverConfig;

    public SystemStatusController(Context context, ServerConfig serverConfig) {
        this.context = context;
        this.serverConfig = serverConfig;
    }

    /**
     * 領域の状態取得APIを呼び出す
     *
     * @param callback コールバック
     */
    public void fetchStorageStatus(final ResultCallback<GetSystemStatusStorageResponse> callback) {
        Log.trace(callback);
        try {
            // The callback is invoked from the thread that called this method once executeChecked
            // returns. Only ApiException is caught, so any other exception reaches the caller and
            // no callback fires.
            callback.onSuccess(new GetSystemStatusStorageCall(context, serverConfig).executeChecked());
        } catch (ApiException e) {
            // Only ErrorLevel.Error counts as recoverable. Every other level, including any added
            // later, is reported as fatal.
            if (e.level == ApiException.ErrorLevel.Error)
                callback.onError(buildError(e.response, e.cause));
            else
                callback.onFatalError(buildFatalError(e.response, e.cause));
        }
    }

    /**
     * DPDの無線LAN(AP)動作機能を無効化するAPIを呼び出す
     *
     * @param callback コールバック
     */
    public void setWifiApModeOff(final ResultCallback<PutSystemConfigWifiAPModeResponse> callback) {
        Log.trace(callback);
        try {
            final PutSystemConfigWifiAPModeRequest request = new PutSystemConfigWifiAPModeRequest();
            // The request always carries OFF; nothing in this class switches the
            // mode back on.
            request.value = PutSystemConfigWifiAPModeRequest.OFF;
            // The error routing below matches fetchStorageStatus, so a change to one branch should
            // usually be made in both.
            callback.onSuccess(new PutSystemConfigWifiAPModeCall(context, serverConfig, request).executeChecked());
        } catch (ApiException e) {
            if (e.level == ApiException.ErrorLevel.Error)
                callback.onError(buildError(e.response, e.cause));
            else
                callback.onFatalError(buildFatalError(e.response, e.cause));
        }
    }
}
