/*
 * Shows a one-page tutorial in a ViewPager, with a single button that closes it and records
 * agreement to the EULA. initViews sets up the adapter and the button. The adapter inflates the
 * one page, uses linkify to turn the EULA phrase in its description into a clickable span, and
 * attaches LinkTouchHandler, which opens EulaActivity when a touch lifts over that span. The back
 * key is swallowed, so in this class the button is the only way out, and it is the only path that
 * writes the agreement flag.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.tutorial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.EulaActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class TutorialActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initViews();
    }

    private void initViews() {
        // Lets the layout extend under the status bar while keeping insets stable, so the tutorial
        // content can draw full screen.
        findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(this);
        ViewPager pager = findViewById(R.id.tutorial_content);
        pager.setAdapter(adapter);
        Button next = findViewById(R.id.next);
        next.setOnClickListener(view -> onNextClicked(view));

        //Display of next button
        if (!AppPreferences.isAgreeEula(getApplicationContext())) {
            // The label reads "agree" only until the agreement flag has been saved once; on later
            // runs the button text is set to empty.
            next.setText(R.string.agree);
        }
        else {
            next.setText(null);
        }
    }

    /**
     * The empty body means the back key neither finishes the activity nor skips the agreement
     * step.
     */
    @Override
    public void onBackPressed() {
    }

    private void onNextClicked(View view) {
        finishTutorial();
    }

    /**
     * finish only schedules teardown, so the preference write after it still runs in this call.
     */
    private void finishTutorial() {
        Log.trace();
        finish();
        AppPreferences.setAgreeEula(getApplicationContext(), true);
    }

    private void openEula() {
        Log.trace();
        Intent intent = new Intent(TutorialActivity.this, EulaActivity.class);
        // This extra is passed to EulaActivity, which decides how to use the flag.
        intent.putExtra("EXTRA_CLOSE_BUTTON_FLG", true);
        startActivity(intent);
    }

    /**
     * Each map key is compiled as a regular expression, and only its first match in the text gets
     * a span; keys with no match are skipped. The span's onClick would open the mapped value as an
     * ACTION_VIEW URI. On this page, however, LinkTouchHandler returns before LinkMovementMethod
     * handles the lift, so that onClick is not reached through it.
     */
    private SpannableString linkify(final String text, final Map<String, String> links) {
        SpannableString result = new SpannableString(text);
        for (Map.Entry<String, String> entry : links.entrySet()) {
            Matcher matcher = Pattern.compile(entry.getKey()).matcher(text);
            if (!matcher.find())
                continue;
            int start = matcher.start();
            int end = matcher.end();
            // SPAN_INCLUSIVE_INCLUSIVE means text later inserted at either edge of the match would
            // join the link.
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Uri address = Uri.parse(entry.getValue());
                    Intent intent = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(intent);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return result;
    }

    /**
     * Serves exactly one page and caches each created view by position, so a repeated
     * instantiateItem returns the same View instance.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        private final Context context;
        private final SparseArray<View> viewCache = new SparseArray<>();

        private TutorialPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return getPageView(container, position);
        }

        public View getPageView(ViewGroup container, int position) {
            return getOrCreateView(container, position);
        }

        private View getOrCreateView(ViewGroup container, int position) {
            View view = viewCache.get(position, null);
            if (view == null) {
                view = createPage(container, position);
                // append suits keys added in increasing order; here the only key used is 0.
                viewCache.append(position, view);
            }
            return view;
        }

        /**
         * Builds page 0 from the tutorial description with the EULA name linked; any other
         * position throws, and a getCount of 1 keeps that from happening. The page is added to the
         * container here, because instantiateItem only returns it.
         */
        private View createPage(ViewGroup container, int position) {

            Log.trace(container, position);

            View page;
            switch (position) {
                case 0:
                    String eula = getString(R.string.tutorial_01_description);
                    final Map<String, String> links = new HashMap<>();
                    // The EULA title string serves as the regex key, and the link target is a
                    // fixed app-scheme URI.
                    links.put(getString(R.string.eula), "dpma://eula");
                    SpannableString text = linkify(eula, links);
                    page = LayoutInflater.from(context).inflate(R.layout.content_tutorial_01, container, false);
                    final TextView textView = page.findViewById(R.id.open_eula);
                    textView.setText(text);
                    textView.setMovementMethod(new LinkTouchHandler());
                    break;
                default:
                    throw new IllegalStateException();
            }

            container.addView(page);

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages match by equality with the View itself, because instantiateItem hands out the
            // View as the page object.
            return object.equals(view);
        }
    }

    /**
     * Replaces normal link dispatch: on finger lift it maps the touch to a character offset, and
     * if any ClickableSpan covers that offset it opens the EULA screen, whatever the span's own
     * target is.
     */
    private final class LinkTouchHandler extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {

            final int fingerAction = motionEvent.getAction();
            if (fingerAction == MotionEvent.ACTION_UP) {
                final int widgetX = (int) motionEvent.getX();
                final int widgetY = (int) motionEvent.getY();

                // Converts view coordinates to layout coordinates by subtracting padding and then
                // adding scroll; for example, a lift at x=120 with 20 px of total left padding and
                // scrollX 0 lands 100 px into the text layout.
                final int touchX = widgetX - textView.getTotalPaddingLeft();
                final int touchY = widgetY - textView.getTotalPaddingTop();

                final int scrollX = touchX + textView.getScrollX();
                final int scrollY = touchY + textView.getScrollY();

                Layout layout = textView.getLayout();

                final int line = layout.getLineForVertical(scrollY);
                final int touchOffsetIndex = layout.getOffsetForHorizontal(line, scrollX);

                // A zero-length range at the offset returns the spans that cover that character.
                final ClickableSpan[] touchedLinkArray = spannable.getSpans(touchOffsetIndex, touchOffsetIndex, ClickableSpan.class);
                if (touchedLinkArray.length != 0) {
                    openEula();
                    return true;
                }
                else {
                    // A lift outside any link clears the selection before default handling, so no
                    // highlight is left behind.
                    Selection.removeSelection(spannable);
                }
            }

            // Down, move and cancel events, and lifts outside a link, fall through to
            // LinkMovementMethod.
            return super.onTouchEvent(textView, spannable, motionEvent);
        }
    }
}
