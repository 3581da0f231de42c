/*
 * The three-way result contract that helpers call and DigitalPaperService's wrappers implement.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core.common;

public interface ResultCallback<RESPONSE> {
    void onSuccess(RESPONSE data);
    void onError(ErrorResult result);
    void onFatalError(ErrorResult result);
}
