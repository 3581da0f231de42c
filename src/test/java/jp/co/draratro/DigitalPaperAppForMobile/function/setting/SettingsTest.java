/*
 * Robolectric tests of two settings screens: the about screen's rows and the screens its taps
 * open, and the pair-off screen's list of paired readers as one is made the default, another is
 * removed after a confirmation dialog, and the default is unregistered. Rows are read by asking
 * each list's adapter for a newly built row view and pulling text out of it by view id. Actions go
 * through item clicks or a row's menu button. After each click the main looper is idled, so work
 * posted by click handlers and dialogs has run before the next assertion.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives one entry per adapter position: the text of the view with that id in a newly built
     * row, or null when that row's layout has no such view. This lets header rows and device rows
     * of different layouts share one list.
     */
    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /**
     * Clicks through the list's item-click listener with a freshly built row view, and passes the
     * position as the row id too.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void aboutListsVersionEulaAndLicencesAndOpensThem() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(R.id.about_app_content);
        assertEquals(List.of(app.getString(R.string.eula), app.getString(R.string.license_info), app.getString(R.string.version)),
                rowTexts(list, R.id.setting_title));
        // Row 2 is the version row, and its description holds the version name the screen shows.
        assertEquals("1.1.2", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.setting_description)).getText().toString());

        clickRow(list, 0);
        // getNextStartedActivity takes the intent off Robolectric's queue, so the licence click
        // below is checked against its own intent and not the EULA one.
        assertEquals(EulaActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        clickRow(list, 1);
        Intent license = shadowOf(about).getNextStartedActivity();
        // The licence intent is started for real, to see which asset page its web view loads.
        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, license).setup().get();
        assertEquals("file:///android_asset/license/License_Android.html",
                shadowOf((WebView) page.findViewById(R.id.license)).getLastLoadedUrl());
    }

    @Test
    public void pairOffSetsAndUnsetsTheDefaultAndRemovesAPairingAfterConfirming() {
        // Two client keys saved under serial numbers make two paired readers; no default is set
        // yet, so the list opens under the plain reader heading.
        ClientKeyStore.saveBytes(app, "5000001", new byte[]{1});
        ClientKeyStore.saveBytes(app, "5000002", new byte[]{2});
        PairOffActivity pairOff = Robolectric.buildActivity(PairOffActivity.class).setup().get();
        ListView list = pairOff.findViewById(R.id.device_list);
        List<String> rows = devices(list);
        assertEquals(app.getString(R.string.digital_paper), rows.get(0));
        // Compared as a set, so the order in which the two saved readers are listed is not
        // assumed.
        assertEquals(Set.of("5000001", "5000002"), new HashSet<>(rows.subList(1, 3)));

        menu(list, rows.indexOf("5000002"), 1); // register as the default
        assertEquals("5000002", AppPreferences.getSerialNumber(app));
        // Once a default exists the list splits into two sections, with the default reader first
        // and the others under their own heading, so 5000001 moves to row 3.
        assertEquals(List.of(app.getString(R.string.default_digital_paper), "5000002",
                app.getString(R.string.other_digital_paper), "5000001"), devices(list));
        menu(list, 3, 0); // remove the other reader's pairing, then confirm
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal runs from work posted by the dialog button, so the looper is idled before
        // the stored keys are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("5000002"), ClientKeyStore.getRegisteredKeys(app));
        assertEquals("5000002", AppPreferences.getSerialNumber(app));

        menu(list, 1, 1); // unregister
        assertNull(AppPreferences.getSerialNumber(app));
        // Without a default, the list falls back to a single section under the plain heading.
        assertEquals(List.of(app.getString(R.string.digital_paper), "5000002"), devices(list));
    }

    private static List<String> devices(ListView list) {
        List<String> texts = new ArrayList<>();
        texts.addAll(rowTexts(list, R.id.device_name));
        List<String> sections = rowTexts(list, R.id.section_title);
        // Both lists come from rowTexts over the same adapter, so they have the same length; a row
        // without a device name takes its section title instead.
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i) == null) {
                texts.set(i, sections.get(i));
            }
        }
        return texts;
    }

    /** Opens a device row's menu and picks an item. */
    private static void menu(ListView list, int row, int item) {
        View rowView = list.getAdapter().getView(row, null, list);
        rowView.findViewById(R.id.device_remove_menu).performClick();
        // Idling lets the menu dialog opened by the button be shown before it is fetched as the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The second idle lets the chosen item's action, and any dialog it opens, finish before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
