/*
 * Host side, not part of the app: Robolectric starts this in place of DPApplication (it looks for
 * "Test" + the manifest's application class). It installs the key-store stand-in first, as a phone
 * has Android's key store before any app starts.
 */
package jp.co.draratro.DigitalPaperAppForMobile;

import standin.keystore.AndroidKeyStoreProvider;

public class TestDPApplication extends DPApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
