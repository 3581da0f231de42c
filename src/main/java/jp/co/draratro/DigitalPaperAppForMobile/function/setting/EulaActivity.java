/*
 * Shows the EULA page from the eula_url string in a WebView, with an up button that finishes the
 * screen.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.os.Bundle;
import android.view.MenuItem;

import jp.co.draratro.DigitalPaperAppForMobile.R;

/**
 * EULA 画面の Activity
 */
public class EulaActivity extends WebContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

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
        setTitle(R.string.eula_short);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // When the extra EXTRA_CLOSE_BUTTON_FLG is true, only the icon changes to a close
            // icon; the press still arrives as android.R.id.home and finishes.
            if (getIntent().getBooleanExtra("EXTRA_CLOSE_BUTTON_FLG", false)) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
            }
        }

        loadWebPage(R.id.eula, getString(R.string.eula_url));
    }

}
