/*
 * Tests DocListActivity against a ReaderServer seeded with folders and documents in each test: the
 * document list and its empty messages, folder browsing with up and back, the sort order saved in
 * AppPreferences, keyword and mark searches, and pulling documents that are handed to other apps
 * as content URIs. open reaches the screen as a user does, through TopActivity's get button and
 * the device list, and keeps the resulting intent so later opens in the same test skip connecting.
 * The list loads on background threads, so checks poll through waitForRows and waitForMessage
 * rather than asserting once.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.latestDialogMessage;
import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DeviceListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ListDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.ConnectActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.TopActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DocListActivityTest {
    private ReaderHost host;
    private DPApplication app;
    /**
     * The intent to DocListActivity captured by the first open; JUnit builds a new instance for
     * each test, so it starts null every time.
     */
    private Intent docList;
    /**
     * The title the screen shows for the whole list.
     */
    private String all;

    @Before
    public void setUp() throws Exception {
        host = new ReaderHost();
        app = (DPApplication) host.app;
        all = app.getString(R.string.document_list);
        AppPreferences.setAgreeEula(app, true);
        AppPreferences.setStartupMessageStopTimestamp(app, System.currentTimeMillis());
        // Each test starts from this order, so the spinner positions used in the sort test are
        // relative to it.
        AppPreferences.setDocumentListOrder(app, "entry_name_asc");
        // 1 << 20 = 1,048,576 blocks each of total, free and available space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The screen as a user reaches it: TopActivity's get button, then the reader in the device list. */
    private DocListActivity open() throws Exception {
        // Only the first call connects; later calls build a new activity from the same intent, so
        // documents seeded after the first open and a saved order are read afresh.
        if (docList == null) {
            host.pairBeforehand();
            TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
            top.findViewById(R.id.get_document).performClick();
            ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
            host.wifiAvailable(null);
            host.readerAnnounced();
            ListView devices = connect.findViewById(R.id.device_list);
            // Row 0 is clicked only once the list has its device adapter.
            waitFor(() -> devices.getAdapter() instanceof DeviceListAdapter);
            devices.performItemClick(null, 0, 0);
            waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
            docList = shadowOf(connect).getNextStartedActivity();
        }
        return Robolectric.buildActivity(DocListActivity.class, docList).setup().get();
    }

    private static ListView list(DocListActivity a) {
        return a.findViewById(R.id.document_list);
    }

    private static View row(DocListActivity a, int position) {
        // A null convertView makes the adapter build a new row view, so reading it does not depend
        // on what the list has laid out.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the screen's title and its rows' titles are these. */
    private static void waitForRows(DocListActivity a, String title, String... titles) {
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            // Until the adapter exists nothing is collected; the wait succeeds only when title,
            // visibility and titles in order all match, so passing no titles matches a visible
            // empty list.
            for (int i = 0; list(a).getAdapter() != null && i < list(a).getAdapter().getCount(); i++) {
                shown.add(text(row(a, i), R.id.document_title));
            }
            return title.equals(a.getTitle().toString()) && list(a).getVisibility() == View.VISIBLE && shown.equals(Arrays.asList(titles));
        });
    }

    private static void waitForMessage(DocListActivity a, String title, int message) {
        // Waits for the empty-list message and the screen title together, so a message left from a
        // previous folder or search does not count.
        TextView view = a.findViewById(R.id.no_item_message);
        waitFor(() -> title.equals(a.getTitle().toString()) && view.getVisibility() == View.VISIBLE
                && a.getString(message).equals(view.getText().toString()));
    }

    @Test
    public void listShowsEachDocumentWithItsIconTitleAuthorAndDateOrSaysThereAreNone() throws Exception {
        // An empty reader must show the no-document message; the documents are added after this
        // first open.
        waitForMessage(open(), all, R.string.no_document);

        host.reader.setInfo(host.reader.addDocument("root", "report.pdf", new byte[]{1}), "Annual report", "Kim", true);
        host.reader.addDocument(host.reader.addFolder("root", "work"), "memo.pdf", new byte[]{2});
        DocListActivity a = open();
        // memo.pdf, inside folder work, is listed too, so the whole list includes documents in
        // subfolders, in name order.
        waitForRows(a, all, "memo.pdf", "report.pdf");
        View memo = row(a, 0), report = row(a, 1);
        assertEquals(R.drawable.icn_pdf_new_a, shadowOf(((ImageView) memo.findViewById(R.id.document_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icn_pdf_a, shadowOf(((ImageView) report.findViewById(R.id.document_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Kim", text(report, R.id.document_author));
        // Author and title are shown apart; the contents field starts with " / " before the title.
        assertEquals(" / Annual report", text(report, R.id.document_contents));
        assertEquals(View.VISIBLE, report.findViewById(R.id.document_read_datetime_container).getVisibility());
        assertTrue(text(report, R.id.document_read_datetime).length() > 0);
    }

    @Test
    public void foldersComeFirstOpenWithTheirPathAndBackOrUpGoesToTheParent() throws Exception {
        String work = host.reader.addFolder("root", "work");
        host.reader.addDocument("root", "a.pdf", new byte[]{1});
        host.reader.addFolder("root", "zoo");
        host.reader.addDocument(work, "inner.pdf", new byte[]{1});
        host.reader.addFolder(work, "deeper");
        DocListActivity a = open();
        // The whole list shows only documents, from every folder.
        waitForRows(a, all, "a.pdf", "inner.pdf");

        String root = a.getString(R.string.root_folder_name);
        a.findViewById(R.id.folder_list_switch).performClick();
        // The folder view starts at the root, with folders first and then documents.
        waitForRows(a, root, "work", "zoo", "a.pdf");
        list(a).performItemClick(null, 0, 0);
        waitForRows(a, "Document/work", "deeper", "inner.pdf");
        list(a).performItemClick(null, 0, 0);
        // deeper holds nothing, so the folder-and-document empty message shows with the full path
        // as title.
        waitForMessage(a, "Document/work/deeper", R.string.no_folder_and_document);

        shadowOf(a).clickMenuItem(android.R.id.home);
        waitForRows(a, "Document/work", "deeper", "inner.pdf");
        // Up and back each go one level toward the root.
        a.onBackPressed();
        waitForRows(a, root, "work", "zoo", "a.pdf");
    }

    @Test
    public void sortOrderReordersTheListAndIsKeptForTheNextVisit() throws Exception {
        host.reader.setInfo(host.reader.addDocument("root", "a.pdf", new byte[]{1}), "Zebra", "Young", false);
        host.reader.setInfo(host.reader.addDocument("root", "b.pdf", new byte[]{1}), "Apple", "Xu", false);
        host.reader.setInfo(host.reader.addDocument("root", "c.pdf", new byte[]{1}), "Mango", "Zed", false);
        DocListActivity a = open();
        waitForRows(a, all, "a.pdf", "b.pdf", "c.pdf");

        Spinner order = a.findViewById(R.id.order_type);
        order.setSelection(1);
        // Position 1 orders by title, Apple, Mango and Zebra, giving b, c, a; position 2 orders by
        // author, Xu, Young and Zed, giving b, a, c.
        waitForRows(a, all, "b.pdf", "c.pdf", "a.pdf");
        order.setSelection(2);
        waitForRows(a, all, "b.pdf", "a.pdf", "c.pdf");

        a.finish();
        DocListActivity again = open();
        // A new activity from the same intent must keep the author order and show it in the
        // spinner.
        waitForRows(again, all, "b.pdf", "a.pdf", "c.pdf");
        assertEquals(a.getString(R.string.order_type_author), ((Spinner) again.findViewById(R.id.order_type)).getSelectedItem());
    }

    /** Opens the search dialog from the menu, asks for the keyword or else the asterisk mark, and searches. */
    private static void search(DocListActivity a, String keyword) {
        shadowOf(a).clickMenuItem(R.id.menu_search);
        // Runs the posted work that shows the search dialog before its fragment is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((SearchDialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_SEARCH")).getDialog();
        if (keyword != null) {
            ((EditText) dialog.findViewById(R.id.search_word)).setText(keyword);
        } else {
            ((TabLayout) dialog.findViewById(R.id.search_kind_tab)).getChildAt(1).performClick();
            dialog.findViewById(R.id.asterisk_button).performClick();
        }
        // OK runs the search with whatever the dialog holds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchByKeywordOrMarkListsResultsUnderItsTitleAndBackLeavesIt() throws Exception {
        String report = host.reader.addDocument("root", "report.pdf", new byte[]{1});
        String notes = host.reader.addDocument(host.reader.addFolder("root", "work"), "notes.pdf", new byte[]{1});
        host.reader.setInfo(notes, "Meeting", "Report team", false);
        host.reader.setMark(report, "star");
        host.reader.setMark(notes, "asterisk");
        DocListActivity a = open();
        waitForRows(a, all, "notes.pdf", "report.pdf");

        search(a, "report");
        // "report" finds report.pdf by name and notes.pdf by its author "Report team".
        waitForRows(a, a.getString(R.string.search_title, "report"), "notes.pdf", "report.pdf");
        search(a, "nothing like it");
        waitForMessage(a, a.getString(R.string.search_title, "nothing like it"), R.string.search_no_item);
        search(a, null);
        // Only notes.pdf carries the asterisk mark; report.pdf's star does not match.
        waitForRows(a, a.getString(R.string.mark), "notes.pdf");

        a.onBackPressed();
        // Back leaves the search results and returns to the whole list.
        waitForRows(a, all, "notes.pdf", "report.pdf");
    }

    /** Presses the pull button: the progress dialog shows until the download ends. */
    private static void pull(DocListActivity a) {
        a.findViewById(R.id.pull_selected_pdf).performClick();
        // The progress dialog must already be showing right after the click; the wait then lasts
        // until its fragment is removed.
        assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS")).getDialog().isShowing());
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS") == null);
    }

    private static Intent started(DocListActivity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return intent;
    }

    /** Picks open (0) or send (1) in the choice shown for a single document. */
    private static Intent choose(DocListActivity a, int item) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_INTENT_SELECTOR") != null);
        // Only a single selected document gets this choice; with two, started is called directly.
        shadowOf((AlertDialog) ((ListDialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_INTENT_SELECTOR")).getDialog()).clickOnItem(item);
        return started(a);
    }

    /** What the other app reads through the content URI. */
    private byte[] read(Uri uri) throws Exception {
        // The URI must use the content scheme and the app's authority, not a file path.
        assertEquals("content://jp.co.draratro.DigitalPaperAppForMobile.file", uri.getScheme() + "://" + uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pulledDocumentsAreOpenedOrSentAsContentUris() throws Exception {
        host.reader.addDocument("root", "a.pdf", new byte[]{1, 2, 3});
        host.reader.addDocument("root", "b.pdf", new byte[]{4, 5});
        DocListActivity a = open();
        waitForRows(a, all, "a.pdf", "b.pdf");

        // Clicking row 0 selects a.pdf for pulling.
        list(a).performItemClick(row(a, 0), 0, 0);
        pull(a);
        Intent view = choose(a, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(new byte[]{1, 2, 3}, read(view.getData()));
        // Each choice needs its own pull, because the choice follows the download.
        pull(a);
        Intent send = choose(a, 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new byte[]{1, 2, 3}, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        shadowOf(a).clickMenuItem(R.id.menu_select_all_documents);
        pull(a);
        Intent both = started(a);
        // With both selected, one send carries both URIs in list order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
        ArrayList<Uri> uris = both.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertArrayEquals(new byte[]{1, 2, 3}, read(uris.get(0)));
        assertArrayEquals(new byte[]{4, 5}, read(uris.get(1)));
    }

    @Test
    public void aFailedDownloadShowsItsMessage() throws Exception {
        host.reader.addDocument("root", "a.pdf", new byte[]{1});
        DocListActivity a = open();
        waitForRows(a, all, "a.pdf");
        list(a).performItemClick(row(a, 0), 0, 0);
        // Closing the reader after selection makes the download fail.
        host.reader.close();
        pull(a);
        waitFor(() -> app.getString(R.string.err_failed_to_send_documents).equals(latestDialogMessage()));
        // A failed download starts no other app.
        assertNull(shadowOf(a).peekNextStartedActivity());
    }
}
