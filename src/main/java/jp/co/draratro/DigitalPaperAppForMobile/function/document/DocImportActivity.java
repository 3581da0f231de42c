/*
 * Keeps an in-memory copy of the reserved files from TransferFileRepository, reread after every
 * change, and drives a row menu and a folder picker that store each file's destination. Sending
 * takes Reserved snapshots on the UI thread, then on one worker thread resolves the save target
 * when needed, groups the files by folder id and uploads one group after another. Each group
 * checks free storage and existing names first; any call error sets the shared failed flag through
 * showSendError, which stops the later groups. A group that went through is removed from the
 * reservation and recorded as a recent transfer back on the UI thread.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.TransferFileAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetSystemStatusStorageResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostDocuments2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutDocumentsFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.c.transfer.FileApiRepository;
import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.RecentTransfer;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.RecentTransferRepository;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.TransferFileRepository;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ListDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.file.FileCleaner;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.FileUtils;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * Lists the reserved files with their destination folders and sends them to the connected reader.
 * Files saved by "transfer now" are sent when the screen opens, to the reader's save target.
 */
public class DocImportActivity extends BaseDialogActivity
        implements TransferFileAdapter.TransferListener, ListDialogFragment.ListDialogListener {

    private static final String TAG = "DocImportActivity";
    private static final int REQUEST_FOLDER = 1;
    private static final String DIALOG_ID_FILE_MENU = "DIALOG_ID_FILE_MENU";
    private static final String DIALOG_ID_SEND_ERROR = "DIALOG_ID_SEND_ERROR";

    private DigitalPaperService documentApi;
    private final List<TransferFile> files = new ArrayList<>();
    private TransferFileAdapter adapter;
    /** Id of the file whose menu or folder choice is open. */
    private long selectedFileId;
    private boolean sendNowDone;
    /** Set when a step of the sending failed and showed its message. */
    private volatile boolean failed;

    /** What the sending thread needs of a reserved file, read on the UI thread. */
    private static class Reserved {
        final long id;
        final String path;
        final Folder destination;

        Reserved(long id, String path, Folder destination) {
            this.id = id;
            this.path = path;
            this.destination = destination;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_import);
        setTitle(R.string.transfer_file);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The connection the connect screen handed to the application; every reader call here goes
        // through it.
        documentApi = getDPApplication().getConnection();
        adapter = new TransferFileAdapter(this, files, this);
        ((ListView) findViewById(R.id.transfer_file_list)).setAdapter(adapter);
        findViewById(R.id.send_documents).setOnClickListener(v -> sendChosen());
        // A saved state means the activity is being re-created, so send-now, which already ran, is
        // not started again.
        sendNowDone = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a connection the top screen opens and nothing is listed or sent.
        if (!getDPApplication().isConnected()) {
            getDPApplication().launchTopActivity();
            return;
        }
        refreshList();
        // Set before sending so a later onStart, such as after the folder picker returns, doesn't
        // send again.
        if (!sendNowDone) {
            sendNowDone = true;
            sendNow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshList() {
        // The list is reread in the repository's order after every change, so the adapter shows
        // the stored state.
        files.clear();
        files.addAll(new TransferFileRepository().findAllSorted());
        adapter.notifyDataSetChanged();
        findViewById(R.id.no_transfer_file).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        boolean chosen = false;
        for (TransferFile file : files) {
            // The send button is enabled when at least one file has a folder; example: three files
            // with one folder chosen enable it, none chosen disables it.
            chosen |= hasFolder(file);
        }
        findViewById(R.id.send_documents).setEnabled(chosen);
    }

    private static boolean hasFolder(TransferFile file) {
        // A destination without an entry id, or with an empty one, counts as no folder chosen.
        return file.getDestination() != null && !TextUtils.isEmpty(file.getDestination().getEntryId());
    }

    private TransferFile findFile(long id) {
        // The id is looked up in the stored reservation rather than the list, so a file removed
        // since the id was saved gives null.
        for (TransferFile file : new TransferFileRepository().findAllSorted()) {
            if (file.getId() == id) {
                return file;
            }
        }
        return null;
    }

    // ---- choosing a folder, the row menu

    @Override
    public void onFileSelected(TransferFile file) {
        selectedFileId = file.getId();
        // The folder browser opens at the file's current folder, or at the root when none is
        // chosen.
        String folderId = hasFolder(file) ? file.getDestination().getEntryId() : getString(R.string.folder_id_root);
        startActivityForResult(new Intent(this, DocImportFolderListActivity.class)
                .putExtra("EXTRA_DIR_ID", folderId), REQUEST_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TransferFile file = findFile(selectedFileId);
        // The file is looked up again because it may be gone by now; a cancelled or unrelated
        // result changes nothing.
        if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK && file != null) {
            // The picker's id, name and path extras become the file's destination.
            new TransferFileRepository().insertWithFolder(file, data.getStringExtra("RESULT_KEY_ID"),
                    data.getStringExtra("RESULT_KEY_NAME"), data.getStringExtra("RESULT_KEY_PATH"));
            refreshList();
        }
    }

    @Override
    public void onMenuRequested(TransferFile file) {
        selectedFileId = file.getId();
        // Row 0 changes the folder and row 1 removes the file, the order onItemSelected checks.
        ListDialogFragment.newInstance(DIALOG_ID_FILE_MENU, file.getFileName(), new String[]{
                getString(R.string.change_destination_folder), getString(R.string.remove_transfer_file)}, true)
                .showInActivity(this, DIALOG_ID_FILE_MENU);
    }

    @Override
    public void onItemSelected(String dialogId, int item) {
        TransferFile file = findFile(selectedFileId);
        // Other dialogs, and a file that no longer exists, are ignored.
        if (!DIALOG_ID_FILE_MENU.equals(dialogId) || file == null) {
            return;
        }
        if (item == 0) {
            onFileSelected(file);
        } else {
            removeFiles(List.of(selectedFileId));
        }
    }

    /** Takes the files out of the reservation and deletes their copies. */
    private void removeFiles(List<Long> ids) {
        TransferFileRepository repository = new TransferFileRepository();
        // Only the listed ids are deleted; an id with no stored file is skipped.
        for (TransferFile file : repository.findAllSorted()) {
            if (ids.contains(file.getId())) {
                repository.delete(file);
            }
        }
        try {
            // Runs after the deletions; an IOException is only logged and the list is still
            // refreshed.
            FileCleaner.removeUnusedFiles(this);
        } catch (IOException e) {
            Log.error(TAG, "Failed to remove sent files.", e);
        }
        refreshList();
    }

    // ---- sending

    /** Sends every file whose destination folder is chosen, folder by folder. */
    private void sendChosen() {
        List<Reserved> chosen = new ArrayList<>();
        for (TransferFile file : files) {
            if (hasFolder(file)) {
                // Only the folder's id, name and path are copied, so the sending thread works on
                // objects of its own.
                Folder folder = new Folder();
                folder.setEntryId(file.getDestination().getEntryId());
                folder.setName(file.getDestination().getName());
                folder.setPath(file.getDestination().getPath());
                chosen.add(new Reserved(file.getId(), file.getFilePath(), folder));
            }
        }
        send(chosen);
    }

    /** Sends the files saved by "transfer now" to the reader's save target. */
    private void sendNow() {
        List<Reserved> now = new ArrayList<>();
        for (TransferFile file : files) {
            // Picks files marked send-now that have no folder; files with a folder wait for the
            // send button.
            if (file.getDestination() != null && file.getDestination().isSendNow() && !hasFolder(file)) {
                now.add(new Reserved(file.getId(), file.getFilePath(), null));
            }
        }
        // With no such file, no progress dialog is shown.
        if (!now.isEmpty()) {
            send(now);
        }
    }

    private void send(List<Reserved> reserved) {
        // Cleared for each run, so an error left from an earlier run doesn't stop this one.
        failed = false;
        ProgressDialogFragment.newInstance().showInActivity(this, "DIALOG_ID_PROGRESS");
        // The stored save target for this reader's client id is read here, before the worker
        // thread starts.
        AppPreferences.SaveTarget target = AppPreferences.getSaveTarget(this, documentApi.getClientId());
        new Thread(() -> {
            Folder saveTarget = null;
            Map<String, List<Reserved>> byFolder = new LinkedHashMap<>();
            for (Reserved file : reserved) {
                Folder folder = file.destination;
                if (folder == null) {
                    // The save target is resolved at most once per run, for the first file without
                    // a folder; if it comes back null the loop stops and later files are not
                    // grouped.
                    if (saveTarget == null && (saveTarget = saveTarget(target)) == null) {
                        break;
                    }
                    folder = saveTarget;
                }
                // Groups keep the order their folders first appear; example: A to X, B with no
                // folder, C to X gives X with A and C, then the save target with B. Each Reserved
                // is rebuilt with the resolved folder because upload reads the destination of a
                // group's first file.
                byFolder.computeIfAbsent(folder.getEntryId(), id -> new ArrayList<>()).add(new Reserved(file.id, file.path, folder));
            }
            for (List<Reserved> group : byFolder.values()) {
                // A failure recorded by any earlier step, save-target resolution included, stops
                // every remaining group.
                if (failed || !upload(group)) {
                    break;
                }
            }
            // The progress dialog is dismissed in every case, after the last group or the first
            // failure.
            runOnUiThread(this::dismissProgress);
        }).start();
    }

    /** The save target: a stored folder id, else the folder of that name under the root, made when missing. */
    private Folder saveTarget(AppPreferences.SaveTarget target) {
        Folder folder = new Folder();
        // The name is always set; with a stored id the folder is returned with no path and without
        // asking the reader.
        folder.setName(target.name);
        if (target.id != null) {
            folder.setEntryId(target.id);
            return folder;
        }
        String root = getString(R.string.folder_id_root);
        AtomicReference<String> id = new AtomicReference<>();
        // The result is read as soon as the call returns, so these calls, here and in upload, must
        // have delivered their callbacks by then.
        documentApi.getFolderEntries(root, new Result<GetFoldersEntries2Response>() {
            @Override
            public void onSuccess(GetFoldersEntries2Response data) {
                for (GetFoldersEntries2Response.Entry entry : data.entry_list) {
                    // Only folder entries match; if several share the name, the last one listed
                    // wins.
                    if ("folder".equals(entry.entry_type) && target.name.equals(entry.entry_name)) {
                        id.set(entry.entry_id);
                        folder.setPath(entry.entry_path);
                    }
                }
            }
        });
        // The folder is made under the root only when the lookup found none and didn't fail.
        if (id.get() == null && !failed) {
            documentApi.createFolder(target.name, root, new Result<PostFolders2Response>() {
                @Override
                public void onSuccess(PostFolders2Response data) {
                    id.set(data.folder_id);
                }
            });
        }
        // A newly made folder has no path yet, so it is fetched by id.
        if (id.get() != null && folder.getPath() == null) {
            documentApi.getFolders(id.get(), new Result<GetFolders2Response>() {
                @Override
                public void onSuccess(GetFolders2Response data) {
                    folder.setPath(data.entry_path);
                }
            });
        }
        folder.setEntryId(id.get());
        // Null makes send stop grouping.
        return id.get() == null ? null : folder;
    }

    /** Sends one folder's files; on the sending thread. Returns whether it went through. */
    private boolean upload(List<Reserved> group) {
        // All files of a group share this folder, so the first one's is used.
        Folder folder = group.get(0).destination;
        List<DeviceInfo> devices = new ArrayList<>();
        long total = 0;
        try {
            for (Reserved file : group) {
                File copy = new File(file.path);
                // A copy whose DeviceInfo can't be built ends the group with the not-exists
                // message, and none of the group is sent.
                devices.add(new DeviceInfo(Uri.fromFile(copy), copy));
                total += copy.length();
            }
        } catch (FileNotFoundException e) {
            showSendError(R.string.err_document_not_exists);
            return false;
        }
        AtomicReference<Long> available = new AtomicReference<>();
        documentApi.getStorageStatus(new Result<GetSystemStatusStorageResponse>() {
            @Override
            public void onSuccess(GetSystemStatusStorageResponse data) {
                available.set(data.available);
            }
        });
        // An error from the storage call has already shown its message through onSendError.
        if (failed) {
            return false;
        }
        // Example: copies of 3000 and 5000 bytes need 8000; with 6000 available the storage
        // message shows and the group is not sent.
        if (available.get() < total) {
            showSendError(R.string.err_no_storage_device);
            return false;
        }
        List<String> names = new ArrayList<>();
        // The folder's current entry names are gathered to go with the files to
        // resolveUniqueNames.
        documentApi.getFolderEntries(folder.getEntryId(), new Result<GetFoldersEntries2Response>() {
            @Override
            public void onSuccess(GetFoldersEntries2Response data) {
                for (GetFoldersEntries2Response.Entry entry : data.entry_list) {
                    names.add(entry.entry_name);
                }
            }
        });
        if (failed) {
            return false;
        }
        List<FileApiRepository.UploadFile> uploads = FileUtils.resolveUniqueNames(devices, names);
        documentApi.uploadDocuments(uploads, folder.getEntryId(), new Progress() {
            @Override
            public void onSuccess(List<FileApiRepository.UploadResult> data) {
                List<Long> ids = new ArrayList<>();
                for (Reserved file : group) {
                    ids.add(file.id);
                }
                // onSent writes the repositories and refreshes the list views, so it runs on the
                // UI thread.
                runOnUiThread(() -> onSent(ids, folder));
            }
        });
        // An upload error sets failed through onSendError, so false here stops the groups after
        // this one.
        return !failed;
    }

    /** On the UI thread: the files leave the reservation and the folder becomes a recent one. */
    private void onSent(List<Long> ids, Folder folder) {
        // Removing by id also deletes the sent copies and refreshes the list.
        removeFiles(ids);
        RecentTransferRepository recents = new RecentTransferRepository();
        for (RecentTransfer recent : recents.findAllSorted()) {
            // A folder already among the recent ones only gets a new sent date, so no second entry
            // is added for it.
            if (folder.getEntryId().equals(recent.getFolder().getEntryId())) {
                recents.insertOrUpdateWithSentDate(recent, new Date());
                return;
            }
        }
        // A folder not yet recent gets a new entry dated now.
        RecentTransfer recent = new RecentTransfer();
        recent.setFolder(folder);
        recent.setSentDate(new Date());
        recents.insertOrUpdate(recent);
    }

    private void dismissProgress() {
        // Found by the tag send showed it under; a dialog already gone is skipped.
        ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS");
        if (progress != null) {
            progress.dismiss();
        }
    }

    private void showSendError(int messageId) {
        // failed is set before the message, so the sending thread, reading the volatile flag,
        // stops at its next check.
        failed = true;
        showCancelableMessageDialogAsync(DIALOG_ID_SEND_ERROR, getString(messageId), false);
    }

    private void onSendError(ErrorResult result) {
        // A missing error response falls through to the general upload message.
        String code = result.errorResponse == null ? null : result.errorResponse.error_code;
        if (PutDocumentsFileResponse.ERROR_CODE_STORAGE_FULL_1.equals(code)
                || PutDocumentsFileResponse.ERROR_CODE_STORAGE_FULL_2.equals(code)) {
            showSendError(R.string.err_no_storage_device);
        } else if (PostDocuments2Response.ERROR_CODE_FOLDER_NOT_EXITS.equals(code)) {
            showSendError(R.string.err_destination_folder_not_exists);
        } else {
            showSendError(R.string.err_failed_to_upload_documents);
        }
    }

    @Override
    public void onPositiveClick(String tag) {
        if (DIALOG_ID_SEND_ERROR.equals(tag)) {
            // Closing the error clears failed and rereads the reservation, from which onSent has
            // removed any group already sent.
            failed = false;
            refreshList();
        } else {
            super.onPositiveClick(tag);
        }
    }

    /** A call whose errors end the sending with their message. */
    private abstract class Result<T> implements DigitalPaperService.Callback<T> {
        @Override
        public void onError(ErrorResult result) {
            // Each subclass implements only onSuccess; both error kinds go to onSendError.
            onSendError(result);
        }

        @Override
        public void onFatalError(ErrorResult result) {
            onSendError(result);
        }
    }

    /**
     * Adds progress reports to the upload call while keeping Result's error handling.
     */
    private abstract class Progress extends Result<List<FileApiRepository.UploadResult>>
            implements DigitalPaperService.ProgressListener<List<FileApiRepository.UploadResult>> {
        @Override
        public void onProgress(long progress, long total) {
            // Posted to the UI thread; the dialog is updated only while it is showing.
            runOnUiThread(() -> {
                ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS");
                if (dialog != null) {
                    dialog.updateProgress(progress, total);
                }
            });
        }
    }
}
