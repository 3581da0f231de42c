/*
 * Shows the license page bundled with the app in a WebView, with an up button that finishes the
 * screen.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.os.Bundle;
import android.view.MenuItem;

import jp.co.draratro.DigitalPaperAppForMobile.R;

/**
 * ライセンス文書表示画面の Activity
 */
public class LicenseActivity extends WebContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        setTitle(R.string.license_info);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadWebPage(R.id.license, "file:///android_asset/license/License_Android.html");
    }

}
