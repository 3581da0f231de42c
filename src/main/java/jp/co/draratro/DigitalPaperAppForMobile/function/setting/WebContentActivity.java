/*
 * Base for screens that show a web page: loadWebPage finds the WebView by id, sets its text size
 * and then loads the URL.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;

public abstract class WebContentActivity extends BaseDialogActivity {

    protected void loadWebPage(int id, String url) {
        WebView webView = findViewById(id);
        // テキストの拡大率と既定フォントサイズを text_small の値に合わせる
        int defaultFontSize = (int)getResources().getDimension(R.dimen.text_small);
        WebSettings settings = webView.getSettings();
        // getDimension gives pixels, which are truncated to int and used as both the zoom percent
        // and the default font size.
        settings.setTextZoom(defaultFontSize);
        settings.setDefaultFontSize(defaultFontSize);
        webView.loadUrl(url);
    }

}
