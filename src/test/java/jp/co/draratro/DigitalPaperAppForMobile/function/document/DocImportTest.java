/*
 * Tests the path that takes documents from other apps to the reader. SharedActivity receives
 * shared PDFs and either reserves them as TransferFile rows with a copy under dpma_upload, or
 * sends them at once through ConnectActivity. DocImportActivity, opened from TopActivity's put
 * button, lets the user pick a destination with DocImportFolderListActivity and sends the
 * reservations. Each test has its own ReaderHost; helpers drive screens in the order a user would
 * and wait while background transfers run. Results are checked in TransferFileRepository and with
 * ReaderServer.readDocument.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.latestDialogMessage;
import static jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.RecentTransferRepository;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.TransferFileRepository;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.ConnectActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.NoItemDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.ReaderHost;
import jp.co.draratro.DigitalPaperAppForMobile.function.connection.TopActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.function.shared.SharedActivity;

@RunWith(RobolectricTestRunner.class)
public class DocImportTest {
    private ReaderHost host;
    private DPApplication app;

    @Before
    public void setUp() throws Exception {
        host = new ReaderHost();
        app = (DPApplication) host.app;
        // With agreement stored, TopActivity does not divert to the tutorial.
        AppPreferences.setAgreeEula(app, true);
        AppPreferences.setStartupMessageStopTimestamp(app, System.currentTimeMillis());
        // The phone has room for the copies.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Each file gets its own temporary directory and is filled with its name's length:
     * pdf("one.pdf", 10) is ten bytes of value 7, so the same name and size always give the same
     * bytes.
     */
    private File pdf(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("share").toFile(), name);
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) name.length());
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Another app shares the files; the user picks "transfer now" or "reserve" then "select later",
     * after turning the phone when asked.
     */
    private SharedActivity share(boolean now, boolean turn, File... files) {
        // One file goes as ACTION_SEND with a single stream; more go as ACTION_SEND_MULTIPLE with
        // only the first two files, so a third argument would be ignored.
        Intent intent = files.length == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(List.of(Uri.fromFile(files[0]), Uri.fromFile(files[1]))));
        ActivityController<SharedActivity> controller = Robolectric.buildActivity(SharedActivity.class, intent.setType("application/pdf")).setup();
        if (turn) {
            // Recreate rebuilds the activity as a rotation would; afterwards no unknown-format
            // dialog may have been added.
            controller.recreate();
            ShadowLooper.idleMainLooper();
            assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG_ID_UNKNOWN_FORMAT"));
        }
        // Taken after any recreate, because the controller then returns the rebuilt activity
        // rather than the first one.
        SharedActivity shared = controller.get();
        dialog(shared, "DIALOG_ID_DOC_IMPORT_SELECT_WAY").findViewById(now ? R.id.transfer_now : R.id.reserve_transfer).performClick();
        // The reserve path also asks for a folder; "select later" leaves the destination empty.
        if (!now) {
            Dialog folders = dialog(shared, "DIALOG_ID_DOC_IMPORT_SELECT_FOLDER");
            folders.findViewById(R.id.select_later).performClick();
            ((AlertDialog) folders).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The share flow ends by finishing the activity, so this waits until both choices have
        // been handled.
        waitFor(shared::isFinishing);
        return shared;
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Returns the fragment's Dialog once the fragment with that tag exists, so callers can
        // press views inside it.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A reservation as the share flow leaves it, for a folder on the reader. */
    private void reserve(String name, int size, String folderId, String folderName) throws Exception {
        // The copy goes to dpma_upload/<name.hashCode()>/name; Files.copy fails if that file
        // exists, so each name may be reserved once per test.
        File copy = new File(new File(app.getFilesDir(), "dpma_upload/" + name.hashCode()), name);
        copy.getParentFile().mkdirs();
        Files.copy(pdf(name, size).toPath(), copy.toPath());
        TransferFile file = new TransferFile();
        file.setId(new TransferFileRepository().nextId());
        file.setFileName(name);
        file.setFileSize(size);
        file.setFilePath(copy.getAbsolutePath());
        file.setEntryDate(new Date());
        Folder folder = new Folder();
        // Null id and name mean no folder chosen yet, which the folder-picker test starts from.
        folder.setEntryId(folderId);
        folder.setName(folderName);
        file.setDestination(folder);
        new TransferFileRepository().insertAll(List.of(file));
    }

    /** TopActivity's put button: connects to the default reader, then opens DocImportActivity. */
    private DocImportActivity put() throws Exception {
        // Pairing and storing the reader's serial as the default let the put button connect
        // without the device list.
        host.pairBeforehand();
        AppPreferences.setSerialNumber(app, host.reader.getSerialNumber());
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.put_document).performClick();
        // Network and announcement come after the click, because they only notify listeners the
        // click has registered.
        host.wifiAvailable(null);
        host.readerAnnounced();
        // Peek leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(DocImportActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DocImportActivity.class, next).setup().get();
    }

    @Test
    public void sharedPdfsAreReservedForLaterAndOtherFilesRefused() throws Exception {
        share(false, true, pdf("one.pdf", 10));
        assertEquals(app.getString(R.string.reserve_comp_message), ShadowToast.getTextOfLatestToast());
        share(false, false, pdf("two.pdf", 20), pdf("three.pdf", 30));
        List<TransferFile> reserved = new TransferFileRepository().findAllSorted();
        assertEquals(3, reserved.size());
        // The two later copies must total 50 bytes (20 + 30); subtracting 30 and comparing with 20
        // checks that without depending on which of them findAllSorted puts first.
        assertEquals(20, new File(reserved.get(1).getFilePath()).length() + new File(reserved.get(2).getFilePath()).length() - 30);

        // A text file with no MIME type set must be refused with the unknown-format message.
        Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf("notes.txt", 5)));
        Robolectric.buildActivity(SharedActivity.class, text).setup();
        waitFor(() -> app.getString(R.string.err_unknown_share_format).equals(latestDialogMessage()));
    }

    @Test
    public void transferNowConnectsAndSendsToTheSaveTarget() throws Exception {
        host.pairBeforehand();
        SharedActivity shared = share(true, false, pdf("now.pdf", 1000));
        Intent connect = shadowOf(shared).getNextStartedActivity();
        // The default of 0 makes a missing extra fail the check.
        assertEquals(1, connect.getIntExtra("EXTRA_NEXT_FLOW", 0));
        ConnectActivity connecting = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
        host.wifiAvailable(null);
        host.readerAnnounced();
        ListView list = connecting.findViewById(R.id.device_list);
        // Row 0 becomes enabled once the announced reader is listed; clicking earlier would do
        // nothing.
        waitFor(() -> list.getAdapter().isEnabled(0));
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(connecting).peekNextStartedActivity() != null);

        Robolectric.buildActivity(DocImportActivity.class, shadowOf(connecting).getNextStartedActivity()).setup();
        // The reservation table empties once the send has finished, so it marks the end of the
        // transfer.
        waitFor(() -> new TransferFileRepository().findAllSorted().isEmpty());
        assertEquals(1000, host.reader.readDocument("Document/Received/now.pdf").length);
    }

    @Test
    public void folderPickerGoesIntoFoldersCreatesOneAndReturnsTheChoice() throws Exception {
        String books = host.reader.addFolder("root", "Books");
        reserve("pick.pdf", 10, null, null);
        DocImportActivity importing = put();
        ListView files = importing.findViewById(R.id.transfer_file_list);
        // Tapping a row's description opens the folder picker for a result.
        files.getAdapter().getView(0, null, files).findViewById(R.id.transfer_file_description).performClick();
        Intent pick = shadowOf(importing).getNextStartedActivityForResult().intent;
        ActivityController<DocImportFolderListActivity> picker = Robolectric.buildActivity(DocImportFolderListActivity.class, pick).setup();
        ListView folders = picker.get().findViewById(R.id.folder_list);
        // Only the Books folder exists, so the list must settle at one entry.
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
        // Android prepares the menu again each time it is shown.
        Menu menu = shadowOf(picker.get()).getOptionsMenu();
        picker.get().onPrepareOptionsMenu(menu);
        // Preparing twice must still leave one item, so items may not be added again on each
        // preparation.
        picker.get().onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());

        picker.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_create_folder));
        createFolder(picker.get(), "Books");
        // Creating a folder whose name already exists must fail with this message; OK dismisses it
        // before the next try.
        waitFor(() -> app.getString(R.string.err_failed_to_create_folder_with_same_folder_name).equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        createFolder(picker.get(), "Novels");
        // A second entry appears once Novels has been created.
        waitFor(() -> folders.getAdapter().getCount() == 2);

        folders.performItemClick(null, 0, 0);
        // Row 0 is Books; entering it changes the title to the folder name.
        waitFor(() -> "Books".equals(picker.get().getTitle().toString()));
        picker.get().findViewById(R.id.select_this_folder).performClick();
        // The picker's result is handed back to DocImportActivity by hand, because activities
        // built separately by Robolectric do not pass results to each other.
        shadowOf(importing).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        // The reservation now carries the Books id, and its row shows the folder name.
        assertEquals(books, new TransferFileRepository().findAllSorted().get(0).getDestination().getEntryId());
        assertEquals("Books", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.transfer_file_description)).getText().toString());
    }

    private static void createFolder(Activity picker, String name) {
        // Waits until the latest alert dialog is the name dialog and is showing, since it appears
        // after the menu item or the error dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.folder_name) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void putSendsReservedFilesToTheirFoldersAndRemembersTheFolder() throws Exception {
        String books = host.reader.addFolder("root", "Books");
        // a.pdf and c already exist on the reader with 3 bytes each, so the sent copies must be
        // renamed rather than replace them.
        host.reader.addDocument(books, "a.pdf", new byte[3]);
        reserve("a.pdf", 1234, books, "Books");
        reserve("b.pdf", 99, books, "Books");
        host.reader.addDocument(books, "c", new byte[3]);
        reserve("c", 5, books, "Books");
        DocImportActivity importing = put();
        importing.findViewById(R.id.send_documents).performClick();
        waitFor(() -> new TransferFileRepository().findAllSorted().isEmpty());
        // The existing a.pdf stays and the 1234-byte copy is stored as "a (1).pdf"; a name with no
        // extension, c, becomes "c (1)".
        assertEquals(1234, host.reader.readDocument("Document/Books/a (1).pdf").length);
        // A new pdf("b.pdf", 99) has the same bytes as the reserved copy, so this checks content,
        // not only length.
        assertArrayEquals(Files.readAllBytes(pdf("b.pdf", 99).toPath()), host.reader.readDocument("Document/Books/b.pdf"));
        assertEquals(5, host.reader.readDocument("Document/Books/c (1)").length);
        // The most recent transfer remembers the Books folder.
        assertEquals(books, new RecentTransferRepository().findAllSorted().get(0).getFolder().getEntryId());
        // Sending also removes the local copies from dpma_upload.
        assertTrue(new File(app.getFilesDir(), "dpma_upload").list().length == 0);
    }

    @Test
    public void tooLittleSpaceOnTheReaderStopsTheSendingAndNoReservationShowsNoItem() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.put_document).performClick();
        // With no reservation, the put button shows the no-item dialog instead of connecting.
        assertTrue(top.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_NO_ITEM") instanceof NoItemDialogFragment);

        // 65 << 20 = 68,157,440 bytes, more than the 64 << 20 passed to the ReaderServer.
        reserve("big.pdf", 65 << 20, "root", "Reader storage");
        DocImportActivity importing = put();
        importing.findViewById(R.id.send_documents).performClick();
        waitFor(() -> app.getString(R.string.err_no_storage_device).equals(latestDialogMessage()));
        // The failed send keeps the reservation.
        assertEquals(1, new TransferFileRepository().findAllSorted().size());
    }
}
