/*
 * An activity for browsing folders on the connected device and returning one as its result.
 * Browsing starts from the id in "EXTRA_DIR_ID". Each load runs fetchFolders on a new thread,
 * which calls getFolders for the folder's own details and getFolderEntries for its child folders.
 * The callbacks update the current-folder fields and the shared folders list on the UI thread.
 * Select returns the current name, id and path with RESULT_OK, and Cancel returns RESULT_CANCELED.
 * The menu opens CreateFolderDialogFragment; this activity receives its result, creates the folder
 * inside the current one and reloads. Error dialogs are resolved in onPositiveClick by their tag.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.FolderListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class DocImportFolderListActivity extends BaseDialogActivity implements CreateFolderDialogFragment.CreateFolderListener {
    private final static String TAG = DocImportFolderListActivity.class.getSimpleName();

    /**
     * These describe the folder last loaded. getFolders' success replaces them on the UI thread,
     * and Select and Home read them.
     */
    private String currentFolderName = null;
    /**
     * This starts as the intent's extra and is then replaced by the server's entry_id, so Select
     * returns the id the server reported.
     */
    private String currentFolderId = null;
    private String currentFolderPath = null;
    /**
     * Null until the first load succeeds, so Home before that loads with a null id.
     */
    private String parentFolderId = null;
    /**
     * The last name submitted to create a folder, kept so a rejected name can be offered again.
     */
    private String newFolderName;
    private DigitalPaperService documentApi;
    /**
     * The list behind folderAdapter. It is changed only on the UI thread, by clearing and
     * refilling, so the adapter keeps seeing the same list object.
     */
    private final List<GetFoldersEntries2Response.Entry> folders = new ArrayList<>();
    private FolderListAdapter folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_import_folder_list);
        documentApi = getDPApplication().getConnection();
        // May be null if the extra is missing; it is passed to getFolders unchanged.
        currentFolderId = getIntent().getStringExtra("EXTRA_DIR_ID");
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When not yet connected, this opens the top activity and no folders are fetched here. When
        // connected, the current folder is loaded.
        if (!getDPApplication().isConnected()) {
            getDPApplication().launchTopActivity();
        } else {
            loadFolder(currentFolderId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.doc_import_folder_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up moves to the parent folder instead of leaving the activity; updateTitle hides it
            // at the root.
            case android.R.id.home:
                openParentFolder();
                return true;

            case R.id.menu_create_folder:
                // A null name opens the dialog with an empty field.
                showCreateFolderDialog(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.select_this_folder).setOnClickListener(this::onSelectClick);
        // Created once over folders; updateFolderList attaches it only when there is at least one
        // folder.
        folderAdapter = new FolderListAdapter(this, folders);
    }

    private void cancelSelection() {
        Log.trace();

        // The result is set before finish so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openParentFolder() {
        Log.trace();

        loadFolder(parentFolderId);
    }

    private void onCancelClick(View view) {
        cancelSelection();
    }

    private void onSelectClick(View view) {
        selectCurrentFolder();
    }

    private void selectCurrentFolder() {
        Log.trace();

        Intent intent = new Intent();
        // These come from the last successful getFolders. Before any load succeeds, name and path
        // are null and the id is still the intent's value.
        intent.putExtra("RESULT_KEY_NAME", currentFolderName);
        intent.putExtra("RESULT_KEY_ID", currentFolderId);
        intent.putExtra("RESULT_KEY_PATH", currentFolderPath);
        setResult(RESULT_OK, intent);
        Log.info(TAG, "Folder select success. currentFolderName:" + currentFolderName
                + "currentFolderId:" + currentFolderId + "currentFolderPath" + currentFolderPath);
        finish();
    }

    private void updateFolderList() {
        ListView folderList = (ListView) findViewById(R.id.folder_list);
        TextView noFolderMessage = (TextView) findViewById(R.id.no_folder_message);
        // With no child folders the list is hidden and the empty message shown in its place.
        if (folders.isEmpty()) {
            // empty folder
            folderList.setVisibility(View.GONE);
            noFolderMessage.setVisibility(View.VISIBLE);
        } else {
            // folder with folders
            folderList.setVisibility(View.VISIBLE);
            folderList.setAdapter(folderAdapter);
            // The listener is attached again on each non-empty update, alongside the adapter.
            folderList.setOnItemClickListener(this::onFolderItemClick);
            noFolderMessage.setVisibility(View.GONE);
        }
    }

    private void onFolderItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes folders directly, because that list is the adapter's data.
        openFolder(folders.get(position).entry_id);
    }

    private void openFolder(String folderId) {
        Log.trace(folderId);
        loadFolder(folderId);
    }

    private void loadFolder(final String folderId) {
        Log.trace(folderId);
        // Network calls run on a fresh background thread, so each load leaves the UI thread free.
        new Thread(() -> fetchFolders(folderId)).start();
    }

    private void showCreateFolderDialog(String folderName) {
        CreateFolderDialogFragment.newInstance(folderName).showInActivity(this, "DIALOG_ID_CREATE_FOLDER");
    }

    private void fetchFolders(String folderId) {
        // The spinner is shown before both requests and dismissed at the end of this method, after
        // both calls have returned.
        showSpinnerAsync(getString(R.string.connecting));

        // This request gives the folder's own name, id, path and parent; the second request gives
        // its children.
        documentApi.getFolders(folderId, new DigitalPaperService.Callback<GetFolders2Response>() {
            @Override
            public void onSuccess(GetFolders2Response result) {
                Log.trace(result);

                // The fields are set on the UI thread, which reads them on Select and Home.
                runOnUiThread(() -> {
                    updateTitle(result);
                    currentFolderName = result.entry_name;
                    currentFolderId = result.entry_id;
                    currentFolderPath = result.entry_path;
                    parentFolderId = result.parent_folder_id;
                });
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                // Either failure shows a dialog tagged FETCH_FOLDER_ERROR, and its OK closes the
                // activity.
                showCancelableMessageDialogAsync("DIALOG_ID_FETCH_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showCancelableMessageDialogAsync("DIALOG_ID_FETCH_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
            }

            private void updateTitle(GetFolders2Response folder) {
                // The root is recognized by comparing entry_id with the folder_id_root string. The
                // root gets the localized root name instead of entry_name, and Up is hidden there.
                setTitle(getString(R.string.folder_id_root).equals(folder.entry_id) ?
                        getResources().getString(R.string.root_folder_name) : folder.entry_name);

                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(!getString(R.string.folder_id_root).equals(folder.entry_id));
                }
            }
        });
        documentApi.getFolderEntries(folderId, new DigitalPaperService.Callback<GetFoldersEntries2Response>() {
            // Runs on the UI thread: the list is cleared and refilled in place, then the views are
            // updated.
            private void updateFolders(List<GetFoldersEntries2Response.Entry> folderEntries) {
                folders.clear();
                folders.addAll(folderEntries);
                updateFolderList();
            }

            @Override
            public void onSuccess(GetFoldersEntries2Response result) {
                Log.trace(result);

                List<GetFoldersEntries2Response.Entry> resultFolders = new ArrayList<>();
                // Only entries whose entry_type is "folder" are kept. For example, entries of type
                // folder, document and folder leave two rows.
                for (GetFoldersEntries2Response.Entry entry : result.entry_list) {
                    if ("folder".equals(entry.entry_type)) {
                        resultFolders.add(entry);
                    }
                }

                // The filtered list is built on the callback's thread and handed to the UI thread,
                // which is the only thread that changes folders.
                runOnUiThread(() -> updateFolders(resultFolders));
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showCancelableMessageDialogAsync("DIALOG_ID_FETCH_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showCancelableMessageDialogAsync("DIALOG_ID_FETCH_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
            }
        });
        dismissSpinnerAsync();
    }

    /* CreateFolderDialogFragment.CreateFolderListener implements Start */

    @Override
    public void onCreateFolder(String folderName) {
        // Kept so onPositiveClick can reopen the dialog prefilled with a rejected name.
        this.newFolderName = folderName;
        // Creation runs on a background thread, like folder loads.
        new Thread(() -> createFolder(folderName)).start();
    }

    /**
     * Cancelling leaves the activity on the same folder with nothing to undo.
     */
    @Override
    public void onCancelled() {
    }

    private void createFolder(String folderName) {
        showSpinnerAsync(getString(R.string.creating_folder));

        // The new folder is created inside currentFolderId as it stands when this runs.
        documentApi.createFolder(folderName, currentFolderId, new DigitalPaperService.Callback<PostFolders2Response>() {
            @Override
            public void onSuccess(PostFolders2Response result) {
                // On success the current folder is reloaded, so the new folder appears in the
                // list.
                runOnUiThread(this::refreshCurrentFolder);
            }

            @Override
            public void onError(ErrorResult error) {
                // A specific message is chosen only when the error carries a code. A null error,
                // response or code falls to the generic message.
                if (error != null && error.errorResponse != null && error.errorResponse.error_code != null) {
                    // Each code gets its own dialog tag so that onPositiveClick can choose what
                    // happens next.
                    switch (error.errorResponse.error_code) {
                        // Bad and duplicate names bring the create dialog back with the name the
                        // user typed.
                        case PostFolders2Response.ERROR_CODE_INVALID_PARAMETER:
                            showCancelableMessageDialogAsync("DIALOG_ID_UNSUPPORTED_FOLDER_NAME_ERROR", getString(R.string.err_failed_to_create_folder_with_unsupported_folder_name), false);
                            break;

                        case PostFolders2Response.ERROR_CODE_OVERLAP_NAME:
                            showCancelableMessageDialogAsync("DIALOG_ID_SAME_FOLDER_NAME_ERROR", getString(R.string.err_failed_to_create_folder_with_same_folder_name), false);
                            break;

                        // A missing parent folder leads to closing the activity with
                        // RESULT_CANCELED.
                        case PostFolders2Response.ERROR_CODE_FOLDER_NOT_EXIST:
                            showCancelableMessageDialogAsync("DIALOG_ID_FOLDER_NOT_NOT_EXIST_ERROR", getString(R.string.err_failed_to_create_folder_with_parent_not_found), false);
                            break;

                        default:
                            showCancelableMessageDialogAsync("DIALOG_ID_FAILED_TO_DISPLAY_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
                            break;
                    }
                } else {
                    showCancelableMessageDialogAsync("DIALOG_ID_FAILED_TO_DISPLAY_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
                }
            }

            @Override
            public void onFatalError(ErrorResult error) {
                // A fatal error uses the FETCH tag, so its OK closes the activity.
                showCancelableMessageDialogAsync("DIALOG_ID_FETCH_FOLDER_ERROR", getString(R.string.err_failed_to_display_folder), false);
            }


            // Reads currentFolderId when it runs, not when the request started.
            private void refreshCurrentFolder() {
                loadFolder(currentFolderId);
            }
        });

        dismissSpinnerAsync();
    }

    /* CreateFolderDialogFragment.CreateFolderListener implements End */

    @Override
    public void onPositiveClick(String tag) {
        Log.trace(tag);

        // The tag chooses the follow-up action: close, retry the name, close as cancelled, or
        // defer to the base class.
        switch (tag) {
            case "DIALOG_ID_FETCH_FOLDER_ERROR":
                finish();
                break;

            case "DIALOG_ID_UNSUPPORTED_FOLDER_NAME_ERROR":
            case "DIALOG_ID_SAME_FOLDER_NAME_ERROR":
                // Reopens the create dialog prefilled with the rejected name so it can be edited.
                showCreateFolderDialog(this.newFolderName);
                break;

            case "DIALOG_ID_FOLDER_NOT_NOT_EXIST_ERROR":
            case "DIALOG_ID_FAILED_TO_DISPLAY_FOLDER_ERROR":
                // The caller receives RESULT_CANCELED when these create errors end the activity.
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                // Tags not handled here fall through to the base activity's handling.
                super.onPositiveClick(tag);
                break;
        }
    }
}
